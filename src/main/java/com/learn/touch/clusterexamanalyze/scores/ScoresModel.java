/*
 * Holds the exam id taken from the opening address and loads its members' scores page by page over
 * HTTP. ScoresLoader sends a GET with the exam id, the page number and a page size of 30, keeps
 * only the latest request, and turns each answer into a ScoresResult event on the model. A failure
 * dispatches a result with null data, which the list view treats as a failed load, and shows the
 * server's error text.
 */
package com.learn.touch.clusterexamanalyze.scores;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BaseModel.TimedEvent;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class ScoresModel extends BaseModel {

    public String examId ;

    /**
     * The state is 0 when the address has no examId query parameter and 12 otherwise; onFailure
     * moves 12 to 13.
     */
    public ScoresModel(Uri uri){
        examId = uri.getQueryParameter("examId");
        setState(TextUtils.isEmpty(examId) ? 0 : 12);
    }

    /**
     * Event carrying one page of scores, stamped with the time it was created.
     */
    static class ScoresResult extends TimedEvent{

        public AnalyzeScoresBean.AnalyzeScoresData data;

        protected ScoresResult(AnalyzeScoresBean.AnalyzeScoresData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    static class ScoresLoader extends BasePresenter<ScoresModel> implements RequestExecutor{

        protected ScoresLoader(Uri uri) {
            super(new ScoresModel(uri));
        }
        protected ScoresLoader(ScoresModel model) {
            super(model);
        }

        private Request request;
        /**
         * Loads one page: page 1 comes from load, and later pages come from the list's refresh
         * callback through the presenter.
         */
        public void loadPage(int curPage){
            // Any earlier request is cancelled the same way release does it, before it is
            // replaced.
            if(request != null){
                LTApp.initInstance().getHttpService().cancel(request, this, true);
            }

            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            params.put("curPage", curPage);
            params.put("pageSize", 30);

            request = HttpRequest.newGet(baseUrl + "/group/exam/memberlist", params, AnalyzeScoresBean.class);
            LTApp.initInstance().getHttpService().execute(request, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Answers for a request that a newer one has replaced are dropped.
            if(request != this.request){
                return;
            }
            AnalyzeScoresBean scoresBean = (AnalyzeScoresBean) response.getData();
            // An empty body dispatches no event and leaves the state unchanged.
            if(scoresBean != null && scoresBean.data != null){
                this.getModel().setState(2);
                this.getModel().dispatchEvent(new ScoresResult(scoresBean.data));
            }
        }

        @Override
        public void onFailure(Request request, Response failure) {
            if(request != this.request){
                return;
            }
            if(getModel().getState() == 12){
                getModel().setState(13);
            }
            getModel().dispatchEvent(new ScoresResult(null));
            AndroidUtils.showToast(failure.getErrmsg());
        }

        @Override
        public void load() {
            loadPage(1);
        }

        /**
         * Cancels the latest request only, in the same way loadPage does before it sends a new
         * one.
         */
        @Override
        public void release() {
            if(request != null){
                LTApp.initInstance().getHttpService().cancel(request, this, true);
            }
        }
    }
}
