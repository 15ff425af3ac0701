/*
 * Reference to a canvas that carries only its media list, held in a nested serializable class.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicReference implements KeepAttr,Serializable {

    /**
     * 画布
     */
    public TopicReferenceCanvas canvas;

    /**
     * 画布
     */
    public static class TopicReferenceCanvas implements KeepAttr,Serializable {
        /**
         * 多媒体
         */
        public TopicMedia[] media;
    }
}
