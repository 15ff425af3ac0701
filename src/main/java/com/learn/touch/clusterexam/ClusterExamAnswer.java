/*
 * Holds one question's answer for submission: its number, type, chosen option indexes and an
 * optional topic.
 */
package com.learn.touch.clusterexam;

import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class ClusterExamAnswer implements KeepAttr, Serializable {

    public int questionNo;
    public int type;
    public int[] option;
    public Topic topic;

}
