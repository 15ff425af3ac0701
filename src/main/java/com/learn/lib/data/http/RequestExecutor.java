/*
 * Listener that receives each Request's Response, on success or on failure.
 */
package com.learn.lib.data.http;

import com.learn.lib.data.TaskListener;

public interface RequestExecutor extends TaskListener<com.learn.lib.data.http.Request, Response> {
}
