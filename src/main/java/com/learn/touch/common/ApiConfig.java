/*
 * Singleton that reads the environment from EnvConfig and derives the base URL and app key from
 * it; a system property can override the URL.
 */
package com.learn.touch.common;

/**
 * Server addresses of the current environment (EnvConfig.env). The app's setting tutorly.baseUrl
 * (a system property), when set, points the base URL at another server.
 */
public final class ApiConfig {
    private static final ApiConfig instance = new ApiConfig();

    private ApiConfig() {
    }

    public static ApiConfig getInstance() {
        return instance;
    }

    public ServerEnv getEnv() {
        return EnvConfig.env;
    }

    /**
     * Without a trailing "/": callers append "/module/controller/action".
     */
    public String getBaseUrl() {
        String url = System.getProperty("tutorly.baseUrl", getEnv().getUrl());
        // Removes one trailing slash only, e.g. 'host/api/' becomes 'host/api'.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getAppKey() {
        return getEnv().getAppKey();
    }
}
