/*
 * Outcome of one HTTP call: the parsed data plus errno and an error message.
 */
package com.learn.lib.data.http;

public interface Response extends com.learn.lib.data.Result2 {
    public Object getData();

    public long getErrno();

    public String getErrmsg();
}
