/*
 * Pairs the detail screen's two abstract types. DetailView is a PresenterActivity over
 * DetailPresenter and TopicDetailState that must implement loadPage. DetailPresenter is a BaseView
 * bound to the DetailView it is given.
 */
package com.learn.touch.topicdetail;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class TopicDetailContract  {

    abstract static class DetailView extends PresenterActivity<DetailPresenter, TopicDetailState> {

        public abstract void loadPage(int page);
    }

    abstract static class DetailPresenter extends BaseView<DetailView> {

        public DetailPresenter(DetailView pageName) {
            super(pageName);
        }
    }

}
