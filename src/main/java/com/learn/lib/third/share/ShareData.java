/*
 * Serializable share content passed to ThirdShareActivity in the "share" intent extra.
 */
package com.learn.lib.third.share;

import java.io.Serializable;

public class ShareData implements Serializable {
    public int shareType;    // 1: weibo  2: wx-friend-circle  3: wx-friend   4: qq
    public String title;
    public String description;
    public String targetUrl;
    public String imageUrl;
}
