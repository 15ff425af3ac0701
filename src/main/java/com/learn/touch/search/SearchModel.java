/*
 * Holds search state and the task that talks to the group API. SearchTask keeps one search request
 * and one apply request, cancelling the previous one of each kind before sending a new GET. It
 * turns each response into a SearchResultEvent or an ApplyResultEvent, which it dispatches through
 * the model. appliedCount accumulates for as long as the model lives and is read by
 * SearchFragment.finishSearch.
 */
package com.learn.touch.search;

import android.net.Uri;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;
import java.util.Map;

public class SearchModel extends BaseModel {

    /**
     * Carries one page of results, or null when the search request failed.
     */
    static class SearchResultEvent extends TimedEvent{
        public SearchClusterBean.SearchClusterData clusterData;
        protected SearchResultEvent(SearchClusterBean.SearchClusterData clusterData) {
            super(System.currentTimeMillis());
            this.clusterData = clusterData;
        }
    }
    /**
     * resultCode is the response errno; the panel treats 0 as an accepted application and any
     * other value as not applied.
     */
    static class ApplyResultEvent extends TimedEvent{
        public long resultCode;
        protected ApplyResultEvent(long resultCode) {
            super(System.currentTimeMillis());
            this.resultCode = resultCode;
        }
    }
    // Number of completed apply requests; a positive count sets the activity result on exit
    public int appliedCount = 0;
    public SearchModel(Uri uri){
        super();
        setState(2);
    }

    static class SearchTask extends BasePresenter<SearchModel> implements RequestExecutor{
        private Request searchCall;
        private Request applyCall;

        protected SearchTask(Uri uri) {
            super(new SearchModel(uri));
        }

        protected SearchTask(SearchModel model) {
            super(model);
        }

        /**
         * Sends a GET to /group/search/index with curPage and a fixed pageSize of 20; for example,
         * page 3 of keyword "ab" sends keyword=ab, curPage=3 and pageSize=20.
         */
        public void searchPage(int page, String keyword){
            // A newer search replaces the older one, so a response for an outdated keyword or page
            // no longer matches searchCall in onSuccess.
            if (searchCall != null){
                LTApp.initInstance().getHttpService().cancel(searchCall, this,true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<>();
            params.put("keyword", keyword);
            params.put("curPage", page);
            params.put("pageSize", 20);
            searchCall = HttpRequest.newGet(baseUrl + "/group/search/index", params,SearchClusterBean.class);
            LTApp.initInstance().getHttpService().execute(searchCall, this);
        }

        /**
         * Sends groupId and the typed reason. The response is parsed only as BaseNetBean because
         * only its errno and errmsg are used.
         */
        public void applyCluster(final long groupId, final String reason){
            if (applyCall != null){
                LTApp.initInstance().getHttpService().cancel(applyCall,this,true);
            }
            String baseUrl = ApiConfig.getInstance().getBaseUrl();
            Map<String,Object> params = new HashMap<>();
            params.put("groupId", groupId);
            params.put("reason", reason);
            applyCall = HttpRequest.newGet(baseUrl + "/group/apply/index", params,BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(applyCall, this);
        }

        @Override
        public void onSuccess(Request httpCall, Response httpResponse) {
            // Requests are matched by reference, so a response for a request that has since been
            // replaced fits neither branch and is dropped.
            if(httpCall == searchCall){
                SearchClusterBean bean = (SearchClusterBean) httpResponse.getData();
                // A missing bean or missing data sends no event, so the panel's list and footer
                // stay as they were.
                if(bean != null){
                    if(bean.data != null){
                        getModel().dispatchEvent(new SearchResultEvent(bean.data));
                    }
                }
            } else if(httpCall == applyCall){
                getModel().dispatchEvent(new ApplyResultEvent(httpResponse.getErrno()));
                SearchModel model = getModel();
                // The count goes up on every successful HTTP response, whatever its errno; any
                // value above 0 is enough for finishSearch to set RESULT_OK.
                model.appliedCount++;
            }
        }

        @Override
        public void onFailure(Request httpCall, Response httpResponse) {
            if(httpCall == searchCall){
                // The null payload still reaches listeners; the panel ignores null data, so only
                // the toast tells the user about the failure.
                getModel().dispatchEvent(new SearchResultEvent(null));
                AndroidUtils.showToast(httpResponse.getErrmsg());
            } else if(httpCall == applyCall){
                // A failed apply still reports the errno, so the panel dismisses its loading
                // indicator; appliedCount is not incremented on this path.
                getModel().dispatchEvent(new ApplyResultEvent(httpResponse.getErrno()));
                AndroidUtils.showToast(httpResponse.getErrmsg());
            }
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {
            // Called from SearchFragment.onCancel; each request is cancelled only if one has been
            // created.
            if(searchCall != null){
                LTApp.initInstance().getHttpService().cancel(searchCall, this, true);
            }
            if(applyCall != null){
                LTApp.initInstance().getHttpService().cancel(applyCall, this, true);
            }
        }
    }
}
