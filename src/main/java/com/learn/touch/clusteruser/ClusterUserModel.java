/*
 * Holds the member page state: the member, group id, page manager level and the member's starting
 * manager level. ClusterUserController sends remove, grant and revoke as GET requests carrying
 * groupId and memberId. Each reply returns through the model's dispatchEvent as a RemoveResult,
 * GrantResult or RevokeResult whose code is the response errno, and listeners treat code 0 as
 * success. Each action cancels its own earlier request before sending, and release cancels all
 * three.
 */
package com.learn.touch.clusteruser;

import android.net.Uri;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.cluster.model.ClusterMember;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ClusterUserModel extends BaseModel {

    /**
     * Set by ClusterUserFragment.onCreate from the intent; the controller reads memberId from it
     * and updates its manager level after grant or revoke.
     */
    public ClusterMember member;
    public long groupId;
    /**
     * Manager level parsed from the page URI; ClusterUserPanel.bindMember compares it with
     * member.manager to choose which actions to show.
     */
    public int manager;
    /**
     * Snapshot of member.manager taken on create; back press compares it with the current value to
     * report a change.
     */
    public int originalManager;

    public ClusterUserModel(Uri uri) {
        String mgr = uri.getQueryParameter("manager");
        manager = CommonUtils.parseInt(mgr, 0);
        groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0);
        setState(2);
    }

    /**
     * Each action keeps its own Request field so onSuccess and onFailure can tell the replies apart
     * by reference.
     */
    static class ClusterUserController extends BasePresenter<ClusterUserModel> implements RequestExecutor {

        private Request removeRequest;
        private Request grantRequest;
        private Request revokeRequest;

        protected ClusterUserController(Uri dataUri) {
            super(new ClusterUserModel(dataUri));
        }

        protected ClusterUserController(ClusterUserModel model) {
            super(model);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Replies are matched by object identity against the stored fields. A reply for a
            // request that a newer call has replaced matches none of them and is dropped.
            if (request == removeRequest) {
                getModel().dispatchEvent(new RemoveResult(response.getErrno()));
            } else if (request == grantRequest) {
                getModel().dispatchEvent(new GrantResult(response.getErrno()));
                // The event is dispatched before member.manager changes, so listeners still see
                // the old level while handling it. The new level of 2 is what showManagerDialog
                // and back press read afterwards.
                getModel().member.manager = 2;
            } else if (request == revokeRequest) {
                getModel().dispatchEvent(new RevokeResult(response.getErrno()));
                getModel().member.manager = 0;
            }
        }

        /**
         * The same result events are dispatched here as in onSuccess, so listeners hide the
         * loading indicator on failure too. member.manager is left unchanged.
         */
        @Override
        public void onFailure(Request request, Response response) {
            if (request == removeRequest) {
                getModel().dispatchEvent(new RemoveResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == grantRequest) {
                getModel().dispatchEvent(new GrantResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == revokeRequest) {
                getModel().dispatchEvent(new RevokeResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {
            // Fields are not cleared after a reply, so every request created during the page's
            // life is passed to cancel here.
            if (removeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(removeRequest, this, true);
            }
            if (grantRequest != null) {
                LTApp.initInstance().getHttpService().cancel(grantRequest, this, true);
            }
            if (revokeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(revokeRequest, this, true);
            }
        }

        public void removeMember() {
            // Cancelling the earlier remove first means only the newest request's reply can match
            // removeRequest in the callbacks.
            if (removeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(removeRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/member/remove";
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().groupId);
            map.put("memberId", getModel().member.memberId);
            // Parameters go into the GET query and the reply is parsed as a BaseNetBean; this
            // controller is registered as the callback receiver.
            removeRequest = HttpRequest.newGet(url, map, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(removeRequest, this);
        }

        public void grantManager() {
            if (grantRequest != null) {
                LTApp.initInstance().getHttpService().cancel(grantRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/member/grant";
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().groupId);
            map.put("memberId", getModel().member.memberId);
            grantRequest = HttpRequest.newGet(url, map, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(grantRequest, this);
        }

        public void revokeManager() {
            if (revokeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(revokeRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/group/member/revoke";
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().groupId);
            map.put("memberId", getModel().member.memberId);
            revokeRequest = HttpRequest.newGet(url, map, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(revokeRequest, this);
        }
    }

    static class RemoveResult extends TimedEvent {

        public long code;

        protected RemoveResult(long timestamp) {
            // The constructor argument is the response errno and is stored as code, while the
            // event time is taken from the clock. For example, errno 0 gives code 0, which the
            // fragment treats as a successful removal.
            super(System.currentTimeMillis());
            this.code = timestamp;
        }
    }

    static class GrantResult extends TimedEvent {

        public long code;

        protected GrantResult(long timestamp) {
            super(System.currentTimeMillis());
            this.code = timestamp;
        }
    }

    static class RevokeResult extends TimedEvent {

        public long code;

        protected RevokeResult(long timestamp) {
            super(System.currentTimeMillis());
            this.code = timestamp;
        }
    }
}
