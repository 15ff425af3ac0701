/*
 * Holds the state of a submit screen, read from its launching Uri, and a presenter that sends it
 * to the server. The constructor reads the query parameters and creates a scratch canvas directory
 * named by a random UUID. submitWithComment either submits at once when that directory is empty,
 * or uploads its files through ResourceUploader; the onUploaded callback then merges the uploaded
 * media with the model's lists and calls submitQuestion. Server replies and canvas checks come
 * back as SubmitResultEvent and ValidityEvent, dispatched on the model. netRequest tracks the
 * single in-flight submit, so an older one is cancelled and its callbacks are ignored.
 */
package com.learn.touch.question;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.CitySelectionStore;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.Course;
import com.learn.touch.topic.CourseUtil;
import com.learn.touch.topic.ResourceUploader;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.topic.TopicNonCanvas;
import com.learn.touch.topic.TopicResource;
import com.learn.touch.topic.TopicResourceDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class QuestionParams extends BaseModel {

    // 画布版本号
    public static final String CANVAS_VERSION = "2018001";

    /**
     * Result of a submit attempt: the server errno, or -4 when the upload gave nothing usable,
     * plus the returned topic when there is one; stamped with the time it was created.
     */
    static class SubmitResultEvent extends TimedEvent {

        public long errno;
        public Topic topic;

        protected SubmitResultEvent(long errno, Topic topic) {
            super(System.currentTimeMillis());
            this.errno = errno;
            this.topic = topic;
        }

    }

    /**
     * Carries the downloader's verdict on the topic's canvas; dispatched only from onResult, never
     * from the synchronous isCanvasValid return.
     */
    static class ValidityEvent extends TimedEvent {

        public boolean valid;

        protected ValidityEvent(boolean valid) {
            super(System.currentTimeMillis());
            this.valid = valid;
        }

    }

    /**
     * Selects the endpoint in submitQuestion: 2, 3, 4 and 5 have their own paths, and any other
     * value, including the default 0 from a missing query parameter, goes to the question
     * endpoint.
     */
    public int type;
    /**
     * finalWidth and finalHeight, like isNewCanvas below, are copied onto an uploaded canvas in
     * onUploaded.
     */
    public int finalWidth;
    public int finalHeight;
    /**
     * interact and score are sent only to the default question endpoint, with defaults of 1 and 0.
     */
    public int interact = 1;
    public int score = 0;
    public int isNewCanvas = 0;
    /**
     * Sent only to the question endpoint; falls back to 0 when the query parameter is missing or
     * unparsable.
     */
    public long groupId;
    public String image;

    /**
     * Used by the exam endpoints (types 3 to 5), with memberId sent only for type 5; each is null
     * when absent from the Uri.
     */
    public String examId;
    public String questionNo;
    public String memberId;


    /**
     * topic must be set for type 2, whose rootTopicId and topicId are read without a null check; a
     * null topic makes isCanvasValid return true. course is optional, and when present its
     * parentId and id are sent as gradeId and courseId.
     */
    public Topic topic;
    public Course course;
    private File imageFile;
    private String filePath;
    /**
     * Names this instance's scratch directory; submitWithComment lists canvas files there and
     * looks for a voice file under it.
     */
    public String tempDir;

    public String comment;
    /**
     * medias holds canvas media, whose entries onUploaded updates in place before the same array
     * becomes canvas.media. mediaList is the ordered non-canvas media, stored only when canvas
     * files are uploaded.
     */
    public TopicMedia[] medias;
    public List<TopicMedia> mediaList;

    /**
     * Each instance creates its own scratch directory here, so the canvas files of one screen stay
     * apart from another's.
     */
    public QuestionParams(Uri uri) {
        type = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);
        groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
        image = uri.getQueryParameter("image");
        examId = uri.getQueryParameter("examId");
        questionNo = uri.getQueryParameter("questionNo");
        memberId = uri.getQueryParameter("memberId");
        tempDir = CommonUtils.randomUuid();
        FileUtils.createDir(ConfigManager.getInstance().getCanvasPath(tempDir));
        setState(2);
    }

    /**
     * Builds a pictures-dir path from the current millisecond and keeps it, so getImageFile
     * returns the same file later; two calls in the same millisecond give the same name.
     */
    public File createImageFile() {
        imageFile = new File(ConfigManager.getInstance().getPicturesDir() + System.currentTimeMillis() + ".jpg");
        return imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Same scheme under the images dir without an extension; the last result is kept for
     * getFilePath.
     */
    public String createFilePath() {
        filePath = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Acts for the model as HTTP executor, upload callback and download-result callback, so all
     * three flows end in events dispatched on the model.
     */
    static class QuestionPresenterImpl extends BasePresenter<QuestionParams> implements RequestExecutor, TopicResourceDownloader.DownloadResultCallback, ResourceUploader.UploadCallback {

        private ResourceUploader canvasUploader = new ResourceUploader(this);
        private TopicResourceDownloader topicValidator = new TopicResourceDownloader(this);
        /**
         * Latest submit request; onSuccess and onFailure compare against it by identity, so
         * responses to replaced or cancelled requests are dropped.
         */
        private Request netRequest;

        protected QuestionPresenterImpl(Uri uri) {
            super(new QuestionParams(uri));
        }

        protected QuestionPresenterImpl(QuestionParams model) {
            super(model);
        }

        /**
         * 提交问题
         *
         * @param resource 切图资源
         */
        private void submitQuestion(TopicResource resource) {

            // Only one submit stays alive: a previous request is cancelled before the new one is
            // built.
            if (netRequest != null) {
                LTApp.initInstance().getHttpService().cancel(netRequest, this, true);
            }
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(ApiConfig.getInstance().getBaseUrl());
            Map<String, Object> params = new HashMap<>();
            // Example: with topicId "b" and rootTopicId "a", type 2 posts to /topic/answer/index
            // with topicId=a and parentId=b; when both are "a", parentId is left out.
            if (getModel().type == 2) {
                urlBuilder.append("/topic/answer/index");
                params.put("topicId", getModel().topic.rootTopicId);
                if (!getModel().topic.topicId.equals(getModel().topic.rootTopicId)) {
                    params.put("parentId", getModel().topic.topicId);
                }
            } else if (getModel().type == 3) {
                urlBuilder.append("/group/examsubject/add");
                params.put("examId", getModel().examId);
                params.put("questionNo", getModel().questionNo);
            } else if (getModel().type == 4) {
                urlBuilder.append("/group/examexplain/add");
                params.put("examId", getModel().examId);
                params.put("questionNo", getModel().questionNo);
            } else if (getModel().type == 5) {
                urlBuilder.append("/group/examcomment/add");
                params.put("examId", getModel().examId);
                params.put("questionNo", getModel().questionNo);
                params.put("memberId", getModel().memberId);
            } else {
                // Every type other than 2 to 5 lands here; areaId comes from the city store.
                urlBuilder.append("/topic/question/index");
                params.put("areaId", CitySelectionStore.getInstance().getCityId());
                params.put("groupId", getModel().groupId);
                params.put("score", getModel().score);
                params.put("interact", getModel().interact);
                if (getModel().course != null) {
                    params.put("gradeId", getModel().course.parentId);
                    params.put("courseId", getModel().course.id);
                }
            }
            if (!TextUtils.isEmpty(getModel().comment)) {
                params.put("comment", getModel().comment);
            }
            // The uploaded resource is sent as a JSON string parameter; with no canvas files it is
            // null and omitted.
            if (resource != null) {
                params.put("resource", new Gson().toJson(resource));
            }
            // Sent as GET; the body is parsed into QuestionSubmitBean and handed to onSuccess or
            // onFailure.
            netRequest = HttpRequest.newGet(urlBuilder.toString(), params, QuestionSubmitBean.class);
            LTApp.initInstance().getHttpService().execute(netRequest, this);
        }

        @Override
        public void onUploaded(TopicResource topicResponse) {
            // Continues only if the upload produced a canvas or non-canvas part; otherwise a
            // SubmitResultEvent with errno -4 and no topic ends the flow.
            if (topicResponse != null && (topicResponse.canvas != null || topicResponse.nonCanvas != null)) {
                // Rebuilds nonCanvas.media in mediaList order: each type 1 entry takes the next
                // uploaded item, type 2 entries are kept as given, other types are dropped.
                // Example: mediaList [type1, type2, type1] with one uploaded item A gives [A, the
                // type2 entry], since the second type 1 slot, index 1, is past the uploaded array.
                if (getModel().mediaList != null && getModel().mediaList.size() > 0) {
                    if (topicResponse.nonCanvas == null) {
                        topicResponse.nonCanvas = new TopicNonCanvas();
                    }
                    List<TopicMedia> medias = new ArrayList<>();
                    int voiceIndex = 0;
                    for (TopicMedia m : getModel().mediaList) {
                        if (m.type == 1) {
                            if (topicResponse.nonCanvas.media != null && voiceIndex < topicResponse.nonCanvas.media.length) {
                                medias.add(topicResponse.nonCanvas.media[voiceIndex]);
                            }
                            // Advances even when no uploaded item exists, so later type 1 entries
                            // stay aligned with their upload positions.
                            ++voiceIndex;
                        } else if (m.type == 2) {
                            medias.add(m);
                        }
                    }
                    topicResponse.nonCanvas.media = medias.toArray(new TopicMedia[medias.size()]);
                }
                if (topicResponse.canvas != null) {
                    topicResponse.canvas.isNewCanvas = getModel().isNewCanvas;
                    topicResponse.canvas.canvasVersion = CANVAS_VERSION;
                    topicResponse.canvas.finalWidth = getModel().finalWidth;
                    topicResponse.canvas.finalHeight = getModel().finalHeight;
                    // Each canvas media is given an http(s) url where possible: an existing one is
                    // kept; an http(s) value in URL is moved into url and URL is cleared;
                    // otherwise the fields are copied from the uploaded non-canvas entry with the
                    // same id. With no match the entry is left as it is.
                    if (getModel().medias != null && getModel().medias.length > 0) {
                        for (TopicMedia m : getModel().medias) {
                            if (m.url.startsWith("http://") || m.url.startsWith("https://")) {

                            } else {
                                if (!TextUtils.isEmpty(m.URL) && (m.URL.startsWith("http://") || m.URL.startsWith("https://"))) {
                                    m.url = m.URL;
                                    m.URL = null;
                                } else {
                                    if (topicResponse.nonCanvas != null && topicResponse.nonCanvas.media != null) {
                                        for (TopicMedia d : topicResponse.nonCanvas.media) {
                                            if (m.id.equals(d.id)) {
                                                m.url = d.url;
                                                m.size = d.size;
                                                m.width = d.width;
                                                m.height = d.height;
                                                m.type = d.type;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The model's own array, with the entries changed above, becomes the
                        // canvas media.
                        topicResponse.canvas.media = getModel().medias;
                    }
                }
                submitQuestion(topicResponse);
            } else {
                getModel().dispatchEvent(new SubmitResultEvent(-4L, null));
            }
        }

        /**
         * 提交提问
         *
         * @param comment 提问内容
         */
        public void submitWithComment(String comment, List<TopicMedia> medias) {
            // The voice flag and the canvas file list both come from the scratch directory;
            // listFiles returns null when the directory is missing, which is handled like an empty
            // one.
            boolean isVoiceUserd = new File(ConfigManager.getInstance().getNonCanvasVoicePath(getModel().tempDir)).exists();
            File[] files = new File(ConfigManager.getInstance().getCanvasPath(getModel().tempDir)).listFiles();
            // With canvas files, the comment and media are stored for onUploaded, which submits
            // after the upload. Without them, the comment is submitted at once with no resource
            // and mediaList is left as it was.
            if (files != null && files.length > 0) {
                getModel().comment = comment;
                getModel().mediaList = medias;

                canvasUploader.uploadFiles(files, isVoiceUserd, medias);
            } else {
                getModel().comment = comment;
                submitQuestion(null);
            }
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Null data still dispatches a result, with no topic.
            if (request == netRequest) {
                QuestionSubmitBean questionSubmitBean = (QuestionSubmitBean) response.getData();
                if (questionSubmitBean != null) {
                    getModel().dispatchEvent(new SubmitResultEvent(questionSubmitBean.errno, questionSubmitBean.data != null ? questionSubmitBean.data.topic : null));
                }
            }
        }

        @Override
        public void onResult(boolean valid, Topic topicExt) {
            getModel().dispatchEvent(new ValidityEvent(valid));
        }

        @Override
        public void onFailure(Request request, Response response) {
            // Stale failures are ignored; the current one dispatches the server errno and shows
            // its message as a toast.
            if (request == netRequest) {
                getModel().dispatchEvent(new SubmitResultEvent(response.getErrno(), null));
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Called for its side effect: an invalid canvas starts a download whose verdict
            // arrives later in onResult, and the returned flag is discarded here.
            isCanvasValid();
            CourseUtil.getInstance().fetchCourse();
        }

        @Override
        public void release() {
            // Cancels any upload in progress and the pending submit request.
            if (canvasUploader != null) {
                canvasUploader.cancel();
            }
            if (netRequest != null) {
                LTApp.initInstance().getHttpService().cancel(netRequest, this, true);
            }
        }

        /**
         * Without a topic there is nothing to check, so the canvas counts as valid; otherwise each
         * false result also starts a new topicValidator download.
         */
        public boolean isCanvasValid() {
            boolean valid = false;
            if (getModel().topic == null) {
                valid = true;
            } else {
                valid = getModel().topic.checkCanvasValid(true);
                if (!valid) {
                    topicValidator.download(getModel().topic, true);
                }
            }
            return valid;
        }

    }

}
