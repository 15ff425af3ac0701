/*
 * Reads the login identity (phone, email, partner hash id and WeChat or QQ open id) from a Uri's
 * query parameters into a model. A nested presenter turns that model and a typed password into a
 * GET login request, or into an email password-reset validation request. Each new request cancels
 * the previous one of its kind and is kept in a field, so the callbacks can tell them apart by
 * reference. The server's errno then goes out through the model as a LoginEvent or a
 * PasswordResetEvent.
 */
package com.learn.touch.login.password;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.Digests;
import com.learn.lib.util.RsaUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.login.LoginBean;
import com.learn.touch.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

public class LoginPasswordArgs extends BaseModel {

    public String phone;
    public String email;
    public String hashId;
    public String wxOpenId;
    public String qqOpenId;

    /**
     * A missing parameter gives null. The state is 0 when both phone and email are empty or null,
     * otherwise 2, so an email-only Uri also gets 2.
     */
    public LoginPasswordArgs(Uri uri) {
        this.phone = uri.getQueryParameter("phone");
        this.email = uri.getQueryParameter("email");
        this.hashId = uri.getQueryParameter("hashId");
        this.wxOpenId = uri.getQueryParameter("wxOpenId");
        this.qqOpenId = uri.getQueryParameter("qqOpenId");
        if (TextUtils.isEmpty(this.phone) && TextUtils.isEmpty(this.email)) {
            this.setState(0);
        } else {
            this.setState(2);
        }
    }

    static class LoginPasswordPresenterImpl extends BasePresenter<LoginPasswordArgs> implements RequestExecutor {

        /**
         * These hold the latest request of each kind; a response whose request is neither of these
         * is ignored by both callbacks.
         */
        private Request loginCall;
        private Request emailCall;

        protected LoginPasswordPresenterImpl(Uri uri) {
            super(new LoginPasswordArgs(uri));
        }

        protected LoginPasswordPresenterImpl(LoginPasswordArgs args) {
            super(args);
        }

        public void login(String password) {
            if (loginCall != null) {
                LTApp.initInstance().getHttpService().cancel(loginCall, this, true);
            }
            // 0: phone, 1: WeChat open id, 2: QQ open id, 3: email
            int bindType = 0;
            // Precedence is WeChat, then QQ, then email, then phone. With both wxOpenId and email
            // set, bindType is 1, yet the email is still encrypted into the params below.
            if (!TextUtils.isEmpty(this.getModel().wxOpenId)) {
                bindType = 1;
            } else if (!TextUtils.isEmpty(this.getModel().qqOpenId)) {
                bindType = 2;
            } else if (!TextUtils.isEmpty(this.getModel().email)) {
                bindType = 3;
            }
            Map<String, Object> params = new HashMap<>();
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(ApiConfig.getInstance().getBaseUrl());
            // Phone and email share the loginv2 endpoint, as type 1 or type 2 (email also adds
            // hashId and channelType 1), while open-id logins go to validate/phone with bindType 1
            // or 2.
            if (bindType == 0) {
                pathBuilder.append("/passport/loginv2/index");
                params.put("type", 1);
            } else if (bindType == 3) {
                pathBuilder.append("/passport/loginv2/index");
                params.put("partnerHashId", this.getModel().hashId);
                params.put("channelType", 1);
                params.put("type", 2);
            } else {
                pathBuilder.append("/passport/validate/phone");
                params.put("openId", (bindType == 1 ? this.getModel().wxOpenId : this.getModel().qqOpenId));
                params.put("bindType", bindType);
                params.put("authType", 2);
            }
            // Phone and email are encrypted only when non-empty, and the password is digested
            // before being encrypted. If a step throws, the trace is printed and the request still
            // goes out with the parameters added so far.
            try {
                if (!TextUtils.isEmpty(this.getModel().phone))
                    params.put("phone", RsaUtils.encrypt(this.getModel().phone, "public_key.pem"));
                if (!TextUtils.isEmpty(this.getModel().email)) {
                    params.put("email", RsaUtils.encrypt(this.getModel().email, "public_key.pem"));
                }
                params.put("password", RsaUtils.encrypt(Digests.digest(password), "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            loginCall = HttpRequest.newGet(
                    pathBuilder.toString(), params, LoginBean.class);
            LTApp.initInstance().getHttpService().execute(loginCall, this);
        }

        @Override
        public void onFailure(Request request, Response rsp) {
            // Either kind of failure shows the server's message as a toast and dispatches its
            // errno, which lets the fragment dismiss its loading indicator.
            if (request == loginCall) {
                this.getModel().dispatchEvent(new LoginEvent(
                        rsp.getErrno()));
                AndroidUtils.showToast(rsp.getErrmsg());
            } else if (request == emailCall) {
                this.getModel().dispatchEvent(
                        new PasswordResetEvent(rsp.getErrno()));
                AndroidUtils.showToast(rsp.getErrmsg());
            }
        }

        @Override
        public void load() {
        }

        /**
         * Encrypts the email the same way login does and leaves it out when empty; only the
         * response's errno is used.
         */
        public void validateEmail() {
            if (emailCall != null) {
                LTApp.initInstance().getHttpService().cancel(emailCall, this, true);
            }
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(ApiConfig.getInstance().getBaseUrl());
            pathBuilder.append("/passport/validate/emailpwd");
            Map<String, Object> params = new HashMap<>();
            params.put("channelType", 1);
            try {
                if (!TextUtils.isEmpty(this.getModel().email))
                    params.put("email", RsaUtils.encrypt(this.getModel().email, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            emailCall = HttpRequest.newGet(pathBuilder.toString(),
                    params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(emailCall, this);
        }

        @Override
        public void onSuccess(Request request, Response rsp) {
            // A login event is sent only when the response carries a token, after LoginManager has
            // saved the login data; without a token no event is dispatched.
            if (request == loginCall) {
                LoginBean bean = (LoginBean) rsp.getData();
                if (bean != null && bean.data != null && bean.data.token != null) {
                    LoginManager.getInstance().saveLoginData(bean.data);
                    this.getModel().dispatchEvent(new LoginEvent(
                            rsp.getErrno()));
                }
            } else if (request == emailCall) {
                this.getModel().dispatchEvent(
                        new PasswordResetEvent(rsp.getErrno()));
            }
        }

        @Override
        public void release() {
            if (loginCall != null) {
                LTApp.initInstance().getHttpService().cancel(loginCall, this, true);
            }
            if (emailCall != null) {
                LTApp.initInstance().getHttpService().cancel(emailCall, this, true);
            }
        }
    }

    /**
     * The constructor argument is stored in code and carries the server errno; the event's time is
     * its creation moment. PasswordResetEvent below has the same shape.
     */
    static class LoginEvent extends BaseModel.TimedEvent {
        public long code;

        protected LoginEvent(long time) {
            super(System.currentTimeMillis());
            this.code = time;
        }
    }

    static class PasswordResetEvent extends BaseModel.TimedEvent {
        public long code;

        protected PasswordResetEvent(long time) {
            super(System.currentTimeMillis());
            this.code = time;
        }
    }

}
