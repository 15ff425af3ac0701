/*
 * Drives the SMS-code step of login: the model reads the phone, the third-party open IDs and two
 * flags from the page URI, and the nested presenter sends the code request and the login or bind
 * request over the app's HTTP service. Each request is kept in a field, so callbacks can tell by
 * identity which one finished, and a new send cancels the one still pending. Results reach the
 * page as timestamped events dispatched through the model: an SMS event carries the server data or
 * null, and a login event carries the response errno.
 */
package com.learn.touch.login.captcha;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.RsaUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.login.LoginBean;
import com.learn.touch.login.LoginManager;
import com.learn.touch.login.LoginSmsBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Query values missing from the URI leave the string fields null, and isNew and isPasswordSet fall
 * back to 0 when they are absent or unparsable.
 */
public class CaptchaArguments extends BaseModel{
    public String phone;
    public String wxOpenId;
    public String qqOpenId;
    public int isNew;
    public int isPasswordSet;

    public CaptchaArguments(Uri uriData) {
        this.phone = uriData.getQueryParameter("phone");
        this.wxOpenId = uriData.getQueryParameter("wxOpenId");
        this.qqOpenId = uriData.getQueryParameter("qqOpenId");
        this.isNew = CommonUtils.parseInt(uriData.getQueryParameter("isNew"), 0);
        this.isPasswordSet = CommonUtils.parseInt(uriData.getQueryParameter("isPasswordSet"), 0);

        // State 0 when the URI has no phone (null or empty), 2 otherwise.
        setState(TextUtils.isEmpty(phone) ? 0 : 2);
    }

    static class CaptchaPresenterImpl extends BasePresenter<CaptchaArguments> implements RequestExecutor {
        protected CaptchaPresenterImpl(Uri uriData) {
            super(new CaptchaArguments(uriData));
        }

        protected CaptchaPresenterImpl(CaptchaArguments model) {
            super(model);
        }

        private Request smsCall;
        private Request loginCall;

        @Override
        public void onSuccess(Request request, Response response) {
            // Responses are matched to their request by reference, so a callback for a request
            // already replaced by a newer send matches neither field and is ignored.
            if (request == smsCall) {
                LoginSmsBean bean = (LoginSmsBean) response.getData();
                if (bean != null && bean.data != null) {
                    getModel().dispatchEvent(new SmsSentEvent(bean.data));
                }
            } else if (request == loginCall) {
                LoginBean bean = (LoginBean) response.getData();
                // A login event is dispatched only when the response holds a token, and the login
                // data is saved before the page reacts to that event.
                if (bean != null && bean.data != null && bean.data.token != null) {
                    LoginManager.getInstance().saveLoginData(bean.data);
                    getModel().dispatchEvent(new LoginResultEvent(response.getErrno()));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == smsCall) {
                // A null payload marks the send as failed, so the view skips its success toast and
                // countdown.
                getModel().dispatchEvent(new SmsSentEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == loginCall) {
                getModel().dispatchEvent(new LoginResultEvent(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {
            // Cancels both pending calls for this executor; reached when the loading dialog is
            // cancelled.
            if (smsCall != null) {
                LTApp.initInstance().getHttpService().cancel(smsCall, this, true);
            }
            if (loginCall != null) {
                LTApp.initInstance().getHttpService().cancel(loginCall, this, true);
            }
        }

        public void sendSms() {
            // A send already in flight is cancelled so that only the latest request's callback is
            // acted on.
            if (smsCall != null) {
                LTApp.initInstance().getHttpService().cancel(smsCall, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/common/sendForLogin";
            Map<String, Object> params = new HashMap<>();
            // If RSA encryption of the phone throws, the trace is printed and the request goes out
            // without a phone parameter.
            try {
                params.put("phone", RsaUtils.encrypt(getModel().phone, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            smsCall = HttpRequest.newGet(url, params, LoginSmsBean.class);
            LTApp.initInstance().getHttpService().execute(smsCall, this);
        }

        public void login(String code){
            if (loginCall != null){
                LTApp.initInstance().getHttpService().cancel(loginCall, this, true);
            }
            // 0: phone login, 1: bind WeChat account, 2: bind QQ account
            int bindType = TextUtils.isEmpty(getModel().wxOpenId) ?
                    (TextUtils.isEmpty(getModel().qqOpenId) ? 0 : 2) : 1;
            Map<String, Object> params = new HashMap<>();
            StringBuilder url = new StringBuilder();
            url.append(ApiConfig.getInstance().getBaseUrl());

            // Example: wxOpenId empty and qqOpenId set gives bindType 2, so the validate endpoint
            // is called with the QQ open ID; both empty gives 0, so the plain login endpoint is
            // called with type 0.
            if(bindType == 0){
                url.append("/passport/loginv2/index");
                params.put("code", code);
                params.put("type", 0);
            }else{
                url.append("/passport/validate/phone");
                params.put("openId", bindType == 1 ? getModel().wxOpenId : getModel().qqOpenId);
                params.put("bindType", bindType);
                params.put("authType", 1);
                params.put("code", code);
            }

            try {
                params.put("phone", RsaUtils.encrypt(getModel().phone, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            loginCall = HttpRequest.newGet(url.toString(), params, LoginBean.class);
            LTApp.initInstance().getHttpService().execute(loginCall, this);
        }
    }

    /**
     * Carries the server's SMS data, or null after a failed send, stamped with the creation time.
     */
    static class SmsSentEvent extends BaseModel.TimedEvent{
        public LoginSmsBean.LoginSmsData smsData;
        protected SmsSentEvent(LoginSmsBean.LoginSmsData data) {
            super(System.currentTimeMillis());
            this.smsData = data;
        }
    }

    /**
     * Carries the response errno; the page treats 0 as success.
     */
    static class LoginResultEvent extends BaseModel.TimedEvent{
        public long resultCode;
        protected LoginResultEvent(long resultCode) {
            super(System.currentTimeMillis());
            this.resultCode = resultCode;
        }
    }
}
