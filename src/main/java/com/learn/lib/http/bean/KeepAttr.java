/*
 * Empty marker interface; the data classes here implement it, directly or through BaseNetBean.
 */
package com.learn.lib.http.bean;

public interface KeepAttr {
}
