/*
 * Model and network layer for the approval screen. ApprovalPresenterImpl sends GET requests for
 * list pages and for approval actions through the app's HTTP service, cancelling the previous
 * request of the same kind before each new one. Responses are matched to the stored request
 * objects by identity and turned into ApprovalLoaded or ApprovalResult events, which are
 * dispatched on the model and reach the view. The model starts in state 12, moves to 2 after a
 * successful list load, and moves to 13 only if a list load fails while it is still in 12.
 */
package com.learn.touch.clusterapproval;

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

import java.util.HashMap;
import java.util.Map;

public class ClusterApprovalRequest extends BaseModel {
    public ClusterApprovalRequest(Uri uri) {
        // The starting state 12 is what onFailure checks before moving to 13.
        setState(12);
    }

    static class ApprovalPresenterImpl extends BasePresenter<ClusterApprovalRequest> implements RequestExecutor {
        private Request listRequest;
        private Request approvalRequest;

        protected ApprovalPresenterImpl(Uri uri) {
            super(new ClusterApprovalRequest(uri));
        }

        protected ApprovalPresenterImpl(ClusterApprovalRequest pageName) {
            super(pageName);
        }

        public void loadList(int curPage) {
            // Cancelling the older request keeps a stale page from arriving after the newer one.
            if (listRequest != null) {
                LTApp.initInstance().getHttpService().cancel(listRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("curPage", curPage);
            // Every page asks for a fixed size of 20 rows.
            params.put("pageSize", 20);
            listRequest = HttpRequest.newGet(url + "/group/apply/list", params, ClusterApprovalBean.class);

            LTApp.initInstance().getHttpService().execute(listRequest, this);
        }

        public void approve(int groupId, String memberId, int type) {
            if (approvalRequest != null) {
                LTApp.initInstance().getHttpService().cancel(approvalRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("groupId", groupId);
            params.put("memberId", memberId);
            params.put("type", type);
            approvalRequest = HttpRequest.newGet(url + "/group/apply/approval", params, BaseNetBean.class);

            LTApp.initInstance().getHttpService().execute(approvalRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Matching is by object identity, so a response for a request that has since been
            // replaced matches neither field and is ignored.
            if (request == listRequest) {
                ClusterApprovalBean data = (ClusterApprovalBean) response.getData();
                // When the body or its data is null, no event is dispatched.
                if (data != null && data.data != null) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ApprovalLoaded(data.data));
                }
            } else if (request == approvalRequest) {
                // Reads back the same type, 1 or 0, that approve put into the request parameters.
                int type = (int) request.getParams().get("type");
                // The response errno is passed in the groupId slot, and the view updates the row
                // only when it is 0.
                getModel().dispatchEvent(new ApprovalResult(response.getErrno(), type));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == listRequest) {
                // A failure after a successful load leaves the state at 2.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // Null data tells the view that the load failed.
                getModel().dispatchEvent(new ApprovalLoaded(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (request == approvalRequest) {
                // On failure the type is 0 and the errno is carried through, so the view's errno
                // check decides whether any row changes.
                getModel().dispatchEvent(new ApprovalResult(response.getErrno(), 0));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            }
        }

        @Override
        public void load() {
            loadList(1);
        }

        @Override
        public void release() {
            if (listRequest != null) {
                LTApp.initInstance().getHttpService().cancel(listRequest, this, true);
            }

            if (approvalRequest != null) {
                LTApp.initInstance().getHttpService().cancel(approvalRequest, this, true);
            }
        }
    }

    /**
     * Result of an approve call; groupId holds the response errno and type holds the requested
     * action.
     */
    static class ApprovalResult extends TimedEvent {
        public long groupId;
        public int type;

        protected ApprovalResult(long groupId, int type) {
            super(System.currentTimeMillis());
            this.groupId = groupId;
            this.type = type;
        }
    }

    /**
     * Result of a list load; null data marks a failed request.
     */
    static class ApprovalLoaded extends TimedEvent {
        public ClusterApprovalBean.ClusterApprovalData data;

        protected ApprovalLoaded(ClusterApprovalBean.ClusterApprovalData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
