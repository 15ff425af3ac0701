/*
 * Declares the two abstract halves of the cluster exam screen. ClusterExamView is the
 * activity-side type: its methods open pages, refresh the monitor and delete topics.
 * ClusterExamPresenter wraps a ClusterExamView and holds the answers. It also takes topics and a
 * score returned from pages opened by the view.
 */
package com.learn.touch.clusterexam;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;

public class ClusterExamContract {
    /**
     * View side of the contract: ClusterExamFragment implements these callbacks as page launches
     * and presenter calls.
     */
    abstract static class ClusterExamView extends PresenterActivity<ClusterExamPresenter, ClusterExamModel> {
        public abstract void openAnswer(ClusterExamBean.ClusterExamQuestion question);

        public abstract void refreshMonitor();

        /**
         * 打开题目
         */
        public abstract void openTopic(Topic topic);

        public abstract void previewMedia(TopicMedia[] albums, int position);

        public abstract boolean hasMember();

        public abstract void openMarkPage(ClusterExamBean.ClusterExamQuestion question);

        public abstract void openQuestionImage(String image);

        public abstract void openExplanation(ClusterExamBean.ClusterExamQuestion question);

        public abstract void deleteTopic(String topicId);
    }

    /**
     * Built with the view it serves; ClusterExamFragment supplies itself when creating
     * ClusterExamFragment2.
     */
    abstract static class ClusterExamPresenter extends BaseView<ClusterExamView> {

        public ClusterExamPresenter(ClusterExamView clusterExamView) {
            super(clusterExamView);
        }

        /**
         * Read by the view when the user asks to submit; each entry is checked for a missing
         * option and topic.
         */
        public abstract ClusterExamAnswer[] getAnswers();

        public abstract void addAnswerTopic(Topic topic);

        public abstract void addCommentTopic(Topic topic);

        public abstract void setScore(int score);
    }
}
