/*
 * Lists the two server environments, each with a base URL, app id and app key read through
 * getters.
 */
package com.learn.touch.common;

/**
 * 服务器环境配置
 */

public enum ServerEnv {
    // 正式环境
    ONLINE("https://app.tutorly.example", "YOUR_APP_ID", "YOUR_APP_KEY"),
    // 测试环境
    TEST("http://app.tutorly-test.example", "YOUR_APP_ID", "YOUR_APP_KEY");

    private String serverUrl;
    private String appKey;
    private String appId;

    /**
     * Arguments come in url, id, key order, which differs from the field order, so swapping them
     * at a call site would exchange id and key.
     */
    ServerEnv(String serverUrl, String appId, String appKey) {
        this.serverUrl = serverUrl;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * get server url
     */
    public String getUrl() {
        return serverUrl;
    }

    /**
     * get app id
     */
    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
