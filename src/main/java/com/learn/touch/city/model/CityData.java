/*
 * Serializable holder that pairs a hash string with the top-level array of City region nodes.
 */
package com.learn.touch.city.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class CityData implements KeepAttr, Serializable {

    public String hash;
    public City[] list;

}
