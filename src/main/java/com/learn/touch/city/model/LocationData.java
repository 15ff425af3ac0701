/*
 * Serializable record of a resolved place: text fields from country down to street, a full address
 * line, and numeric district and city ids.
 */
package com.learn.touch.city.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class LocationData implements KeepAttr, Serializable {

    public String country;

    public String province;

    public String city;

    public String district;

    public String street;

    public String address;

    public int districtId;

    public int cityId;

}
