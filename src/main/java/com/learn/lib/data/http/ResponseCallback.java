package com.learn.lib.data.http;

/**
 * Notified after a dispatched request's result is delivered, and given that response's errno.
 */
public interface ResponseCallback {
    public void onSuccess(Request request, long lastResponseResult);
}
