/*
 * Supplies the "mine" page's model and its network presenter. MineRequestHandler keeps one field
 * per call (logout, validation detail, revoke). Each request method cancels the previous request
 * of its kind, then sends a new GET. The success and failure callbacks tell the calls apart by
 * object identity and turn each reply into a timed event sent through the model, which
 * MineFragment and MineView receive. A successful logout also ends the chat, login and cached user
 * sessions before its event goes out.
 */
package com.learn.touch.mine;

import android.net.Uri;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.login.LoginManager;
import com.learn.touch.mine.validate.ValidateDetailBean;
import com.learn.touch.rongcloud.RongCloudManager;

public class MineRequest extends BaseModel {

    public MineRequest(Uri uri) {
        super();
        setState(2);
    }

    /**
     * Sends the page's requests and is also the callback target for them, so the same instance is
     * passed to both execute and cancel.
     */
    static class MineRequestHandler extends BasePresenter<MineRequest> implements RequestExecutor {

        private Request logoutRequest;
        private Request validateRequest;
        private Request revokeRequest;

        protected MineRequestHandler(Uri uri) {
            super(new MineRequest(uri));
        }

        protected MineRequestHandler(MineRequest model) {
            super(model);
        }

        /**
         * No request is made on load. Every request here starts from a user action in the
         * fragment.
         */
        @Override
        public void load() {
        }

        /**
         * Cancels every request still held, the same call
         * the request methods make before replacing one. The fragment calls this when the loading
         * dialog is cancelled.
         */
        @Override
        public void release() {
            if (logoutRequest != null) {
                LTApp.getInstance().getHttpService().cancel(logoutRequest, this, true);
            }
            if (validateRequest != null) {
                LTApp.getInstance().getHttpService().cancel(validateRequest, this, true);
            }
            if (revokeRequest != null) {
                LTApp.getInstance().getHttpService().cancel(revokeRequest, this, true);
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == logoutRequest) {
                long errno = response.getErrno();
                getModel().dispatchEvent(new LogoutEvent(errno));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == validateRequest) {
                getModel().dispatchEvent(new ValidateDetailEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == revokeRequest) {
                long errno = response.getErrno();
                getModel().dispatchEvent(new RevokeEvent(errno));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == logoutRequest) {
                RongCloudManager.getInstance().logout2();
                LoginManager.getInstance().logout();
                UserInfoManager.getInstance().clearUserInfo();
                long errno = response.getErrno();
                getModel().dispatchEvent(new LogoutEvent(errno));
            } else if (request == validateRequest) {
                ValidateDetailBean bean = (ValidateDetailBean) response.getData();
                // A reply without a body or without data dispatches no event.
                if (bean != null && bean.data != null) {
                    getModel().dispatchEvent(new ValidateDetailEvent(bean.data));
                }
            } else if (request == revokeRequest) {
                long errno = response.getErrno();
                getModel().dispatchEvent(new RevokeEvent(errno));
            }
        }

        /**
         * Any earlier logout request is cancelled before the field is
         * overwritten, so only the newest request is matched in onSuccess and onFailure.
         */
        public void requestLogout() {
            if (logoutRequest != null) {
                LTApp.getInstance().getHttpService().cancel(logoutRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/login/logout";
            logoutRequest = HttpRequest.newGet(url, null, BaseNetBean.class);
            LTApp.getInstance().getHttpService().execute(logoutRequest, this);
        }

        /**
         * Same cancel-then-replace pattern as requestLogout. The reply is parsed as
         * ValidateDetailBean.
         */
        public void requestValidateDetail() {
            if (validateRequest != null) {
                LTApp.getInstance().getHttpService().cancel(validateRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/detail";
            validateRequest = HttpRequest.newGet(url, null, ValidateDetailBean.class);
            LTApp.getInstance().getHttpService().execute(validateRequest, this);
        }

        /**
         * Same cancel-then-replace pattern. Only the errno of the BaseNetBean reply is read.
         */
        public void requestRevoke() {
            if (revokeRequest != null) {
                LTApp.getInstance().getHttpService().cancel(revokeRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/revoke";
            revokeRequest = HttpRequest.newGet(url, null, BaseNetBean.class);
            LTApp.getInstance().getHttpService().execute(revokeRequest, this);
        }
    }

    /**
     * Carries the logout response errno, where 0 is the success value both listeners check for.
     */
    static class LogoutEvent extends TimedEvent {
        public long code;

        protected LogoutEvent(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    /**
     * Data is null when the request failed and non-null when a reply body was parsed.
     */
    static class ValidateDetailEvent extends TimedEvent {
        public ValidateDetailBean.ValidateDetailData data;

        protected ValidateDetailEvent(ValidateDetailBean.ValidateDetailData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    /**
     * Carries the revoke response errno. On 0, MineView stores status 4.
     */
    static class RevokeEvent extends TimedEvent {
        public long code;

        protected RevokeEvent(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }
}
