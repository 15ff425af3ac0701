/*
 * Serializable pairing of a topic id string with one TopicMedia object.
 */
package com.learn.touch.topic;

import com.learn.lib.http.bean.KeepAttr;

import java.io.Serializable;

public class TopicMediaItem implements KeepAttr, Serializable {

    public String topicId;
    public TopicMedia media;

}
