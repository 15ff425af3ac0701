/*
 * Acts as the presenter for a group's member list. It builds a ClusterMemberLoader from the launch
 * Uri or from an existing model, creates the list view, shows the group name as the title and
 * loads page 1. A loaded event with a positive memberNum updates the title to include the count
 * before the event goes on to the base class. Opening a member starts the member screen for a
 * result, and an OK result reloads from page 1.
 */
package com.learn.touch.clustermember;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.cluster.model.ClusterMember;

import java.util.HashMap;
import java.util.Map;

public class ClusterMemberFragment extends ClusterMemberContract.ClusterMemberPresenter {

	/**
	 * Request code that lets onActivityResult recognise results coming back from the member
	 * screen.
	 */
	private static final int REQUEST_CLUSTER_USER = 10021;

	@Override
	protected BasePresenter<ClusterMemberModel> createPresenter(Uri data) {
		return new ClusterMemberModel.ClusterMemberLoader(data);
	}

	@Override
	protected BasePresenter<ClusterMemberModel> createPresenter(ClusterMemberModel model) {
		return new ClusterMemberModel.ClusterMemberLoader(model);
	}

	@Override
	public String getPageName() {
		return "cluster_member";
	}

	@Override
	public void dispatchEvent(BaseModel.TimedEvent event) {
		if (event instanceof ClusterMemberModel.ClusterMemberLoaded) {
			ClusterMemberBean.ClusterMemberData data = ((ClusterMemberModel.ClusterMemberLoaded) event).data;
			// A failure event or a memberNum of 0 leaves the title set in onActivityCreated, which
			// is the bare group name. Otherwise the formatted string combines the group name and
			// the count.
			if (data != null && data.memberNum > 0) {
				getTitleView().setText(LTApp.initInstance().getString(
						R.string.cluster_member_title_num, getModel().groupName, data.memberNum));
			}
		}
		super.dispatchEvent(event);
	}

	@Override
	public void openMember(ClusterMember member) {
		if (member != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The caller's manager value and the group id go into the Uri. The member object
			// itself travels as an intent extra.
			map.put("manager", getModel().manager);
			map.put("groupId", getModel().groupId);
			Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("clusteruser", map));
			intent.putExtra("member", member);
			startActivityForResult(intent, REQUEST_CLUSTER_USER);
		}
	}

	@Override
	public void loadPage(int page) {
		((ClusterMemberModel.ClusterMemberLoader) getPresenter2()).loadPage(page);
	}

	@Override
	protected ClusterMemberContract.ClusterMemberViewBase createPresenter() {
		return createListView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title shows the group name right away, and it is replaced by the name with the count
		// once a load succeeds.
		getTitleView().setText(getModel().groupName);
		getPresenter2().load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the member screen reloads from page 1, and the reload replaces
		// the adapter contents.
		if (requestCode == REQUEST_CLUSTER_USER && resultCode == Activity.RESULT_OK) {
			getPresenter2().load();
		}
	}

	protected ClusterMemberContract.ClusterMemberViewBase createListView() {
		return new ClusterMemberListView(this);
	}
}
