/*
 * Network response that carries the CityData from the province list request.
 */
package com.learn.touch.city;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.touch.city.model.CityData;

public class CitySelectBean extends BaseNetBean {
    public CityData data;
}
