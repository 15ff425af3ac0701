/*
 * Tag on a post, holding its display text and a color string.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicTag implements KeepAttr,Serializable {
    /**
     * 标签字
     */
    public String text;
    /**
     * 标签颜色
     */
    public String color;
}
