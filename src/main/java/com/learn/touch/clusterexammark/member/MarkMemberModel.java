/*
 * Holds the exam id read from the screen's Uri and fetches the marking member list.
 * MarkMemberRequest sends a GET to /group/mark/markMemberList with examId, curPage and a page size
 * of 30. It keeps one outstanding request and cancels the previous one before each new page or on
 * release. Results return through the model as MarkMemberLoadedEvent: success carries the parsed
 * data, while failure carries null and shows the server's message in a toast.
 */
package com.learn.touch.clusterexammark.member;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class MarkMemberModel extends BaseModel {

    public String examId;

    public MarkMemberModel(Uri dataUri) {
        examId = dataUri.getQueryParameter("examId");
        // State is 0 when examId is missing or empty and 12 otherwise.
        setState(TextUtils.isEmpty(examId) ? 0 : 12);
    }

    static class MarkMemberRequest extends BasePresenter<MarkMemberModel> implements RequestExecutor {

        /**
         * The latest request only; callbacks for any earlier request fail the identity check and
         * are ignored.
         */
        private Request loadTask;

        protected MarkMemberRequest(Uri dataUri) {
            super(new MarkMemberModel(dataUri));
        }

        protected MarkMemberRequest(MarkMemberModel pageName) {
            super(pageName);
        }

        public void loadPage(int page) {
            // Cancels the previous page request so that only one is ever in flight.
            if (loadTask != null) {
                LTApp.initInstance().getHttpService().cancel(loadTask, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("examId", getModel().examId);
            params.put("curPage", page);
            params.put("pageSize", 30);
            loadTask = HttpRequest.newGet(baseUrl + "/group/mark/markMemberList", params, MarkMemberBean.class);
            LTApp.initInstance().getHttpService().execute(loadTask, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == loadTask) {
                MarkMemberBean bean = (MarkMemberBean) response.getData();
                // A reply without data returns with no event and no state change, so the list is
                // left as it was.
                if (bean == null || bean.data == null) {
                    return;
                }
                getModel().setState(2);
                getModel().dispatchEvent(new MarkMemberLoadedEvent(bean.data));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == loadTask) {
                // Only state 12 moves to 13; any other state is kept. The null event is still sent
                // so the list can show the failure.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                getModel().dispatchEvent(new MarkMemberLoadedEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            loadPage(1);
        }

        @Override
        public void release() {
            if (loadTask != null) {
                LTApp.initInstance().getHttpService().cancel(loadTask, this, true);
            }
        }
    }

    /**
     * Stamped with the current time; null data means the request failed.
     */
    static class MarkMemberLoadedEvent extends TimedEvent {

        public MarkMemberBean.MarkMemberData data;

        protected MarkMemberLoadedEvent(MarkMemberBean.MarkMemberData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
