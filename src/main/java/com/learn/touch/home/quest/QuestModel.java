/*
 * Fetches the two quest lists, lately and guess, and hands each result to the view as a
 * timestamped event. QuestController keeps one Request per list, sends GET requests through the
 * app's HTTP service with itself as the callback, and routes each reply by comparing the request
 * object with the one it stored. Successful replies with a list become a LatelyListEvent or
 * GuessListEvent dispatched from the model and are then kept in latelyData or guessData; failures
 * only show the server's error message as a toast.
 */
package com.learn.touch.home.quest;

import android.net.Uri;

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

public class QuestModel extends BaseModel {

    /**
     * Last successful payloads, written right after the matching event is dispatched, so listeners
     * handling the event still see the previous value here.
     */
    public QuestListBean.QuestListData guessData;
    public QuestListBean.QuestListData latelyData;

    public QuestModel(Uri uri) {
        setState(2);
    }

    static class QuestController extends BasePresenter<QuestModel>
            implements RequestExecutor {

        /**
         * The newest request per list; onSuccess and onFailure match replies against these by
         * reference, so each loader replaces its field before executing.
         */
        private Request guessRequest;
        private Request latelyRequest;

        protected QuestController(Uri uri) {
            super(new QuestModel(uri));
        }

        protected QuestController(QuestModel model) {
            super(model);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == guessRequest) {
                QuestListBean res = (QuestListBean) response.getData();
                // A reply with no data or a null list is dropped without an event; an empty array
                // still goes through.
                if (res != null && res.data != null && res.data.list != null) {
                    getModel().dispatchEvent(new GuessListEvent(res.data));
                    getModel().guessData = res.data;
                }
            } else if (request == latelyRequest) {
                QuestListBean res = (QuestListBean) response.getData();
                if (res != null && res.data != null && res.data.list != null) {
                    getModel().dispatchEvent(new LatelyListEvent(res.data));
                    getModel().latelyData = res.data;
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == guessRequest) {
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == latelyRequest) {
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Both lists are requested at once; their replies may arrive in either order.
            loadLately();
            loadGuess();
        }

        @Override
        public void release() {
            if (latelyRequest != null) {
                LTApp.initInstance().getHttpService().cancel(latelyRequest, this, true);
            }
            if (guessRequest != null) {
                LTApp.initInstance().getHttpService().cancel(guessRequest, this, true);
            }
        }

        public void loadLately() {
            if (latelyRequest != null) {
                LTApp.initInstance().getHttpService().cancel(latelyRequest, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            // Always asks for the first page of 10 topics; later pages are reached through the
            // more link, which opens the full list screen.
            params.put("curPage", 1);
            params.put("pageSize", 10);
            latelyRequest = HttpRequest.newGet(baseUrl + "/topic/myquestion/index",
                    params, QuestListBean.class);
            LTApp.initInstance().getHttpService().execute(latelyRequest, this);
        }

        public void loadGuess() {
            if (guessRequest != null) {
                LTApp.initInstance().getHttpService().cancel(guessRequest, this, true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("curPage", 1);
            params.put("pageSize", 10);
            guessRequest = HttpRequest.newGet(baseUrl + "/topic/questionList/index",
                    params, QuestListBean.class);
            LTApp.initInstance().getHttpService().execute(guessRequest, this);
        }
    }

    static class LatelyListEvent extends BaseModel.TimedEvent {

        public QuestListBean.QuestListData data;

        protected LatelyListEvent(QuestListBean.QuestListData data) {
            // The event is stamped with the wall-clock time at creation.
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    static class GuessListEvent extends BaseModel.TimedEvent {

        public QuestListBean.QuestListData data;

        protected GuessListEvent(QuestListBean.QuestListData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }
}
