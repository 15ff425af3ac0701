/*
 * Fragment behind the cluster selection page. It creates the model together with a requester that
 * fetches pages of clusters, creates ClusterSelectViewImpl as its view, and starts loading page 1
 * once the activity exists. When the user picks a cluster, it records it in ClusterHistory,
 * broadcasts its group id, and finishes the activity. Page requests from the list are passed on to
 * the requester.
 */
package com.learn.touch.clusterselect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.tools.ClusterHistory;

/**
 * 圈子选择
 */
public class ClusterSelectFragment extends ClusterSelectContract.ClusterSelectPresenter {

    @Override
    protected BasePresenter<ClusterSelectModel> createPresenter(Uri uri) {
        return new ClusterSelectModel.ClusterSelectRequester(uri);
    }

    @Override
    protected BasePresenter<ClusterSelectModel> createPresenter(ClusterSelectModel model) {
        return new ClusterSelectModel.ClusterSelectRequester(model);
    }

    @Override
    public String getPageName() {
        return "cluster_select";
    }

    @Override
    public void onClusterSelected(Cluster cluster) {
        // Ignored when the cluster is null or the activity is already gone, so finish() is never
        // called on a dead activity.
        if (cluster != null && AndroidUtils.isActivityAlive(getActivity())) {
            ClusterHistory.save(cluster.groupId, cluster.groupName);
            // The choice is passed back by a broadcast with action "action.trans.data" and a
            // "groupId" extra, not by an activity result.
            Intent intent=new Intent("action.trans.data");
            intent.putExtra("groupId",cluster.groupId);
            getActivity().sendBroadcast(intent);
            getActivity().finish();
        }
    }

    @Override
    public void dispatchIndex(int index) {
        ((ClusterSelectModel.ClusterSelectRequester) getPresenter2()).loadPage(index);
    }

    @Override
    protected ClusterSelectContract.ClusterSelectView createPresenter() {
        return createSelectView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getCloseButton().setImageResource(R.drawable.navi_close);
        getTitleView().setText(R.string.cluster_select_title);

        // The first page is requested here, after the close button and title have been set.
        getPresenter2().load();
    }

    /**
     * Factory for the view, which subclasses can override to supply a different ClusterSelectView.
     */
    protected ClusterSelectContract.ClusterSelectView createSelectView() {
        return new ClusterSelectViewImpl(this);
    }
}
