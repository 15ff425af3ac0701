/*
 * Carries the exam and group ids taken from the launch Uri and loads the exam's subject list.
 * MarkSubjectLoader sends a paged GET request and keeps only the latest one: a new page cancels
 * the pending request, and callbacks for any other request are ignored. A success sets state 2 and
 * dispatches a MarkSubjectLoaded event with the data. A failure dispatches the event with null
 * data and shows the server's error message as a toast.
 */
package com.learn.touch.clusterexammark.subject;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 学员答题model
 */
public class MarkSubjectModel extends BaseModel {

	public String groupId;
	public String examId;

	public MarkSubjectModel(Uri intent) {
		groupId = intent.getQueryParameter("groupId");
		examId = intent.getQueryParameter("examId");
		// State 12 is set only when examId is present, otherwise 0. onFailure later moves 12 to
		// 13.
		setState(TextUtils.isEmpty(examId) ? 0 : 12);
	}

	static class MarkSubjectLoader extends BasePresenter<MarkSubjectModel> implements RequestExecutor {

		private Request pendingRequest;

		protected MarkSubjectLoader(Uri intent) {
			super(new MarkSubjectModel(intent));
		}

		protected MarkSubjectLoader(MarkSubjectModel model) {
			super(model);
		}

		public void loadPage(int page) {
			// Cancelling the previous request means a slow reply for an older page cannot arrive
			// after a newer one.
			if (pendingRequest != null) {
				LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
			}

			String url = ApiConfig.getInstance().getBaseUrl();

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("examId", getModel().examId);
			map.put("curPage", page);
			// The page size is fixed at 30, and curPage counts from 1, as load shows.
			map.put("pageSize", 30);

			pendingRequest = HttpRequest.newGet(url + "/group/mark/markSubjectList", map, MarkSubjectBean.class);
			LTApp.initInstance().getHttpService().execute(pendingRequest, this);
		}

		@Override
		public void onSuccess(Request request, Response response) {
			// The check uses reference identity, so a callback from a request that was cancelled
			// or replaced is dropped.
			if (request == pendingRequest) {
				MarkSubjectBean bean = (MarkSubjectBean) response.getData();
				// If the body has no bean or no data, no event is dispatched and the state stays
				// unchanged.
				if (bean != null && bean.data != null) {
					getModel().setState(2);
					getModel().dispatchEvent(new MarkSubjectLoaded(bean.data));
				}
			}
		}

		@Override
		public void onFailure(Request request, Response response) {
			if (request == pendingRequest) {
				// Only state 12 moves to 13. Any other state, including 2 after an earlier
				// success, is kept.
				if (getModel().getState() == 12) {
					getModel().setState(13);
				}
				// Null data is the failure signal that the fragment and the list view both check.
				getModel().dispatchEvent(new MarkSubjectLoaded(null));
				AndroidUtils.showToast(response.getErrmsg());
			}
		}

		@Override
		public void load() {
			// load always starts from page 1, so that curPage == 1 in the reply resets the
			// adapter.
			loadPage(1);
		}

		@Override
		public void release() {
			if (pendingRequest != null) {
				LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
			}
		}
	}

	static class MarkSubjectLoaded extends TimedEvent {

		public MarkSubjectBean.MarkSubjectData data;

		protected MarkSubjectLoaded(MarkSubjectBean.MarkSubjectData data) {
			// The event is stamped with the wall-clock time at which it is created.
			super(System.currentTimeMillis());
			this.data = data;
		}
	}
}
