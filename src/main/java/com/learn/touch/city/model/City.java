/*
 * Serializable node of a region tree that holds an id, its parent's id, a name and nested child
 * nodes.
 */
package com.learn.touch.city.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class City implements KeepAttr, Serializable {

    public int id;
    public int parentId;
    public String name;
    public City[] childs;

}
