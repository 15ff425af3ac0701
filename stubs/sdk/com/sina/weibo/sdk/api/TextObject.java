// Stand-in for the Weibo SDK (old 4.x API, com.sina.weibo.sdk), which is not served; only the members this app calls.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
