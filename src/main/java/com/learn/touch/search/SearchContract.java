/*
 * Pairs an abstract search page, which runs searches and cluster applications, with an abstract
 * panel that is bound to that page through BaseView.
 */
package com.learn.touch.search;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class SearchContract {

    /**
     * Implemented by SearchFragment; its presenter slot holds the panel and its model is
     * SearchModel.
     */
    static abstract class SearchView extends PresenterActivity<SearchPresenter, SearchModel> {

        public abstract void searchPage(int page, String keyword);
        public abstract void applyCluster(final long groupId, final String groupName);
        public abstract void searchKeyword(String keyword);
        public abstract void finishSearch();
    }

    static abstract class SearchPresenter extends BaseView<SearchView>{

        public SearchPresenter(SearchView mPageView) {
            super(mPageView);
        }
    }
}
