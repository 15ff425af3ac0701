/*
 * Holds the detail screen's state and runs its network calls. TopicDetailState stores the loaded
 * topic, the cached look-back list, the current quick interaction, the topic id read from the
 * opening Uri, and a numeric state. DetailRequester keeps one Request field per kind of request
 * and cancels the previous request of a kind before sending a new one. It tells responses apart by
 * reference equality in onSuccess and onFailure. Results reach the fragment as timestamped
 * TimedEvent subclasses dispatched on the model.
 */
package com.learn.touch.topicdetail;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicResourceDownloader;

import java.util.HashMap;
import java.util.Map;

public class TopicDetailState extends BaseModel {

    /**
     * Set by a successful detail load and read by loadLookBack, toggleCollection and showMoreMenu.
     * Its isCollection is flipped by the fragment after a collect.
     */
    public Topic topic;
    /**
     * The look-back list; once it is set, loadLookBack skips its request and reuses the list.
     */
    public Topic[] topicList;
    /**
     * Non-null from a successful quick request until any cancel response, success or failure.
     * cancelInteract does nothing while it is null.
     */
    public QuickInteractBean.QuickInteract quickInteract;
    public String topicId;

    public TopicDetailState(Uri uri) {
        // For example, a Uri ending in ?id=abc sets topicId to abc, while a missing or empty id
        // gives state 0.
        topicId = uri.getQueryParameter("id");
        // without a topic id there is nothing to load
        if (TextUtils.isEmpty(topicId)) {
            setState(0);
        } else {
            // Only a present id gets state 12. onFailure relies on this when it moves 12 to 13
            // after a failed detail load.
            setState(12);
        }
    }

    /**
     * Each Request field holds the latest request of its kind, so the next call can cancel it and
     * the callbacks can match it with ==.
     */
    static class DetailRequester extends BasePresenter<TopicDetailState> implements RequestExecutor ,TopicResourceDownloader.DownloadResultCallback{

        private Request detailRequest;
        private Request collectRequest;
        private TopicResourceDownloader topicHelper;
        private Request rewardRequest;
        private Request enjoyRequest;
        private Request lookBackRequest;
        private Request quickRequest;
        private Request cancelRequest;


        protected DetailRequester(Uri uri) {
            super(new TopicDetailState(uri));
            // The downloader reports back through onResult on this requester.
            topicHelper = new TopicResourceDownloader(this);
        }

        protected DetailRequester(TopicDetailState pageName) {
            super(pageName);
            topicHelper = new TopicResourceDownloader(this);
        }

        @Override
        public void load() {
            loadPage(1);
        }

        public void loadPage(int curPage) {
            Map<String, Object> params;
            // Cancels the earlier page request. Even if that request still answered, it would no
            // longer equal detailRequest and the callbacks would ignore it.
            if (detailRequest != null) {
                LTApp.initInstance().getHttpService().cancel(detailRequest, this, true);
            }


            String url = ApiConfig.getInstance().getBaseUrl();
            params = new HashMap<>();
            params.put("topicId", getModel().topicId);
            params.put("curPage", curPage);
            // Pages hold 20 topics, and TopicListPresenter compares page.curPage with
            // page.totalPage to stop paging.
            params.put("pageSize", 20);
            url += "/topic/detail/index";

            detailRequest = HttpRequest.newGet(url, params, TopicDetailBean.class);
            LTApp.initInstance().getHttpService().execute(detailRequest, this);
        }

        public void loadLookBack() {
            // A cached list skips the network. When the topic's canvas is valid the quick request
            // goes out at once; otherwise the resources are downloaded first and onResult sends
            // it.
            if (getModel().topicList != null) {
                if (getModel().topic.checkCanvasValid(true)) {
                    loadQuickInteract();
                } else {
                    topicHelper.download(getModel().topic, true);
                }
                return;
            }
            if (lookBackRequest != null) {
                LTApp.initInstance().getHttpService().cancel(lookBackRequest, this, true);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("topicId", getModel().topicId);

            lookBackRequest = HttpRequest.newGet("/topic/lookBack/index", params, TopicLookBackBean.class);
            LTApp.initInstance().getHttpService().execute(lookBackRequest, this);
        }

        private void loadQuickInteract() {

            if (quickRequest != null) {
                LTApp.initInstance().getHttpService().cancel(quickRequest, this, true);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("topicId", getModel().topicId);

            quickRequest = HttpRequest.newGet("/topic/quick/index", params, QuickInteractBean.class);
            LTApp.initInstance().getHttpService().execute(quickRequest, this);
        }

        public void cancelInteract() {
            // Before a quick interaction exists there is nothing to cancel, so calls from onCancel
            // or from a failed call start return here.
            if (getModel().quickInteract == null) {
                return;
            }
            if (cancelRequest != null) {
                LTApp.initInstance().getHttpService().cancel(cancelRequest, this, true);
            }

            Map<String, Object> params = new HashMap<>();
            // The interaction's hashId is sent as quickId.
            params.put("quickId", getModel().quickInteract.hashId);

            cancelRequest = HttpRequest.newGet("/topic/quick/cancle", params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(cancelRequest, this);
        }


        public void toggleCollection() {
            if (collectRequest != null) {
                LTApp.initInstance().getHttpService().cancel(collectRequest, this, true);
            }

            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            // The endpoint follows the current flag: a collected topic (isCollection above 0) is
            // uncollected, and anything else is collected. The flag itself changes only in the
            // fragment, on a CollectResult with code 0.
            if (getModel().topic.isCollection > 0) {
                builder.append("/topic/collection/cancle");
            } else {
                builder.append("/topic/common/collection");
            }
            Map<String, Object> params = new HashMap<>();
            params.put("topicId", getModel().topicId);

            collectRequest = HttpRequest.newGet(builder.toString(), params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(collectRequest, this);
        }


        @Override
        public void release() {
            // cancelRequest is not cancelled here, so the cancel that onCancel sends just before
            // calling release still completes.
            if (detailRequest != null) {
                LTApp.initInstance().getHttpService().cancel(detailRequest, this, true);
            }
            if (collectRequest != null) {
                LTApp.initInstance().getHttpService().cancel(collectRequest, this, true);
            }
            if (topicHelper != null) {
                topicHelper.cancel();
            }
            if (lookBackRequest != null) {
                LTApp.initInstance().getHttpService().cancel(lookBackRequest, this, true);
            }
            if (quickRequest != null) {
                LTApp.initInstance().getHttpService().cancel(quickRequest, this, true);
            }
            if (enjoyRequest != null) {
                LTApp.initInstance().getHttpService().cancel(enjoyRequest, this, true);
            }
            if (rewardRequest != null) {
                LTApp.initInstance().getHttpService().cancel(rewardRequest, this, true);
            }
        }

        @Override
        public void onResult(boolean success, Topic topic) {
            // Only a download for this page's topic continues the chain to the quick request.
            if (topic.topicId.equals(getModel().topicId)) {
                loadQuickInteract();
            }
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == detailRequest) {
                TopicDetailBean detailBean = (TopicDetailBean) response.getData();
                // A response without a body or data posts no event.
                if (detailBean != null && detailBean.data != null) {
                    if (detailBean.data.topic != null) {
                        // State 2 and the topic are set only when the page contains a topic. The
                        // event is posted either way, and the fragment leaves its toolbar
                        // unchanged without a topic.
                        getModel().setState(2);
                        getModel().topic = detailBean.data.topic;
                    }
                    getModel().dispatchEvent(new DetailLoaded(detailBean.data));
                }
            } else if (request == lookBackRequest) {
                TopicLookBackBean lookBackBean = (TopicLookBackBean) response.getData();
                if (lookBackBean != null && lookBackBean.data != null && lookBackBean.data.list != null) {
                    // Caching the list here lets later loadLookBack calls skip this request.
                    getModel().topicList = lookBackBean.data.list;
                    if (getModel().topic.checkCanvasValid(true)) {
                        loadQuickInteract();
                    } else {
                        topicHelper.download(getModel().topic, true);
                    }
                }
            } else if (request == quickRequest) {
                QuickInteractBean quickBean = (QuickInteractBean) response.getData();
                if (quickBean != null && quickBean.data != null && quickBean.data.quickInfo != null) {
                    getModel().quickInteract = quickBean.data.quickInfo;
                    // The event is posted only with a non-null quickInfo, so a null
                    // QuickInteractResult comes only from onFailure.
                    getModel().dispatchEvent(new QuickInteractResult(quickBean.data.quickInfo));
                }
            } else if (request == cancelRequest) {
                // Clearing the interaction makes cancelInteract return early until a new quick
                // request succeeds.
                getModel().quickInteract = null;
            } else if (request == collectRequest) {
                // The collect outcome is carried by the errno, and the fragment treats 0 as
                // success.
                getModel().dispatchEvent(new CollectResult(response.getErrno()));
            } else if (request == enjoyRequest) {
                TopicEnjoyBean enjoyResult = (TopicEnjoyBean) response.getData();
                if (enjoyResult != null && enjoyResult.data != null) {
                    getModel().dispatchEvent(new EnjoyResult(response.getErrno(), enjoyResult.data.enjoyNum));
                }
            } else if (request == rewardRequest) {
                getModel().dispatchEvent(new RewardResult(response.getErrno()));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == detailRequest) {
                // Only a load that started with a present id moves from 12 to 13. After a success
                // the state is 2, and a later failure leaves it there.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                // A null detail tells TopicListPresenter to show a failed load.
                getModel().dispatchEvent(new DetailLoaded(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == lookBackRequest || request == quickRequest) {
                // A failure in either step of the interaction posts a null result, which makes the
                // fragment close its loading dialog.
                getModel().dispatchEvent(new QuickInteractResult(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == cancelRequest) {
                // The interaction is forgotten even when the cancel fails, so a later
                // cancelInteract will not send it again.
                getModel().quickInteract = null;
                AndroidUtils.showToast("cancel interact fail!!!");
            } else if (request == collectRequest) {
                getModel().dispatchEvent(new CollectResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == enjoyRequest) {
                getModel().dispatchEvent(new EnjoyResult(response.getErrno(), 0));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == rewardRequest) {
                getModel().dispatchEvent(new RewardResult(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }
    }


    /**
     * Carries one detail page, or null after a failed detail request.
     */
    static class DetailLoaded extends TimedEvent {

        public TopicDetailBean.TopicDetailData detailData;

        protected DetailLoaded(TopicDetailBean.TopicDetailData detailData) {
            super(System.currentTimeMillis());
            this.detailData = detailData;
        }
    }

    /**
     * Holds the errno of the collect response; the fragment reads 0 as success.
     */
    static class CollectResult extends TimedEvent {

        public long code;

        protected CollectResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }

    static class EnjoyResult extends TimedEvent {

        public long code;
        public int enjoyNum;

        protected EnjoyResult(long code, int enjoyNum) {
            super(System.currentTimeMillis());
            this.code = code;
            this.enjoyNum = enjoyNum;
        }
    }

    static class RewardResult extends TimedEvent {

        public long code;

        protected RewardResult(long code) {
            super(System.currentTimeMillis());
            this.code = code;
        }
    }


    /**
     * quickInfo is null only when the look-back or quick request failed.
     */
    static class QuickInteractResult extends TimedEvent {

        public QuickInteractBean.QuickInteract quickInfo;

        protected QuickInteractResult(QuickInteractBean.QuickInteract quick) {
            super(System.currentTimeMillis());
            this.quickInfo = quick;
        }
    }
}
