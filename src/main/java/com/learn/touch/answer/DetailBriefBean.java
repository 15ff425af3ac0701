/*
 * Extends BaseNetBean's common fields with a serializable, KeepAttr-marked data wrapper holding
 * one Topic.
 */
package com.learn.touch.answer;

import com.learn.lib.http.bean.BaseNetBean;
import com.learn.lib.http.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class DetailBriefBean extends BaseNetBean {
    public DetailBriefData data;

    public static class DetailBriefData implements KeepAttr, Serializable {
        public Topic topic;
    }
}
