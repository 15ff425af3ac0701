package com.learn.touch.question;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.topic.TopicMedia;

import java.util.List;

/**
 * Groups the abstract screen and presenter types of the question page.
 */
public class QuestionContract {

    /**
     * Screen side; the activity is parameterised with QuestionPresenter and QuestionParams.
     */
    abstract static class QuestionView extends PresenterActivity<QuestionPresenter, QuestionParams> {

        public abstract void setSubmitting(boolean isSet);

        public abstract void setCanvasEditable(boolean isSet);

        public abstract void showEmptyState();

        public abstract void showSubmitting();

        public abstract void hideSubmitting();

        public abstract void showSubmitSuccess();

        public abstract void showSubmitFailure();

        /**
         * 设置媒体数据
         *
         * @param medias medias
         */
        public abstract void setMediaList(List<TopicMedia> medias);

        /**
         * 设置指定位置的媒体数据
         *
         * @param medias medias
         * @param index  index
         */
        public abstract void setMediaListAt(List<TopicMedia> medias, int index);

        /**
         * 显示需要画图区域
         */
        public abstract void showCanvas();

        /**
         * 隐藏画图区域
         */
        public abstract void hideCanvas();

        /**
         * 画图区域是否可见
         *
         * @return true可见 false不可见
         */
        public abstract boolean isCanvasVisible();

    }

    /**
     * Presenter side; it is constructed with the QuestionView it works on.
     */
    abstract static class QuestionPresenter extends BaseView<QuestionView> {

        public QuestionPresenter(QuestionView view) {
            super(view);
        }

        /**
         * Shows the group the page's post goes to, for the page's type and the group it opened
         * with; setClusterTarget shows a group picked later.
         */
        public abstract void showClusterTarget(int type, long groupId);

        public abstract void setClusterTarget(long groupId);

        public abstract void addMedia(TopicMedia media);

        public abstract void setMedias(TopicMedia[] medias);

        public abstract String getComment();

        public abstract List<TopicMedia> getMediaList();

    }

}
