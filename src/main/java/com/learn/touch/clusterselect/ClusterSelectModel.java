/*
 * Model and network loader for the cluster selection list. The model starts in state 12, which the
 * base fragment shows as the loading panel. Its requester fetches one page of 20 clusters at a
 * time over HTTP; starting a new page cancels the request still in flight. Only the response to
 * the latest request is handled. Success moves the model to state 2 and publishes a ClusterResult
 * with the data; failure publishes an empty ClusterResult and shows a toast.
 */
package com.learn.touch.clusterselect;

import android.net.Uri;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.cluster.ClusterBean;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ClusterSelectModel extends BaseModel {

    public ClusterSelectModel(Uri uri) {
        super();//初始状态为加载中
        setState(12);
    }

    static class ClusterSelectRequester extends BasePresenter<ClusterSelectModel> implements RequestExecutor {

        /**
         * The only request whose callbacks are acted on. Replaced on each loadPage call and
         * cancelled by release.
         */
        private Request pendingRequest;

        protected ClusterSelectRequester(Uri uri) {
            super(new ClusterSelectModel(uri));
        }

        protected ClusterSelectRequester(ClusterSelectModel model) {
            super(model);
        }

        public void loadPage(int page) {
            // A page request still in flight is cancelled first, so a late reply to an older page
            // cannot mix with the new one.
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
            }

            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<String, Object>();
            // Query: type 2, the requested page as curPage, and a fixed pageSize of 20.
            params.put("type", 2);
            params.put("curPage", page);
            params.put("pageSize", 20);
            pendingRequest = HttpRequest.newGet(url + "/group/cluster/own", params, ClusterBean.class);
            LTApp.initInstance().getHttpService().execute(pendingRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Replies for any other request are ignored by comparing identity with the current
            // one.
            if (request == pendingRequest) {
                ClusterBean bean = (ClusterBean) response.getData();
                // A reply without a bean or data changes neither the state nor the list.
                if (bean != null && bean.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ClusterResult(bean.data));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == pendingRequest) {
                // Only the initial loading state turns into the error state (13). If content is
                // already shown (state 2), it stays and only the toast reports the failure.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // A null payload tells the view that this page failed.
                getModel().dispatchEvent(new ClusterResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            loadPage(1);
        }

        @Override
        public void release() {
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
            }
        }
    }

    /**
     * 加在model对象的数据
     */
    static class ClusterResult extends TimedEvent {

        public ClusterBean.ClusterData data;

        protected ClusterResult(ClusterBean.ClusterData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
