/*
 * Holds one arbitrary object as a Result2 and returns it unchanged from getValue.
 */
package com.learn.lib.data.value;

import com.learn.lib.data.Result2;

public class AbstractResponse implements Result2 {

    private Object value;

    public AbstractResponse(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
