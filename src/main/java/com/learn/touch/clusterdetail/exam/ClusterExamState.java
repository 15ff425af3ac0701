/*
 * Model and loader for the exam page. ClusterExamState holds the groupId parsed from the URI and a
 * state code. ClusterExamLoader fetches pages of exam files for that groupId and tracks its one
 * pending request. On each reply it updates the state and dispatches a ClusterExamResult for the
 * view; on failure the result's data is null.
 */
package com.learn.touch.clusterdetail.exam;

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

public class ClusterExamState extends BaseModel {
    public long groupId;

    public ClusterExamState(Uri uri) {
        groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0);
        // A groupId of 0 gives state 0; any other value gives state 12, the value onFailure checks
        // before moving to 13.
        if (groupId == 0) {
            setState(0);
        } else {
            setState(12);
        }
    }

    static class ClusterExamLoader extends BasePresenter<ClusterExamState> implements RequestExecutor {
        private Request request;

        protected ClusterExamLoader(Uri uri) {
            super(new ClusterExamState(uri));
        }

        protected ClusterExamLoader(ClusterExamState pageName) {
            super(pageName);
        }

        @Override
        public void load() {
            // A full load always restarts at page 1, which the view treats as replacing its rows.
            loadPage(1);
        }

        @Override
        public void release() {
            if (request != null) {
                LTApp.initInstance().getHttpService().cancel(this.request, this, true);
            }
        }

        public void loadPage(int loadPage) {
            // Only one page request is pending at a time; replies to a cancelled one fail the
            // identity check in the callbacks.
            if (request != null) {
                LTApp.initInstance().getHttpService().cancel(this.request, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/files/exam";
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", getModel().groupId);
            params.put("curPage", loadPage);
            // Pages hold 20 files, and curPage counts from 1.
            params.put("pageSize", 20);
            this.request = HttpRequest.newGet(url, params, ClusterExamListBean.class);
            LTApp.initInstance().getHttpService().execute(this.request, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == this.request) {
                ClusterExamListBean bean = (ClusterExamListBean) response.getData();
                // When the body or its data is null, nothing is dispatched and the view gets no
                // event for that reply.
                if (bean != null && bean.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ClusterExamResult(bean.data));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == this.request) {
                // Only state 12 moves to 13; a failure after a success leaves state 2.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // The null result makes the view call onLoadFailed.
                getModel().dispatchEvent(new ClusterExamResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }
    }

    static class ClusterExamResult extends BaseModel.TimedEvent {
        public ClusterExamListBean.ClusterExamListData data;

        protected ClusterExamResult(ClusterExamListBean.ClusterExamListData data) {
            // Stamped with the current time when created.
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
