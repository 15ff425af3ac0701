/*
 * Immutable result of one HTTP call: the raw response text passed to AbstractResponse, the parsed
 * data, errno, message and elapsed time. error() builds the fixed failure returned when a
 * request's URL is empty or does not start with http. Its errno of -1 and null data make
 * RequestTask.deliverResult route it to onFailure.
 */
package com.learn.lib.data.http.impl;

import com.learn.lib.R;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.value.AbstractResponse;
import com.learn.lib.data.http.Response;

public class HttpResponse extends AbstractResponse implements Response {
    private Object data;
    private long errno;
    private String errmsg;
    private long elapsedMillis; // 执行时间，单位：毫秒

    /**
     * RequestTask treats errno 0 with non-null data as success; the negative values -1 to -4 are
     * assigned locally for failures.
     */
    public HttpResponse(Object response, Object data, long errno, String errmsg, long elapsedMillis) {
        super(response);
        this.data = data;
        this.errno = errno;
        this.errmsg = errmsg;
        this.elapsedMillis = elapsedMillis;
    }

    public static Response error() {
        return new HttpResponse(null, null, -1, RouterApplication.getInstance().getString(R.string.http_error_1), 0);
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public long getErrno() {
        return errno;
    }

    @Override
    public String getErrmsg() {
        return errmsg;
    }

    @Override
    public String toString() {
        return "errno=" + errno + ", errmsg=" + errmsg + ", runloop=" + elapsedMillis + "ms, response=" + getValue();
    }
}
