/*
 * Serializable erase request: an int flag for erasing everything, plus the ids of the lines to
 * erase.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class EraseLine implements KeepAttr, Serializable {

    //是否是全部擦除
    public int isAll;

    //要擦除的线段的id
    public String[] ids;
}
