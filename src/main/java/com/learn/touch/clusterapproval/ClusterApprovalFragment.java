/*
 * Hosts the approval screen. It creates ApprovalListView as the view and an ApprovalPresenterImpl
 * for the network work, and forwards loadPage and approve calls to the presenter. When the
 * activity is created it sets the title and starts the first list load. During approve it shows a
 * cancellable loading dialog, which the view dismisses when the result event arrives.
 */
package com.learn.touch.clusterapproval;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.tools.LoadingHelper;

public class ClusterApprovalFragment extends ClusterApprovalContract.ApprovalPresenter {
    @Override
    protected BasePresenter<ClusterApprovalRequest> createPresenter(Uri uri) {
        return new ClusterApprovalRequest.ApprovalPresenterImpl(uri);
    }

    @Override
    protected BasePresenter<ClusterApprovalRequest> createPresenter(ClusterApprovalRequest clusterApprovalRequest) {
        return new ClusterApprovalRequest.ApprovalPresenterImpl(clusterApprovalRequest);
    }

    @Override
    public String getPageName() {
        return "cluster_approval";
    }

    @Override
    public void approve(int groupId, String memberId, int type) {
        ((ClusterApprovalRequest.ApprovalPresenterImpl) getPresenter2()).approve(groupId, memberId, type);
        // Cancelling the dialog releases the presenter, which cancels both the pending approval
        // request and any list request in flight.
        LoadingHelper.show(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                getPresenter2().release();
            }
        });
    }

    @Override
    public void loadPage(int curPage) {
        ((ClusterApprovalRequest.ApprovalPresenterImpl) getPresenter2()).loadList(curPage);
    }

    @Override
    protected ClusterApprovalContract.ApprovalView createPresenter() {
        return createDelegate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(R.string.cluster_approval_title);
        // Loads the first page of join requests.
        getPresenter2().load();
    }

    protected ClusterApprovalContract.ApprovalView createDelegate() {
        return new ApprovalListView(this);
    }
}
