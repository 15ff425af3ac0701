/*
 * Model for the partner auth screen, plus its controller and result event. The model is filled
 * from the URI query, and AuthController builds the full email and sends a GET to
 * /partner/user/auth. Answers to the current request reach the screen as an AuthResult through the
 * model's dispatchEvent. Only one request is kept in flight: a new submission cancels the previous
 * one, and release cancels whatever is pending.
 */
package com.learn.touch.login.partner.auth;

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

public class PartnerAuthParams extends BaseModel {

    public String hashId;

    public String name;

    public String hint;

    public String email;

    public String emailSuffix;


    /**
     * The query keys match those PartnerListFragment.selectPartner puts into the loginPartnerAuth
     * URI; email is not read here and is set by requestAuth.
     */
    public PartnerAuthParams(Uri uri) {
        hashId = uri.getQueryParameter("hashId");
        name = uri.getQueryParameter("name");
        hint = uri.getQueryParameter("hint");
        emailSuffix = uri.getQueryParameter("emailSuffix");
        setState(2);
    }

    static class AuthController extends BasePresenter<PartnerAuthParams> implements RequestExecutor {

        private Request pendingRequest;

        protected AuthController(PartnerAuthParams params) {
            super(params);
        }

        protected AuthController(Uri uri) {
            super(new PartnerAuthParams(uri));
        }


        @Override
        public void load() {

        }

        @Override
        public void release() {
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService().cancel(pendingRequest, this, true);
            }
        }

        public void requestAuth(String email) {
            // A repeated submit cancels the earlier request before replacing pendingRequest, so
            // only the newest response is handled.
            if (pendingRequest != null) {
                LTApp.initInstance().getHttpService()
                        .cancel(pendingRequest, this, true);
            }

            getModel().email = email + getModel().emailSuffix;
            String url = ApiConfig.getInstance().getBaseUrl() + "/partner/user/auth";
            Map<String, Object> params = new HashMap<>();
            params.put("email", getModel().email);
            params.put("hashId", getModel().hashId);
            pendingRequest = HttpRequest.newGet(url, params, LoginPartnerAuthBean.class);
            LTApp.initInstance().getHttpService().execute(pendingRequest, this);
        }

        @Override
        public void onSuccess(Request job, Response response) {
            // This identity check drops callbacks for a request that has since been replaced. A
            // success with no body or no data sends no event.
            if (job == pendingRequest) {
                LoginPartnerAuthBean data = (LoginPartnerAuthBean) response.getData();
                if (data != null && data.data != null) {
                    getModel().dispatchEvent(new AuthResult(data.data));
                }
            }
        }

        @Override
        public void onFailure(Request job, Response response) {
            if (job == pendingRequest) {
                // A failure still sends an AuthResult, with null data, so the fragment can dismiss
                // its loading indicator; the server's error message is shown as a toast.
                getModel().dispatchEvent(new AuthResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }
    }

    static class AuthResult extends TimedEvent {

        public LoginPartnerAuthBean.LoginPartnerAuthData data;


        protected AuthResult(LoginPartnerAuthBean.LoginPartnerAuthData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

}
