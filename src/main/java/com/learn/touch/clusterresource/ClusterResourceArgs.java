/*
 * Holds the page's query parameters (resource id and title) and the loaded file description, and
 * defines the events and the loader that fills them. The loader requests the file detail over
 * HTTP. It then reuses a file already at the local path from ConfigManager or downloads it, and
 * ends with state 2 and a FileEvent carrying the path; failures set state 0 and send a FileEvent
 * with a null path. A separate book request reports its errno and data as a BookEvent. Each call
 * is kept in a field so a new call cancels the previous one, and release cancels all three.
 */
package com.learn.touch.clusterresource;

import android.net.Uri;
import android.text.TextUtils;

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
import com.learn.touch.clusterdetail.resource.ClusterResListBean;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClusterResourceArgs extends BaseModel {

    public String resourceId;
    public String title;

    public ClusterResListBean.ClusterResFile resource;

    /**
     * Reads id and title from the query string; the state is 12 when an id is present and 0 when
     * it is missing or empty.
     */
    public ClusterResourceArgs(Uri uri) {
        this.resourceId = uri.getQueryParameter("id");
        this.title = uri.getQueryParameter("title");
        setState(TextUtils.isEmpty(resourceId) ? 0 : 12);
    }

    /**
     * Carries the local path of the ready file, or null when the detail request or the download
     * failed; it is timestamped when created.
     */
    static class FileEvent extends TimedEvent {

        public String path;

        protected FileEvent(String path) {
            super(System.currentTimeMillis());
            this.path = path;
        }

    }

    /**
     * The code is the response errno; bookData is null when sent from onFailure.
     */
    static class BookEvent extends TimedEvent {

        public long code;
        public ClusterResourceBookBean.ClusterResourceBookData bookData;

        protected BookEvent(long code, ClusterResourceBookBean.ClusterResourceBookData bookData) {
            super(System.currentTimeMillis());
            this.code = code;
            this.bookData = bookData;
        }

    }

    /**
     * Acts as presenter for the args model and receives the HTTP callbacks of the detail and book
     * calls, while downloads report through the separate downloadListener.
     */
    static class ClusterResourceLoader extends BasePresenter<ClusterResourceArgs> implements RequestExecutor {

        /**
         * The latest request of each kind; callbacks are matched against these by identity, so a
         * request replaced by a newer one is not handled.
         */
        private Request detailCall;
        private FileRequest downloadCall;
        private Request bookCall;

        protected ClusterResourceLoader(Uri uri) {
            super(new ClusterResourceArgs(uri));
        }

        protected ClusterResourceLoader(ClusterResourceArgs args) {
            super(args);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == detailCall) {
                ClusterResourceBean bean = (ClusterResourceBean) response.getData();
                // If the bean, its data or its resource is missing, nothing is dispatched and the
                // state stays unchanged.
                if (bean != null && bean.data != null && bean.data.resource != null) {
                    getModel().resource = bean.data.resource;
                    // 已经下载过了
                    final String path = ConfigManager.getInstance().getResourcePath(bean.data.resource.fileId);
                    // The path is derived from fileId, so opening the same file again takes this
                    // branch and skips the network.
                    if (new File(path).exists()) {
                        getModel().setState(2);
                        getModel().dispatchEvent(new FileEvent(path));
                    } else {
                        startDownload(bean.data.resource.fileUrl, path);
                    }
                }
            } else if (request == bookCall) {
                ClusterResourceBookBean bean = (ClusterResourceBookBean) response.getData();
                if (bean != null && bean.data != null) {
                    // Dispatched only when data is present, with the errno passed along for the
                    // fragment to choose its reaction.
                    getModel().dispatchEvent(new BookEvent(response.getErrno(), bean.data));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == detailCall) {
                // State 0 and a null path tell the views that loading ended without a file; the
                // server's message is shown as a toast.
                getModel().setState(0);
                getModel().dispatchEvent(new FileEvent(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (request == bookCall) {
                getModel().dispatchEvent(new BookEvent(response.getErrno(), null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Cancelling first leaves only the newest detail request able to answer.
            if (detailCall != null)
                LTApp.initInstance().getHttpService().cancel(detailCall, this, true);
            String host = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("fileId", getModel().resourceId);
            // GET on the base URL plus the detail path with fileId set to the resource id; the
            // body is parsed as ClusterResourceBean.
            detailCall = HttpRequest.newGet(host + "/group/files/detail", params, ClusterResourceBean.class);
            LTApp.initInstance().getHttpService().execute(detailCall, this);
        }

        @Override
        public void release() {
            // Cancels every outstanding call; the fragment calls this when the loading dialog is
            // cancelled.
            if (detailCall != null)
                LTApp.initInstance().getHttpService().cancel(detailCall, this, true);
            if (downloadCall != null)
                LTApp.initInstance().getFileService().cancel(downloadCall, downloadListener, true);
            if (bookCall != null)
                LTApp.initInstance().getHttpService().cancel(bookCall, this, true);
        }

        /**
         * Follows the same cancel-then-execute pattern as load, with the book endpoint and
         * ClusterResourceBookBean.
         */
        public void loadBook() {
            if (bookCall != null)
                LTApp.initInstance().getHttpService().cancel(bookCall, this, true);
            String host = ApiConfig.getInstance().getBaseUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("fileId", getModel().resourceId);
            bookCall = HttpRequest.newGet(host + "/group/book/file", params, ClusterResourceBookBean.class);
            LTApp.initInstance().getHttpService().execute(bookCall, this);
        }

        private FileListener downloadListener = new FileListener() {
            @Override
            public void onProgress(FileRequest request, int cur, int all) {
                // Integer percentage, for example cur 250 of all 1000 gives 25.
                getModel().dispatchIndex(cur * 100 / all);
            }

            @Override
            public void onSuccess(FileRequest request, FileResult result) {
                // Ignores any download other than the current one.
                if (request == downloadCall) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new FileEvent(request.getLocalPath()));
                }
            }

            @Override
            public void onFailure(FileRequest request, FileResult result) {
                if (request == downloadCall) {
                    getModel().setState(0);
                    getModel().dispatchEvent(new FileEvent(null));
                    AndroidUtils.showToast((CharSequence) result.getErrorMessage());
                }
            }
        };

        /**
         * Cancels any running download before writing the new one to the local path chosen in
         * onSuccess.
         */
        private void startDownload(String url, String local) {
            if (downloadCall != null)
                LTApp.initInstance().getFileService().cancel(downloadCall, downloadListener, true);
            downloadCall = GetRequest.create(url, local);
            LTApp.initInstance().getFileService().execute(downloadCall, downloadListener);
        }

    }

}
