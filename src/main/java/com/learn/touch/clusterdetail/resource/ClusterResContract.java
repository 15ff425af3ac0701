/*
 * Pairs an abstract presenter-activity for a group's resource list with its host view type. The
 * view calls onFileClick and loadPage, and a subclass implements both.
 */
package com.learn.touch.clusterdetail.resource;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ClusterResContract {
    static abstract class ResListPresenter extends PresenterActivity<ResListHost, ClusterResModel> {
        public abstract void onFileClick(ClusterResListBean.ClusterResFile file);
        public abstract void loadPage(int page);
    }

    static abstract class ResListHost extends BaseView<ResListPresenter> {
        public ResListHost(ResListPresenter presenter) {
            super(presenter);
        }
    }
}
