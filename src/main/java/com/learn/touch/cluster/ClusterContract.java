/*
 * Pairs the cluster screen's two abstract roles. The view side is an activity-like screen that its
 * list object calls back into to load a page, open a cluster or open approvals. The presenter side
 * is built around that view.
 */
package com.learn.touch.cluster;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.cluster.model.Cluster;

public class ClusterContract {

    abstract static class ClusterView extends PresenterActivity<ClusterPresenter, ClusterModel> {
        public abstract void loadPage(int page);

        public abstract void openCluster(Cluster cluster);

        public abstract void openApproval();
    }

    abstract static class ClusterPresenter extends BaseView<ClusterView> {

        public ClusterPresenter(ClusterView view) {
            super(view);
        }
    }
}
