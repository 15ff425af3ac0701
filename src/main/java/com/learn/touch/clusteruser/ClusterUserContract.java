/*
 * Declares the two abstract roles of the cluster member page. ClusterUserView must be able to open
 * the manager and remove dialogs. ClusterUserPresenter is built around a ClusterUserView and fills
 * the page from a ClusterMember and a manager level.
 */
package com.learn.touch.clusteruser;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.cluster.model.ClusterMember;

public class ClusterUserContract {

    abstract static class ClusterUserView extends PresenterActivity<ClusterUserPresenter, ClusterUserModel> {

        public abstract void showManagerDialog();

        public abstract void showRemoveDialog();

    }

    abstract static class ClusterUserPresenter extends BaseView<ClusterUserView> {

        public ClusterUserPresenter(ClusterUserView pageName) {
            super(pageName);
        }

        public abstract void bindMember(ClusterMember member, int manager);

    }
}
