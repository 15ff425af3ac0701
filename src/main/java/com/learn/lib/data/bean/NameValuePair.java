/*
 * A mutable name and string value pair, used for request headers and for query or form parameters.
 */
package com.learn.lib.data.bean;

import java.io.Serializable;

public class NameValuePair implements Serializable {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
