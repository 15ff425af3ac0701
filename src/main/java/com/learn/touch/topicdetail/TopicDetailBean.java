/*
 * Response wrapper for one page of topic detail: the toolbar title, the paging info, the main
 * topic, and that page's list of topics for the list presenter.
 */
package com.learn.touch.topicdetail;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class TopicDetailBean extends BaseNetBean {

    public static class TopicDetailData implements KeepAttr, Serializable {
        public String title;
        public TopicPage page;
        public Topic topic;
        public Topic[] list;
    }


    public TopicDetailData data;
}
