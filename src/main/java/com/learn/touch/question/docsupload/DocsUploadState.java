/*
 * Holds the upload screen's model (a state code and the last upload address) and the presenter
 * that runs three network steps: an address GET, a completion GET keyed by the address token, and
 * a file download of the returned media. The presenter keeps each step's latest request in a
 * field; starting a step again cancels the previous one, and responses are matched to a step by
 * reference. Results go back as timestamped events through the model's dispatchEvent, with a null
 * payload on failure, and errors also show a toast.
 */
package com.learn.touch.question.docsupload;

import android.net.Uri;

import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.data.file.download.GetRequest;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.TopicMedia;

import java.util.HashMap;
import java.util.Map;

public class DocsUploadState extends BaseModel {

    /**
     * Set only by a successful address response; requestUploadComplete reads its token.
     */
    public UploadAddrBean.UploadAddrData addrData;

    public DocsUploadState(Uri uri) {
        // The model starts at state 12; address results later move it to 2 or 13.
        setState(12);
    }

    static class DocsUploadPresenter extends BasePresenter<DocsUploadState> implements RequestExecutor {

        private Request addrRequest;
        private Request completeRequest;
        private FileRequest downloadRequest;

        /**
         * Media being downloaded; it is handed back in UploadMediaEvent once the file service
         * reports and is cleared after either outcome.
         */
        private TopicMedia pendingMedia;

        private FileListener downloadListener = new FileListener() {

            @Override
            public void onProgress(FileRequest request, int current, int total) {

            }

            @Override
            public void onSuccess(FileRequest request, FileResult response) {
                // Dispatches before clearing, so the event still carries the media.
                getModel().dispatchEvent(new UploadMediaEvent(pendingMedia));
                pendingMedia = null;
            }

            @Override
            public void onFailure(FileRequest request, FileResult response) {
                getModel().dispatchEvent(new UploadMediaEvent(null));
                AndroidUtils.showToast(response.getErrorMessage());
                pendingMedia = null;
            }

        };

        protected DocsUploadPresenter(Uri uri) {
            super(new DocsUploadState(uri));
        }

        protected DocsUploadPresenter(DocsUploadState model) {
            super(model);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Responses are matched to the stored request by reference; a response for neither
            // stored request is ignored.
            if (request == addrRequest) {
                UploadAddrBean bean = (UploadAddrBean) response.getData();
                if (bean != null && bean.data != null) {
                    // The state and event are set before addrData is stored, so a listener reading
                    // the model during dispatch sees the previous address.
                    getModel().setState(2);
                    getModel().dispatchEvent(new UploadAddrEvent(bean.data));
                    getModel().addrData = bean.data;
                }
            } else if (request == completeRequest) {
                UploadCompleteBean bean = (UploadCompleteBean) response.getData();
                // A body without data or media is treated like a failure: a null event plus the
                // server's error message.
                if (bean != null && bean.data != null && bean.data.media != null) {
                    getModel().dispatchEvent(new UploadCompleteEvent(bean.data));
                } else {
                    getModel().dispatchEvent(new UploadCompleteEvent(null));
                    AndroidUtils.showToast(response.getErrmsg());
                }
            }
        }

        public void downloadMedia(TopicMedia media) {
            // Cancels an earlier download first, so only the latest media is ever pending.
            if (downloadRequest != null) {
                LTApp.initInstance().getFileService().cancel(downloadRequest, downloadListener, true);
            }
            pendingMedia = media;
            // Saves to the same resource path that showDownloadDialog checks, so a later confirm
            // for this media finds the file locally.
            downloadRequest = GetRequest.create(media.url, ConfigManager.getInstance().getResourcePath(media.id));
            LTApp.initInstance().getFileService().execute(downloadRequest, downloadListener);
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == addrRequest) {
                // Only moves state 12 to 13; a state of 2 from an earlier successful load is kept.
                if (getModel().getState() == 12) {
                    getModel().setState(13);
                }
                getModel().dispatchEvent(new UploadAddrEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == completeRequest) {
                getModel().dispatchEvent(new UploadCompleteEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            if (addrRequest != null) {
                LTApp.initInstance().getHttpService().cancel(addrRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> param = new HashMap<>();
            // The address request always sends type 1.
            param.put("type", 1);
            addrRequest = HttpRequest.newGet(url + "/resource/upload/addr", param, UploadAddrBean.class);
            LTApp.initInstance().getHttpService().execute(addrRequest, this);
        }

        @Override
        public void release() {
            if (addrRequest != null) {
                LTApp.initInstance().getHttpService().cancel(addrRequest, this, true);
            }
            if (completeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(completeRequest, this, true);
            }
            if (downloadRequest != null) {
                LTApp.initInstance().getFileService().cancel(downloadRequest, downloadListener, true);
            }
        }

        public void requestUploadComplete() {
            if (completeRequest != null) {
                LTApp.initInstance().getHttpService().cancel(completeRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> param = new HashMap<>();
            // addrData must already be set by a successful address response; before that,
            // getModel().addrData is null here.
            param.put("hashId", getModel().addrData.uploadtoken);
            completeRequest = HttpRequest.newGet(url + "/resource/upload/complete", param, UploadCompleteBean.class);
            LTApp.initInstance().getHttpService().execute(completeRequest, this);
        }

    }

    /**
     * Carries the address data, or null when the address request failed.
     */
    static class UploadAddrEvent extends TimedEvent {

        public UploadAddrBean.UploadAddrData addrData;

        protected UploadAddrEvent(UploadAddrBean.UploadAddrData data) {
            super(System.currentTimeMillis());
            addrData = data;
        }

    }

    /**
     * Carries the completion data, or null on failure or when the server returned no media.
     */
    static class UploadCompleteEvent extends TimedEvent {

        public UploadCompleteBean.UploadCompleteData completeData;

        protected UploadCompleteEvent(UploadCompleteBean.UploadCompleteData data) {
            super(System.currentTimeMillis());
            completeData = data;
        }

    }

    /**
     * Carries the downloaded media, or null when the download failed.
     */
    static class UploadMediaEvent extends TimedEvent {

        public TopicMedia media;

        protected UploadMediaEvent(TopicMedia media) {
            super(System.currentTimeMillis());
            this.media = media;
        }

    }

}
