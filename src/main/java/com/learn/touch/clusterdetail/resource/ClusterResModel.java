/*
 * Loads a group's file list page by page. The model takes its groupId from the Uri and sets its
 * starting state. ResListLoader sends one GET per page and keeps only the latest request. When a
 * reply arrives, it updates the model state and dispatches a ResListResult that carries the page
 * data, or null on failure. The view reads that event to fill the list or to mark the load as
 * failed.
 */
package com.learn.touch.clusterdetail.resource;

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

public class ClusterResModel extends BaseModel {
    /**
     * Read from the "groupId" query parameter and sent with every page request.
     */
    public long groupId;

    /**
     * A groupId of 0 leaves state 0. The 0 can be real or the fallback given to parseLong. Any
     * other id starts in state 12, which onFailure turns into 13.
     */
    public ClusterResModel(Uri uri) {
        this.groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
        if (this.groupId == 0L) {
            setState(0);
        } else {
            setState(12);
        }
    }

    static class ResListLoader extends BasePresenter<ClusterResModel> implements RequestExecutor {
        /**
         * Holds the newest page request. Callbacks are matched to it by identity, so a reply to
         * any older request is ignored.
         */
        private Request request;

        protected ResListLoader(Uri uri) {
            super(new ClusterResModel(uri));
        }

        protected ResListLoader(ClusterResModel model) {
            super(model);
        }

        /**
         * Example: loadPage(3) sends groupId from the model, curPage=3 and pageSize=20. Each call
         * cancels the previous request, so paging quickly leaves only one live request.
         */
        public void loadPage(int page) {
            // Drop a request that is still pending before sending a new one
            if (request != null) {
                LTApp.initInstance().getHttpService().cancel(request, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("groupId", getModel().groupId);
            params.put("curPage", page);
            params.put("pageSize", 20);
            request = HttpRequest.newGet(baseUrl + "/group/files/index", params, ClusterResListBean.class);
            LTApp.initInstance().getHttpService().execute(request, this);
        }

        @Override
        public void onSuccess(Request r, Response response) {
            // When the reply body or its data is null, no event is dispatched and the state stays
            // as it was.
            if (r == request) {
                ClusterResListBean res = (ClusterResListBean)response.getData();
                if (res != null && res.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ResListResult(res.data));
                }
            }
        }

        @Override
        public void onFailure(Request r, Response response) {
            if (r == request) {
                // Only state 12 moves to 13. Other states are kept, such as 2 after an earlier
                // page succeeded.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                getModel().dispatchEvent(new ResListResult(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            }
        }

        @Override
        public void load() {
            loadPage(1);
        }

        @Override
        public void release() {
            // Only the newest request is tracked, so that is the only one cancelled.
            if (request != null) LTApp.initInstance().getHttpService().cancel(request, this, true);
        }
    }

    /**
     * Carries one page of data, or null to report a failed load, and is stamped with the current
     * time.
     */
    static class ResListResult extends TimedEvent {
        public ClusterResListBean.ClusterResListData data;

        protected ResListResult(ClusterResListBean.ClusterResListData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
