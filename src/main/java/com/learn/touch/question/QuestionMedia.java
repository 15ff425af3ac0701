/*
 * Serializable holder for an array of topic media, marked with KeepAttr.
 */
package com.learn.touch.question;

import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicMedia;

import java.io.Serializable;

public class QuestionMedia implements KeepAttr, Serializable {

    public TopicMedia[] medias;

}
