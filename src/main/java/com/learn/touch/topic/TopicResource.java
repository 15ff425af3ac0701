/*
 * Post resources split into a canvas part and a non-canvas part; either may be null.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicResource implements KeepAttr,Serializable {

    /**
     * 画布
     */
    public TopicCanvas canvas;
    /**
     * 无画布
     */
    public TopicNonCanvas nonCanvas;
}
