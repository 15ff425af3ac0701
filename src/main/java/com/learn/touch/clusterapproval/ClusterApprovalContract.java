/*
 * Pairs the approval screen's view and presenter types. The view is built around its presenter,
 * and the presenter exposes the page loading and approve or reject calls that the view triggers.
 */
package com.learn.touch.clusterapproval;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ClusterApprovalContract {
    abstract static class ApprovalView extends BaseView<ApprovalPresenter> {

        public ApprovalView(ApprovalPresenter approvalPresenter) {
            super(approvalPresenter);
        }
    }

    abstract static class ApprovalPresenter extends PresenterActivity<ApprovalView, ClusterApprovalRequest> {

        public abstract void loadPage(int curPage);

        /**
         * Type 1 means agree and 0 means reject.
         */
        public abstract void approve(int groupId, String memberId, int type);
    }
}
