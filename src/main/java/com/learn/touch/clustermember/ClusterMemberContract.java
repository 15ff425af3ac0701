/*
 * Pairs the member list view with its presenter. The view is built around a presenter, and the
 * presenter offers page loading and member opening, which the view's refresh and click handlers
 * call.
 */
package com.learn.touch.clustermember;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.cluster.model.ClusterMember;

public class ClusterMemberContract {

	static abstract class ClusterMemberViewBase extends BaseView<ClusterMemberPresenter> {

		public ClusterMemberViewBase(ClusterMemberPresenter presenter) {
			super(presenter);
		}
	}

	static abstract class ClusterMemberPresenter extends
			PresenterActivity<ClusterMemberViewBase, ClusterMemberModel> {

		public abstract void loadPage(int page);

		public abstract void openMember(ClusterMember member);
	}
}
