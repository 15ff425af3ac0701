/*
 * Network response for one page of topics: data holds the paging info and the topics of that page,
 * is Serializable, and is marked KeepAttr.
 */
package com.learn.touch.topiclist;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class TopicListBean extends BaseNetBean {
    public TopicListData data;

    public static class TopicListData implements KeepAttr, Serializable {
        public TopicPage page;
        public Topic[] list;
    }
}
