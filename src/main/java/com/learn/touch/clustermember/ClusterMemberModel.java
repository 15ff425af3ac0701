/*
 * Carries the group id, group name and manager flag from the launch Uri and loads the group's
 * member list. ClusterMemberLoader sends a paged GET request and keeps only the latest one: each
 * new page cancels the pending request, and callbacks for any other request are ignored. A success
 * sets state 2 and dispatches a ClusterMemberLoaded event with the data. A failure dispatches the
 * event with null data and shows the server's error message as a toast.
 */
package com.learn.touch.clustermember;

import android.net.Uri;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 集群成员model
 */
public class ClusterMemberModel extends BaseModel {

	public long groupId;
	public String groupName;
	public int manager;

	public ClusterMemberModel(Uri intent) {
		// A missing or unparsable groupId becomes 0L, and then the state stays 0 instead of 12.
		groupId = CommonUtils.parseLong(intent.getQueryParameter("groupId"), 0L);
		groupName = intent.getQueryParameter("groupName");
		// manager defaults to 0 when absent or unparsable. It is later passed on to the member
		// screen.
		manager = CommonUtils.parseInt(intent.getQueryParameter("manager"), 0);
		setState(groupId != 0L ? 12 : 0);
	}

	static class ClusterMemberLoader extends BasePresenter<ClusterMemberModel> implements RequestExecutor {

		private Request pendingRequest;

		protected ClusterMemberLoader(Uri intent) {
			super(new ClusterMemberModel(intent));
		}

		protected ClusterMemberLoader(ClusterMemberModel model) {
			super(model);
		}

		public void loadPage(int page) {
			// Cancelling the previous request means a slow reply for an older page cannot arrive
			// after a newer one and disturb the adapter's order.
			if (pendingRequest != null) {
				LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
			}

			String url = ApiConfig.getInstance().getBaseUrl();

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("groupId", getModel().groupId);
			map.put("curPage", page);
			// Pages hold 30 members, and curPage counts from 1, as load shows.
			map.put("pageSize", 30);

			pendingRequest = HttpRequest.newGet(url + "/group/member/list", map, ClusterMemberBean.class);
			LTApp.initInstance().getHttpService().execute(pendingRequest, this);
		}

		@Override
		public void onSuccess(Request request, Response response) {
			// The check uses reference identity, so callbacks from requests that were replaced or
			// cancelled are dropped.
			if (request == pendingRequest) {
				ClusterMemberBean bean = (ClusterMemberBean) response.getData();
				// If the body has no bean or no data, no event is sent and the state is left as it
				// was.
				if (bean != null && bean.data != null) {
					getModel().setState(2);
					getModel().dispatchEvent(new ClusterMemberLoaded(bean.data));
				}
			}
		}

		@Override
		public void onFailure(Request request, Response response) {
			if (request == pendingRequest) {
				// Only state 12 moves to 13. A model already in state 2 from an earlier success
				// stays in state 2.
				if (getModel().getState() == 12) {
					getModel().setState(13);
				}
				// Null data is the failure signal: the list view calls onLoadFailed and the
				// fragment leaves the title alone.
				getModel().dispatchEvent(new ClusterMemberLoaded(null));
				AndroidUtils.showToast(response.getErrmsg());
			}
		}

		@Override
		public void load() {
			// load always asks for page 1, so a reload replaces the list rather than appending to
			// it.
			loadPage(1);
		}

		@Override
		public void release() {
			// release cancels an outstanding request so that no callback reaches this loader after
			// it is released.
			if (pendingRequest != null) {
				LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
			}
		}
	}

	static class ClusterMemberLoaded extends TimedEvent {

		public ClusterMemberBean.ClusterMemberData data;

		protected ClusterMemberLoaded(ClusterMemberBean.ClusterMemberData data) {
			// The event is stamped with the wall-clock time at which it is created.
			super(System.currentTimeMillis());
			this.data = data;
		}
	}
}
