/*
 * Common envelope fields of a parsed reply; RequestTask reads errno and msg-or-errmsg from them.
 */
package com.learn.lib.data.bean;

import java.io.Serializable;

public class BaseNetBean implements KeepAttr, Serializable {
    public long errno;

    public String errmsg;

    public String msg;

    public String serverlogid;

    public long timestamp;
}
