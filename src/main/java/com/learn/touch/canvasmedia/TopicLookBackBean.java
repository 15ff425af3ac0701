/*
 * Extends BaseNetBean with a serializable, KeepAttr-marked data wrapper holding an array of Topic
 * objects.
 */
package com.learn.touch.canvasmedia;

import com.learn.lib.http.bean.BaseNetBean;
import com.learn.lib.http.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class TopicLookBackBean extends BaseNetBean {

    public TopicLookBackData data;

    public static class TopicLookBackData implements KeepAttr, Serializable {
        public Topic[] list;
    }
}
