/*
 * Supplies a list of common name/value parameters: fixed app, data type and device type values,
 * plus device model, device id, version name, OS version and channel taken from CommonUtils, and
 * the current time.
 */
package com.learn.touch.common;

import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 公用参数
 */

public class CommonParamsProvider implements ParamsProvider {
    @Override
    public List<NameValuePair> getParams() {
        // A new list is built on each call, so the timestamp is the moment of this call, in
        // milliseconds, as a decimal string.
        List<NameValuePair> params = new ArrayList<>();
        // 平台
        params.add(new NameValuePair("app", "Tutorly"));

        // 传输数据类型
        params.add(new NameValuePair("dataType", "JSON"));

        // 设备类型
        params.add(new NameValuePair("deviceType", "android"));

        // 设备名
        params.add(new NameValuePair("deviceName", CommonUtils.getDeviceModel()));

        // 设备ID
        params.add(new NameValuePair("cuid", CommonUtils.getCuid()));

        // 版本名称
        params.add(new NameValuePair("version", CommonUtils.getVersionName()));

        // 时间戳
        params.add(new NameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));

        // 当前系统版本
        params.add(new NameValuePair("OSVersion", CommonUtils.getOsVersion()));

        // 当前渠道号
        params.add(new NameValuePair("channel", CommonUtils.getChannel()));

        return params;
    }
}
