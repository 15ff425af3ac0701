/*
 * Wraps a single string as a Request whose URL and string form are both that same string,
 * unchanged.
 */
package com.learn.lib.data.value;

import com.learn.lib.data.Request;

public class AbstractRequest implements Request {

    private String value;

    public AbstractRequest(String value) {
        this.value = value;
    }

    @Override
    public String getUrl() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
