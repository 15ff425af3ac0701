/*
 * Holds the picker's data, parsed from the launch Uri: the parent id, the already selected media
 * decoded from JSON, and a flat list of the parent resource's media. Each media url in that list
 * is rewritten to a path built by ConfigManager. It also keeps the latest camera file and crop
 * path, each named from the current time. The nested uploader sends a cropped file as a multipart
 * POST and reports the result to this model as a CanvasMediaEvent, which the fragment receives.
 */
package com.learn.touch.canvasmedia;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.LazyStringStream;
import com.learn.lib.util.ConcatInputStream;
import com.learn.lib.util.SignUtil;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CommonParamsProvider;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

public class CanvasMediaState extends BaseModel {

    public String parentId;

    public TopicResource parentResource;

    public QuestionMedia selectedMedia;

    public List<TopicMedia> medias = new ArrayList<>();

    public CanvasMediaState(Uri uri) {
        parentId = uri.getQueryParameter("parentId");
        String selectedJson = uri.getQueryParameter("selectMedias");
        selectedMedia = CommonUtils.fromJson(selectedJson, QuestionMedia.class);
        String parentJson = uri.getQueryParameter("parentResource");
        parentResource = CommonUtils.fromJson(parentJson, TopicResource.class);
        // Non-canvas media are added first, then canvas media, with one id check across both. For
        // example, non-canvas ids a, b and canvas ids b, c give a, b, c, and b keeps its
        // non-canvas path.
        if (parentResource != null) {
            if (parentResource.nonCanvas != null && parentResource.nonCanvas.media != null) {
                for (TopicMedia media : parentResource.nonCanvas.media) {
                    if (!containsMedia(media.id)) {
                        //非可视化题库
                        media.url = ConfigManager.getInstance().getNonCanvasMediaPath(parentId, media.id);
                        medias.add(media);
                    }
                }
            }
            if (parentResource.canvas != null && parentResource.canvas.media != null) {
                for (TopicMedia media : parentResource.canvas.media) {
                    if (!containsMedia(media.id)) {
                        //可视化题库
                        media.url = ConfigManager.getInstance().getCanvasMediaPath(parentId, media.id);
                        medias.add(media);
                    }
                }
            }
        }
        setState(2);
    }

    // Empty ids are reported as present so that such media are skipped.
    private boolean containsMedia(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return true;
        }
        // Empty ids are never added, so every id in the list is non-empty and the equals call is
        // made on a real string.
        for (TopicMedia media : medias) {
            if (media.id.equals(mediaId)) {
                return true;
            }
        }
        return false;
    }

    private File captureFile;

    /**
     * Each call makes a new timestamped name and replaces the stored file; getCaptureFile returns
     * the most recent one, or null before the first call.
     */
    public File newCaptureFile() {
        captureFile = new File(ConfigManager.getInstance().getPicturesDir()
                + System.currentTimeMillis() + ".jpg");
        return captureFile;
    }

    public File getCaptureFile() {
        return captureFile;
    }

    private String cropPath;

    /**
     * Same pattern as the capture file: the fragment calls this before cropping and reads
     * getCropPath once the crop finishes.
     */
    public String newCropPath() {
        cropPath = ConfigManager.getInstance().getImagesDir()
                + System.currentTimeMillis() + ".jpg";
        return cropPath;
    }

    public String getCropPath() {
        return cropPath;
    }

    /**
     * Carries the uploaded media back to the page; a null media means the upload failed.
     */
    static class CanvasMediaEvent extends TimedEvent {
        public TopicMedia media;
        protected CanvasMediaEvent(TopicMedia media) {
            super(System.currentTimeMillis());
            this.media = media;
        }
    }

    static class CanvasMediaUploader extends BasePresenter<CanvasMediaState> implements RequestExecutor {

        protected CanvasMediaUploader(Uri uri) {
            super(new CanvasMediaState(uri));
        }

        protected CanvasMediaUploader(CanvasMediaState model) {
            super(model);
        }

        private Request uploadRequest;

        /**
         * Any earlier request is cancelled before the field is replaced; the callbacks compare
         * against this field, so answers to older requests are ignored.
         */
        private void upload(Map<String, InputStream> fileMap) {
            if (uploadRequest != null) {
                LTApp.initInstance().getHttpService().cancel(uploadRequest, this, true);
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            CommonParamsProvider commonParamsProvider = new CommonParamsProvider();
            params.addAll(commonParamsProvider.getParams());

            // The common parameters are signed before they are written into the body.
            SignUtil.sign(params);

            // The boundary is the fixed prefix plus a random long seeded from the current time;
            // the same string goes into the header and every delimiter.
            String BOUNDARYSTR = "---ANDROID_"
                    + Long.toString(new Random(System.currentTimeMillis())
                    .nextLong());

            List<NameValuePair> headers = new ArrayList<>();
            headers.add(new NameValuePair("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARYSTR));
            headers.add(new NameValuePair("Connection", "keep-alive"));
            headers.add(new NameValuePair("Charset", "UTF-8"));

            // Each parameter becomes its own part: a delimiter line, a Content-Disposition header
            // with the name, an empty line, the value and a CRLF.
            StringBuilder startBuilder = new StringBuilder();
            for (NameValuePair param : params) {
                startBuilder.append("--").append(BOUNDARYSTR).append("\r\n");
                startBuilder
                        .append("Content-Disposition: form-data; name=\""
                                + param.name + "\"");
                startBuilder.append("\r\n").append("\r\n");
                startBuilder.append(param.value);
                startBuilder.append("\r\n");
            }

            // The order of this list is the body order: parameter parts, then a header, the file
            // stream and a CRLF for each file, then the closing delimiter, all read through one
            // ConcatInputStream.
            List<InputStream> streamList = new ArrayList<>();
            streamList.add(new LazyStringStream(startBuilder.toString()));
            Iterator<Entry<String, InputStream>> fileIter = fileMap
                    .entrySet().iterator();
            int count = 0;
            while (fileIter.hasNext()) {
                Entry<String, InputStream> entry = fileIter.next();

                StringBuilder filePartBuilder = new StringBuilder();
                filePartBuilder.append("--").append(BOUNDARYSTR).append("\r\n");
                // Files are named file[0], file[1] and so on in map order, with the map key as the
                // filename; uploadFile always passes at most one.
                filePartBuilder
                        .append("Content-Disposition: form-data; name=\"file["
                                + count + "]\"; filename=\"" + entry.getKey()
                                + "\"");
                filePartBuilder.append("\r\n");
                filePartBuilder.append("Content-Type: application/octet-stream");
                filePartBuilder.append("\r\n").append("\r\n");

                streamList.add(new LazyStringStream(filePartBuilder.toString()));
                streamList.add(entry.getValue());
                streamList.add(new LazyStringStream("\r\n"));
                count++;
            }

            StringBuilder endBuilder = new StringBuilder();
            // The closing delimiter ends with an extra "--", which marks the end of the multipart
            // body.
            endBuilder.append("--").append(BOUNDARYSTR).append("--")
                    .append("\r\n");

            streamList.add(new LazyStringStream(endBuilder.toString()));

            InputStream[] streamArray = streamList
                    .toArray(new InputStream[streamList.size()]);
            ConcatInputStream multiStream = new ConcatInputStream(streamArray);

            String url = ApiConfig.getInstance().getBaseUrl() + "/resource/media/interaction";
            uploadRequest = HttpRequest.newPost(url, headers, multiStream, CanvasMediaUploadBean.class);
            LTApp.initInstance().getHttpService().execute(uploadRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Only the current request's answer is handled; a response without data dispatches
            // nothing.
            if (request == uploadRequest) {
                CanvasMediaUploadBean bean = (CanvasMediaUploadBean)response.getData();
                if (bean != null && bean.data != null) {
                    getModel().dispatchEvent(new CanvasMediaEvent(bean.data.media));
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == uploadRequest) {
                // A null-media event still goes out, so the fragment dismisses its loading
                // indicator before the error message is shown.
                getModel().dispatchEvent(new CanvasMediaEvent(null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {
            // Cancels the pending upload, if any; the fragment calls this when the loading
            // indicator is cancelled.
            if (uploadRequest != null) {
                LTApp.initInstance().getHttpService().cancel(uploadRequest, this, true);
            }
        }

        public void uploadFile(String path) {
            File file = new File(path);
            // Only an existing regular file is uploaded. If opening the stream throws, the map
            // stays empty, and the request still goes out with only the parameter parts.
            if (file.isFile() && file.exists()) {
                Map<String, InputStream> fileMap = new LinkedHashMap<String, InputStream>();

                try {
                    fileMap.put(file.getName(), new FileInputStream(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.upload(fileMap);
            }
        }
    }
}
