/*
 * Pairs two abstract halves of the topic list screen so each can call the other: TopicListView
 * loads pages and handles topic selection and create taps, while TopicListPresenterBase removes
 * topics and toggles the create button by list type.
 */
package com.learn.touch.topiclist;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.topic.Topic;

public class TopicListContract {
    abstract static class TopicListPresenterBase extends BaseView<TopicListView> {
        public TopicListPresenterBase(TopicListView fragment) {
            super(fragment);
        }

        public abstract void removeTopic(String topicId);

        public abstract void setCreateVisible(int type);
    }

    abstract static class TopicListView extends PresenterActivity<TopicListPresenterBase, TopicListParams> {
        public abstract void loadPage(int pageNum);
        public abstract void onTopicSelected(Topic topic);
        public abstract void onCreateClicked();
    }
}
