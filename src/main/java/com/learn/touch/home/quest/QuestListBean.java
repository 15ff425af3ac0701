/*
 * Response body for both quest list requests: one page of topics in data.list plus its paging
 * details in data.page.
 */
package com.learn.touch.home.quest;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class QuestListBean extends BaseNetBean {

    public QuestListData data;

    public static class QuestListData implements KeepAttr, Serializable {
        public Topic[] list;
        public TopicPage page;
    }
}
