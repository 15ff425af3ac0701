/*
 * Holds the login screen's state: the phone last submitted and the data from the latest WeChat or
 * QQ reply. Its LoginRequester sends the SMS, WeChat and QQ requests, each a GET to the configured
 * base URL with parameters passed through RsaUtils.encrypt with public_key.pem. Replies become
 * SmsLoginEvent, WxLoginEvent or QqLoginEvent dispatched through the model, with null data meaning
 * failure. Only one request of each kind is kept: starting another cancels the previous one, and
 * release cancels all three.
 */
package com.learn.touch.login;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.RsaUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class LoginState extends BaseModel {
    public String phone;
    /**
     * At most one of wxData and qqData is non-null, since each successful third-party reply clears
     * the other.
     */
    public LoginThirdBean.LoginThirdData wxData;
    public LoginThirdBean.LoginThirdData qqData;

    public LoginState(Uri request) {
        setState(2);
    }

    /**
     * Callbacks for all three requests arrive here; the held Request fields tell them apart by
     * identity.
     */
    static class LoginRequester extends BasePresenter<LoginState> implements RequestExecutor {
        private Request smsRequest;
        private Request wxRequest;
        private Request qqRequest;
        protected LoginRequester(Uri request) {
            super(new LoginState(request));
        }
        protected LoginRequester(LoginState restoreState) {
            super(restoreState);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // A request replaced by a newer one of the same kind no longer matches any field, so a
            // late reply for it is ignored.
            if (request == smsRequest) {
                LoginSmsBean data = (LoginSmsBean) response.getData();
                // A reply without data dispatches no event.
                if (data != null && data.data != null) {
                    getModel().dispatchEvent(new SmsLoginEvent(data.data));
                    // A success that carries a message still shows it, after the event is
                    // dispatched.
                    if (!TextUtils.isEmpty(response.getErrmsg())) {
                        AndroidUtils.showToast(response.getErrmsg());
                    }
                }
            } else if (request == wxRequest) {
                LoginThirdBean data = (LoginThirdBean) response.getData();
                if (data != null && data.data != null) {
                    // The event is dispatched before wxData is stored, so handlers still see the
                    // previous third-party data in the model.
                    getModel().dispatchEvent(new WxLoginEvent(data.data));
                    ((LoginState)getModel()).wxData = data.data;
                    ((LoginState)getModel()).qqData = null;
                }
            } else if (request == qqRequest) {
                LoginThirdBean data = (LoginThirdBean) response.getData();
                if (data != null && data.data != null) {
                    getModel().dispatchEvent(new QqLoginEvent(data.data));
                    ((LoginState)getModel()).qqData = data.data;
                    ((LoginState)getModel()).wxData = null;
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            // Listeners still get an event, with null data, so the fragment's loading dialog is
            // dismissed; the server message is shown as a toast.
            if (request == smsRequest) {
                getModel().dispatchEvent(new SmsLoginEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == wxRequest) {
                getModel().dispatchEvent(new WxLoginEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == qqRequest) {
                getModel().dispatchEvent(new QqLoginEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
        }

        @Override
        public void release() {
            // Each field stays null until its first request, so only kinds that were started are
            // cancelled.
            if (smsRequest != null) {
                LTApp.initInstance().getHttpService().cancel(smsRequest, this, true);
            }
            if (wxRequest != null) {
                LTApp.initInstance().getHttpService().cancel(wxRequest, this, true);
            }
            if (qqRequest != null) {
                LTApp.initInstance().getHttpService().cancel(qqRequest, this, true);
            }
        }

        public void sendSmsCode(String phone) {
            // An empty phone leaves the stored phone unchanged but is still sent.
            if(!TextUtils.isEmpty(phone)){
                ((LoginState)getModel()).phone = phone;
            }
            if (smsRequest != null) {
                LTApp.initInstance().getHttpService().cancel(smsRequest, this, true);
            }
            StringBuilder url = new StringBuilder().append(ApiConfig.getInstance().getBaseUrl()).append("/passport/common/sendForLogin");
            Map<String, Object> params = new HashMap<>();
            // request parameters are sent encrypted with the bundled public key
            try {
                params.put("phone", RsaUtils.encrypt(phone, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Holding the request in smsRequest lets onSuccess and onFailure recognise its reply
            // and lets a later call or release cancel it.
            smsRequest = HttpRequest.newGet(url.toString(),params, LoginSmsBean.class);
            LTApp.initInstance().getHttpService().execute(smsRequest, this);
        }

        public void requestWxLogin(String code) {
            if (wxRequest != null) {
                LTApp.initInstance().getHttpService().cancel(wxRequest, this, true);
            }
            StringBuilder url = new StringBuilder().append(ApiConfig.getInstance().getBaseUrl()).append("/passport/loginv2/wxrequest");
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("code", RsaUtils.encrypt(code, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            wxRequest = HttpRequest.newGet(url.toString(),params, LoginThirdBean.class);
            LTApp.initInstance().getHttpService().execute(wxRequest, this);
        }

        public void requestQqLogin(String openId, String accessToken) {
            if (qqRequest != null) {
                LTApp.initInstance().getHttpService().cancel(qqRequest, this, true);
            }
            StringBuilder url = new StringBuilder().append(ApiConfig.getInstance().getBaseUrl()).append("/passport/loginv2/qqrequest");
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("openId", RsaUtils.encrypt(openId, "public_key.pem"));
                params.put("accessToken", RsaUtils.encrypt(accessToken, "public_key.pem"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            qqRequest = HttpRequest.newGet(url.toString(),params, LoginThirdBean.class);
            LTApp.initInstance().getHttpService().execute(qqRequest, this);
        }
    }

    /**
     * Timestamped with the creation time in milliseconds; null data marks a failed request.
     */
    static class SmsLoginEvent extends TimedEvent {
        public LoginSmsBean.LoginSmsData data;

        protected SmsLoginEvent(LoginSmsBean.LoginSmsData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
    /**
     * Same shape as SmsLoginEvent for WeChat replies; LoginHomeFragment and LoginHomeView both
     * read isBindPhone from it.
     */
    static class WxLoginEvent extends TimedEvent {
        public LoginThirdBean.LoginThirdData data;

        protected WxLoginEvent(LoginThirdBean.LoginThirdData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
    /**
     * QQ counterpart of WxLoginEvent, read the same way by the fragment and the view.
     */
    static class QqLoginEvent extends TimedEvent {
        public LoginThirdBean.LoginThirdData data;

        protected QqLoginEvent(LoginThirdBean.LoginThirdData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
