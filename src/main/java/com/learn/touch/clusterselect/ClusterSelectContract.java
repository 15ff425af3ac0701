/*
 * Groups the two abstract halves of the cluster selection page: a fragment-side presenter that
 * reacts to a chosen cluster or a requested page index, and a view bound to that presenter.
 * ClusterSelectFragment and ClusterSelectViewImpl implement them.
 */
package com.learn.touch.clusterselect;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.cluster.model.Cluster;

/**
 * 圈子选择
 */
public class ClusterSelectContract {

    abstract static class ClusterSelectPresenter extends PresenterActivity<ClusterSelectView, ClusterSelectModel> {

        /**
         * Called by the view when a list row is tapped.
         */
        public abstract void onClusterSelected(Cluster cluster);

        /**
         * Called by the view with the page number that the list wants loaded.
         */
        public abstract void dispatchIndex(int index);
    }

    abstract static class ClusterSelectView extends BaseView<ClusterSelectPresenter> {

        public ClusterSelectView(ClusterSelectPresenter presenter) {
            super(presenter);
        }
    }
}
