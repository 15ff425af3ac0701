/*
 * Supplies name-value pairs for requests to add as common parameters.
 */
package com.learn.lib.data;

import com.learn.lib.data.bean.NameValuePair;

import java.util.List;

public interface ParamsProvider {

    List<NameValuePair> getParams();

}
