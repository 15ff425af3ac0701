/*
 * Model for the partner list screen, plus its controller and result event. PartnerListController
 * requests pages of 20 from /partner/company/list and keeps only the newest request. It reports
 * each outcome of that request as a PartnerListResult through the model's dispatchEvent. The model
 * starts in state 12, moves to 2 after a successful page, and moves to 13 when a request fails
 * while the state is still 12.
 */
package com.learn.touch.login.partner.list;

import android.net.Uri;

import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class PartnerListParams extends BaseModel {

    /**
     * The URI is not read; this screen takes no parameters.
     */
    public PartnerListParams(Uri uri) {
        setState(12);
    }

    static class PartnerListController extends BasePresenter<PartnerListParams> implements RequestExecutor {

        private Request pendingRequest;

        protected PartnerListController(PartnerListParams params) {
            super(params);
        }

        protected PartnerListController(Uri uri) {
            super(new PartnerListParams(uri));
        }

        @Override
        public void load() {
            // Here load starts the first page load; PartnerListFragment calls it once
            // the activity is created.
            requestPage(1);
        }

        @Override
        public void release() {
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
            }
        }

        public void requestPage(int page) {
            // Loading a new page cancels any earlier page request, so only the most recent one is
            // answered.
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService()
                        .cancel(pendingRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/partner/company/list";
            Map<String, Object> params = new HashMap<>();
            params.put("curPage", page);
            params.put("pageSize", 20);
            pendingRequest = HttpRequest.newGet(url, params, LoginPartnerListBean.class);
            LTApp.initInstance().getHttpService().execute(pendingRequest, this);
        }

        @Override
        public void onSuccess(Request job, Response response) {
            // Answers to superseded requests are ignored. A body without data sends no event and
            // leaves the state unchanged.
            if (job == pendingRequest) {
                LoginPartnerListBean data = (LoginPartnerListBean) response.getData();
                if (data != null && data.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new PartnerListResult(data.data));
                }
            }
        }

        @Override
        public void onFailure(Request job, Response response) {
            if (job == pendingRequest) {
                // a failed first load moves the page into its error state
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // The null-data result tells the list view the load failed, whether it was the
                // first page or a later one.
                getModel().dispatchEvent(new PartnerListResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }
    }

    static class PartnerListResult extends TimedEvent {

        public LoginPartnerListBean.LoginPartnerListData data;

        protected PartnerListResult(LoginPartnerListBean.LoginPartnerListData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
