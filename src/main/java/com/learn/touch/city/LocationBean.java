/*
 * Network response that carries the LocationData from the location request.
 */
package com.learn.touch.city;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.touch.city.model.LocationData;

public class LocationBean extends BaseNetBean {
    public LocationData data;
}
