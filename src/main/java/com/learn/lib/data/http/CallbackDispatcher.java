/*
 * A task dispatcher for HTTP requests that also reports each delivered request to a single
 * callback.
 */
package com.learn.lib.data.http;

import com.learn.lib.data.TaskDispatcher;

public interface CallbackDispatcher extends TaskDispatcher<com.learn.lib.data.http.Request, Response, RequestExecutor> {
    public void setCallback(ResponseCallback callback);
}
