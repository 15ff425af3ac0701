/*
 * Base class supplying error, message, log-id and timestamp fields to beans extending it.
 */
package com.learn.lib.http.bean;

import java.io.Serializable;

public class BaseNetBean implements KeepAttr, Serializable {

    public String errmsg;
    public long errno;
    public String msg;
    public String serverlogid;
    public long timestamp;
}
