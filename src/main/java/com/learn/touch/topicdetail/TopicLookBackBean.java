/*
 * Response wrapper for the look-back request. data.list is cached as the model's topicList and
 * later passed to startInteractCall.
 */
package com.learn.touch.topicdetail;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class TopicLookBackBean extends BaseNetBean {

    public static class TopicLookBackData implements KeepAttr, Serializable {
        public Topic[] list;
    }

    public TopicLookBackData data;
}
