/*
 * Resource part without a canvas: an optional voice record and a media list.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicNonCanvas implements KeepAttr,Serializable {
    /**
     * 语音文件
     */
    public String voiceRecord;
    /**
     * 多媒体
     */
    public TopicMedia[] media;
}
