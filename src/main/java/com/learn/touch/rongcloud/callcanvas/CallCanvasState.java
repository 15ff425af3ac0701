/*
 * Holds the call-canvas state built from RongCloudManager's pending command: the last history
 * topic, its resource, local media paths keyed by media id, and a numeric state. The nested
 * loader's load either downloads the topic resource or sends the interval start request. endCall
 * sends the ending request, guarded by the ending flag. Download results and end responses become
 * MediaResultEvent and CallStatusEvent, dispatched through the model for the fragment's
 * dispatchEvent, along with state changes.
 */
package com.learn.touch.rongcloud.callcanvas;

import android.net.Uri;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.rongcloud.RongCloudManager;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicResource;
import com.learn.touch.topic.TopicResourceDownloader;

import java.util.HashMap;
import java.util.Map;

public class CallCanvasState extends BaseModel {
    public String topicId;
    public IMInteractionCommand interactionCommand;
    public Topic topic;
    public TopicResource resource;
    public QuestionMedia questionMedia;
    public int callType;

    /**
     * Maps a media id to its local file path; the fragment reads it to resolve media operations.
     */
    public Map<String, String> mediaUrls = new HashMap<>();

    public CallCanvasState(Uri uri) {
        // 0 is the fallback when type is missing; only 1 takes the download branch in load.
        callType = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);

        // Topic, resource and topicId stay null unless the command has at least one history topic.
        interactionCommand = RongCloudManager.getInstance().getPendingCommand();
        if (interactionCommand != null && interactionCommand.historyTopics != null &&
                interactionCommand.historyTopics.length > 0) {
            // The last entry is used, e.g. index 2 when there are three history topics.
            topic = interactionCommand.historyTopics[interactionCommand.historyTopics.length - 1];
            resource = topic.resource;
            topicId = topic.topicId;
        }
        if (resource != null) {
            if (resource.canvas != null && resource.canvas.media != null) {
                for (TopicMedia media : resource.canvas.media) {
                    mediaUrls.put(media.id, ConfigManager.getInstance().getCanvasMediaPath(topicId, media.id));
                }
            }
            // Filled after the canvas paths, so an id that appears in both lists keeps the
            // non-canvas path.
            if (resource.nonCanvas != null && resource.nonCanvas.media != null) {
                for (TopicMedia media : resource.nonCanvas.media) {
                    mediaUrls.put(media.id, ConfigManager.getInstance().getNonCanvasMediaPath(topicId, media.id));
                }
            }
        }
        // No command or no topic gives state 0; otherwise canvas validity picks 2 or 12.
        if (interactionCommand == null || topic == null) {
            setState(0);
        } else {
            if (topic.checkCanvasValid(true)) {
                setState(2);
            } else {
                setState(12);
            }
        }
    }

    /**
     * Timestamped when created; success mirrors the topic download result.
     */
    static class MediaResultEvent extends TimedEvent {
        public boolean success;

        protected MediaResultEvent(boolean success) {
            super(System.currentTimeMillis());
            this.success = success;
        }
    }

    /**
     * Holds the errno of the end response, or -1 when endCall is called while a previous end is
     * still pending.
     */
    static class CallStatusEvent extends TimedEvent {
        public long resultCode;

        protected CallStatusEvent(long resultCode) {
            super(System.currentTimeMillis());
            this.resultCode = resultCode;
        }
    }

    static class CallCanvasLoader extends BasePresenter<CallCanvasState> implements RequestExecutor, TopicResourceDownloader.DownloadResultCallback {
        /**
         * Reports back to onResult of this loader.
         */
        private TopicResourceDownloader topicPoller = new TopicResourceDownloader(this);
        private Request startRequest;
        private Request endRequest;
        private boolean ending = false;

        protected CallCanvasLoader(Uri uri) { super(new CallCanvasState(uri)); }
        protected CallCanvasLoader(CallCanvasState state) { super(state); }

        @Override
        public void load() {
            // With callType 1 there is no start request, and nothing runs when the canvas is
            // already valid. The other branch expects interactionCommand to be set, since it reads
            // its id.
            if (getModel().callType == 1) {
                if (!getModel().topic.checkCanvasValid(true)) {
                    topicPoller.download(getModel().topic, true);
                }
            } else {
                // Any earlier start request is cancelled, and the identity checks in onSuccess and
                // onFailure only match the newest one.
                if (startRequest != null) {
                    LTApp.initInstance().getHttpService().cancel(startRequest, this, true);
                }
                String url = ApiConfig.getInstance().getBaseUrl();
                Map<String, Object> param = new HashMap<>();
                param.put("intervalId", getModel().interactionCommand.id);
                startRequest = HttpRequest.newGet(url + "/topic/interval/index",
                        param, BaseNetBean.class);
                LTApp.initInstance().getHttpService().execute(startRequest, this);
            }
        }

        @Override
        public void release() {
            // Cancels the download and both requests so no callback arrives after release.
            if (topicPoller != null) {
                topicPoller.cancel();
            }
            if (startRequest != null) {
                LTApp.initInstance().getHttpService().cancel(startRequest, this, true);
            }
            if (endRequest != null) {
                LTApp.initInstance().getHttpService().cancel(endRequest, this, true);
            }
        }

        public void endCall() {
            // Once set, ending is cleared only when the end request fails. Until then later calls
            // only dispatch CallStatusEvent(-1) without resending, and the fragment shows nothing
            // for non-zero codes.
            if (ending) {
                getModel().dispatchEvent(new CallStatusEvent(-1));
                return;
            }
            // Cancelled before being replaced; only the new request matches endRequest in the
            // callbacks.
            if (endRequest != null) {
                LTApp.initInstance().getHttpService().cancel(endRequest, this, true);
            }
            ending = true;
            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> param = new HashMap<>();
            param.put("intervalId", getModel().interactionCommand.id);
            endRequest = HttpRequest.newGet(url + "/topic/interval/ending",
                    param, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(endRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // A successful end leaves ending set, so later endCall calls only dispatch -1.
            if (request == startRequest) {
                AndroidUtils.showToastById(R.string.call_start);
            } else if (request == endRequest) {
                getModel().dispatchEvent(new CallStatusEvent(response.getErrno()));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == startRequest) {
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == endRequest) {
                // Clearing ending lets the next endCall send the request again.
                ending = false;
                getModel().dispatchEvent(new CallStatusEvent(response.getErrno()));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void onResult(boolean success, Topic courseTopic) {
            // State 2 follows a successful download and 13 a failed one; the fragment sends the
            // command only on success.
            getModel().setState(success ? 2 : 13);
            getModel().dispatchEvent(new MediaResultEvent(success));
        }
    }
}
