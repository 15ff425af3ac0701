/*
 * Runs the cluster member page. onCreate reads the "member" extra into the model and records its
 * starting manager level. onActivityCreated then sets the title, binds the member to the
 * ClusterUserPanel and calls the controller's load. The confirm dialogs show a loading dialog and
 * call the controller's revokeManager, grantManager or removeMember. This fragment is that loading
 * dialog's cancel listener, so cancelling releases the pending requests. RemoveResult events are
 * handled here and every other event goes to super. Back press finishes with RESULT_OK when the
 * member's manager level changed during the visit.
 */
package com.learn.touch.clusteruser;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.cluster.model.ClusterMember;
import com.learn.touch.tools.LoadingHelper;

/**
 * Passed as the cancel listener to LoadingHelper.show, so cancelling the loading dialog
 * releases the pending requests.
 */
public class ClusterUserFragment extends ClusterUserContract.ClusterUserView implements DialogInterface.OnCancelListener {

    @Override
    protected BasePresenter<ClusterUserModel> createPresenter(Uri dataUri) {
        // The controller builds its own ClusterUserModel from this URI, which reads the manager
        // and groupId query parameters.
        return new ClusterUserModel.ClusterUserController(dataUri);
    }

    @Override
    protected BasePresenter<ClusterUserModel> createPresenter(ClusterUserModel model) {
        return new ClusterUserModel.ClusterUserController(model);
    }

    @Override
    public String getPageName() {
        return "cluster_user";
    }

    @Override
    protected ClusterUserContract.ClusterUserPresenter createPresenter() {
        // Goes through the protected newPresenter so a subclass can supply a different panel
        // without overriding this method.
        return newPresenter();
    }

    protected ClusterUserContract.ClusterUserPresenter newPresenter() {
        return new ClusterUserPanel(this);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterUserModel.RemoveResult) {
            // Dismissed for every RemoveResult, success or failure, because the controller's
            // onFailure also dispatches one.
            LoadingHelper.dismiss();
            // On code 0 the host activity finishes with RESULT_OK. Any other code keeps the page
            // open, and onFailure has already shown the error message.
            if (((ClusterUserModel.RemoveResult) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_user_remove_success);
                // The reply arrives asynchronously, so the activity may already be finishing when
                // it does; it is only touched while alive.
                if (AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public boolean onBackPressed2() {
        // The controller sets member.manager to 2 on grant success and to 0 on revoke success. For
        // example, originalManager 0 becomes 2 after a grant, so back finishes with RESULT_OK.
        // With no change, or a dead activity, false is returned.
        if (getModel().originalManager != getModel().member.manager) {
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(getModel().member.nickName);
        // getModel().manager comes from the page URI and member.manager from the intent's member;
        // the panel compares the two to choose which actions to show.
        getPresenter().bindMember(getModel().member, getModel().manager);
        getPresenter2().load();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels each of the controller's remove, grant and revoke requests that has been
        // created.
        getPresenter2().release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a Serializable ClusterMember under "member". originalManager is
        // captured here, once, before any grant or revoke can change member.manager.
        getModel().member = (ClusterMember) getActivity().getIntent().getSerializableExtra("member");
        getModel().originalManager = getModel().member.manager;
    }

    @Override
    public void showManagerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cluster_user_manager_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Level 2 is what a successful grant stores, so a member at 2 is offered revoke. Any other
        // value, such as 0 after a revoke, is offered grant.
        if (getModel().member.manager == 2) {
            builder.setMessage(LTApp.initInstance().getString(R.string.cluster_user_manager_revoke_msg, getModel().member.nickName));
            builder.setPositiveButton(R.string.cluster_user_manager_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The loading dialog goes up before the request is sent and is dismissed by
                    // the panel when the GrantResult or RevokeResult event arrives.
                    LoadingHelper.show(getActivity(), ClusterUserFragment.this);
                    ((ClusterUserModel.ClusterUserController) getPresenter2()).revokeManager();
                }
            });
        } else {
            builder.setMessage(LTApp.initInstance().getString(R.string.cluster_user_manager_grant_msg, getModel().member.nickName));
            builder.setPositiveButton(R.string.cluster_user_manager_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ClusterUserFragment.this);
                    ((ClusterUserModel.ClusterUserController) getPresenter2()).grantManager();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // The dialog closes only through its buttons or back, not by a stray touch outside.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LTApp.initInstance().getString(R.string.cluster_user_remove_msg, getModel().member.nickName));
        builder.setNegativeButton(R.string.cluster_user_remove_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cluster_user_remove_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The matching RemoveResult, from onSuccess or onFailure, dismisses this loading
                // dialog in dispatchEvent.
                LoadingHelper.show(getActivity(), ClusterUserFragment.this);
                ((ClusterUserModel.ClusterUserController) getPresenter2()).removeMember();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
