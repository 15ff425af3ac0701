/*
 * Holds an exam's state and runs its network and file work through an inner presenter. The model
 * is built from a uri's query parameters and stores the fetched exam data. The presenter sends one
 * request per action and keeps the latest call of each kind, so a new call cancels the previous
 * one and responses are matched by identity. Loading an exam also downloads its resource file when
 * no local copy exists, and the exam counts as loaded only after that. Results reach the screen as
 * the typed events declared at the end of the file, dispatched through the model.
 */
package com.learn.touch.clusterexam;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.data.file.download.GetRequest;
import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicResourceDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterExamModel extends BaseModel {

    public String examId;

    public String title;

    public String memberId;

    public int needMark;

    public ClusterExamBean.ClusterExamData examData;

    /**
     * Receives every HTTP result as a RequestExecutor and every topic resource result as a
     * DownloadResultCallback, and turns them into model state and events.
     */
    static class ClusterExamPresenter extends BasePresenter<ClusterExamModel> implements RequestExecutor, TopicResourceDownloader.DownloadResultCallback {

        /**
         * Latest request of each kind. Callbacks compare against these fields by identity, so a
         * response from a replaced call matches none of them and is dropped.
         */
        private Request examCall;
        private Request submitCall;
        private Request startTimeCall;
        private Request endTimeCall;
        private Request monitorCall;
        private Request deleteCall;

        /**
         * Only one resource download runs at a time, and starting another cancels this one first.
         */
        private FileRequest downloadTask;

        /**
         * Fetches a topic's missing resources and reports back through onResult.
         */
        private TopicResourceDownloader topicChecker = new TopicResourceDownloader(this);

        /**
         * Builds the model from the uri, which reads the exam id and other values from its query.
         */
        protected ClusterExamPresenter(Uri uri) {
            super(new ClusterExamModel(uri));
        }

        protected ClusterExamPresenter(ClusterExamModel host) {
            super(host);
        }

        /**
         * Cancels any running download and then saves url to the local resource path for
         * identifier. Progress and outcome arrive at downloadListener.
         */
        private void downloadResource(String identifier, String url) {
            if (downloadTask != null) {
                LTApp.initInstance().getFileService().cancel(downloadTask, downloadListener, true);
            }
            downloadTask = GetRequest.create(url, ConfigManager.getInstance().getResourcePath(identifier));
            LTApp.initInstance().getFileService().execute(downloadTask, downloadListener);
        }

        @Override
        public void onSuccess(Request call, Response response) {
            if (call == examCall) {
                ClusterExamBean data = (ClusterExamBean) response.getData();
                // A reply without data or a resource URL causes no state change and sends no
                // event.
                if (data != null && data.data != null && !TextUtils.isEmpty(data.data.resource)) {
                    getModel().examData = data.data;
                    // When the uri carried a memberId, manager is forced to 0 on the stored data.
                    if (!TextUtils.isEmpty(getModel().memberId) && getModel().examData.manager != 0) {
                        getModel().examData.manager = 0;
                    }
                    // The resource path is keyed by examId, so an exam already on disk is reported
                    // at once with state 2. Otherwise the event waits until the download finishes.
                    if (new File(ConfigManager.getInstance().getResourcePath(data.data.examId)).exists()) {
                        getModel().setState(2);
                        getModel().dispatchEvent(new ExamLoadedEvent(getModel().examData));
                    } else {
                        downloadResource(data.data.examId, data.data.resource);
                    }
                }
            } else if (call == submitCall) {
                // Success is also reported as an event carrying the response's errno (ErrorEvent
                // for submit, ResetEvent for start, ClearEvent for end), so receivers tell the
                // outcome by code.
                getModel().dispatchEvent(new ErrorEvent(response.getErrno()));
            } else if (call == startTimeCall) {
                getModel().dispatchEvent(new ResetEvent(response.getErrno()));
            } else if (call == endTimeCall) {
                getModel().dispatchEvent(new ClearEvent(response.getErrno()));
            } else if (call == monitorCall) {
                // On success, a monitor reply without data sends no event, whereas a failure sends
                // a MonitorEvent with null.
                ClusterExamMonitorBean data = (ClusterExamMonitorBean) response.getData();
                if (data != null && data.data != null) {
                    getModel().dispatchEvent(new MonitorEvent(data.data));
                }
            }
        }

        @Override
        public void onFailure(Request call, Response response) {
            if (call == examCall) {
                // Load failure sets state 13 and sends ExamLoadedEvent with null, the same as a
                // failed resource download.
                getModel().setState(13);
                getModel().dispatchEvent(new ExamLoadedEvent(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (call == submitCall) {
                getModel().dispatchEvent(new ErrorEvent(response.getErrno()));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (call == startTimeCall) {
                getModel().dispatchEvent(new ResetEvent(response.getErrno()));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (call == endTimeCall) {
                getModel().dispatchEvent(new ClearEvent(response.getErrno()));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            } else if (call == monitorCall) {
                getModel().dispatchEvent(new MonitorEvent(null));
                AndroidUtils.showToast((CharSequence) response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Cancels an earlier load so only the newest exam request can update the model.
            if (examCall != null) {
                LTApp.initInstance().getHttpService().cancel(examCall, this, true);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/exam/index");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            // memberId is sent only when the uri carried one.
            if (!TextUtils.isEmpty(getModel().memberId)) {
                params.put("memberId", getModel().memberId);
            }
            examCall = HttpRequest.newGet(builder.toString(), params, ClusterExamBean.class);
            LTApp.initInstance().getHttpService().execute(examCall, this);
        }

        /**
         * Posts the answers as JSON in the answer parameter. A null or empty array sends
         * ErrorEvent(-1) and makes no request. Answers with neither options nor a topic are
         * dropped, so three answers where one has both null give a two-element array.
         */
        public void submitAnswers(ClusterExamAnswer[] answers) {
            if (answers == null || answers.length == 0) {
                getModel().dispatchEvent(new ErrorEvent(-1));
                return;
            }
            if (submitCall != null) {
                LTApp.initInstance().getHttpService().cancel(submitCall, this, true);
            }
            List<SubmitAnswer> submitAnswers = new ArrayList<SubmitAnswer>();
            for (ClusterExamAnswer answer : answers) {
                if (answer.option != null || answer.topic != null) {
                    SubmitAnswer submitAnswer = new SubmitAnswer();
                    submitAnswer.questionNo = answer.questionNo;
                    submitAnswer.option = answer.option;
                    // Without a topic, topicId stays null, and Gson's default settings leave null
                    // fields out of the JSON.
                    if (answer.topic != null) {
                        submitAnswer.topicId = answer.topic.topicId;
                    }
                    submitAnswers.add(submitAnswer);
                }
            }
            SubmitAnswer[] result = submitAnswers.toArray(new SubmitAnswer[submitAnswers.size()]);
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/exam/postdo");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            params.put("answer", new com.google.gson.Gson().toJson(result));
            submitCall = HttpRequest.newGet(builder.toString(), params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(submitCall, this);
        }

        public void requestStartTime() {
            if (startTimeCall != null) {
                LTApp.initInstance().getHttpService().cancel(startTimeCall, this, true);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/exam/starttime");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            params.put("timeType", 1);
            startTimeCall = HttpRequest.newGet(builder.toString(), params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(startTimeCall, this);
        }

        public void requestEndTime() {
            if (endTimeCall != null) {
                LTApp.initInstance().getHttpService().cancel(endTimeCall, this, true);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/exam/endtime");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            endTimeCall = HttpRequest.newGet(builder.toString(), params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(endTimeCall, this);
        }

        public void requestMonitor() {
            if (monitorCall != null) {
                LTApp.initInstance().getHttpService().cancel(monitorCall, this, true);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/exam/moniter");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("examId", getModel().examId);
            monitorCall = HttpRequest.newGet(builder.toString(), params, ClusterExamMonitorBean.class);
            LTApp.initInstance().getHttpService().execute(monitorCall, this);
        }

        public void deleteExplain(String topicId) {
            if (deleteCall != null) {
                LTApp.initInstance().getHttpService().cancel(deleteCall, this, true);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ApiConfig.getInstance().getBaseUrl());
            builder.append("/group/examexplain/delete");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("topicId", topicId);
            params.put("type", 3);
            deleteCall = HttpRequest.newGet(builder.toString(), params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(deleteCall, this);
        }

        /**
         * When the topic's canvas is valid, sends TopicCheckEvent(true) at once and returns true.
         * Otherwise it starts a download, returns false and sends the final result later through
         * onResult.
         */
        public boolean checkTopic(Topic topic) {
            if (!topic.checkCanvasValid(false)) {
                topicChecker.download(topic, false);
                return false;
            } else {
                getModel().dispatchEvent(new TopicCheckEvent(true, topic));
                return true;
            }
        }

        @Override
        public void onResult(boolean isSuccess, Topic topic) {
            getModel().dispatchEvent(new TopicCheckEvent(isSuccess, topic));
        }

        /**
         * Cancels every outstanding request and the download, so no later callback updates the
         * model once the presenter is done.
         */
        @Override
        public void release() {
            if (examCall != null) {
                LTApp.initInstance().getHttpService().cancel(examCall, this, true);
            }
            if (submitCall != null) {
                LTApp.initInstance().getHttpService().cancel(submitCall, this, true);
            }
            if (startTimeCall != null) {
                LTApp.initInstance().getHttpService().cancel(startTimeCall, this, true);
            }
            if (endTimeCall != null) {
                LTApp.initInstance().getHttpService().cancel(endTimeCall, this, true);
            }
            if (monitorCall != null) {
                LTApp.initInstance().getHttpService().cancel(monitorCall, this, true);
            }
            if (deleteCall != null) {
                LTApp.initInstance().getHttpService().cancel(deleteCall, this, true);
            }
            if (downloadTask != null) {
                LTApp.initInstance().getFileService().cancel(downloadTask, downloadListener, true);
            }
        }

        /**
         * Reports download progress and, when the current task finishes, marks the exam loaded
         * using the stored examData.
         */
        private FileListener downloadListener = new FileListener() {

            @Override
            public void onProgress(FileRequest request, int position, int length) {
                // Integer percent: position 512 of length 2048 gives 51200 / 2048 = 25.
                getModel().dispatchIndex(position * 100 / length);
            }

            @Override
            public void onSuccess(FileRequest request, FileResult result) {
                // Callbacks from an older, cancelled task are ignored by comparing against
                // downloadTask.
                if (request == downloadTask) {
                    getModel().setState(2);
                    getModel().dispatchEvent(new ExamLoadedEvent(getModel().examData));
                }
            }

            @Override
            public void onFailure(FileRequest request, FileResult result) {
                if (request == downloadTask) {
                    getModel().setState(13);
                    getModel().dispatchEvent(new ExamLoadedEvent(null));
                    AndroidUtils.showToast((CharSequence) result.getErrorMessage());
                }
            }

        };

    }

    /**
     * Reads id, title, memberId and needMark from the uri query, and needMark is parsed with 0 as
     * its default. The state starts at 12 when an exam id is present and at 0 otherwise.
     */
    public ClusterExamModel(Uri data) {
        examId = data.getQueryParameter("id");
        title = data.getQueryParameter("title");
        memberId = data.getQueryParameter("memberId");
        needMark = CommonUtils.parseInt(data.getQueryParameter("needMark"), 0);
        setState(!TextUtils.isEmpty(examId) ? 12 : 0);
    }

    /**
     * Marks the end of loading; data is null after any load or download failure.
     */
    static class ExamLoadedEvent extends TimedEvent {

        ClusterExamBean.ClusterExamData data;

        protected ExamLoadedEvent(ClusterExamBean.ClusterExamData data) {
            super(System.currentTimeMillis());
            this.data = data;
        }
    }

    static class ErrorEvent extends TimedEvent {

        public long code;

        protected ErrorEvent(long errno) {
            super(System.currentTimeMillis());
            code = errno;
        }
    }

    static class ResetEvent extends TimedEvent {

        public  long code;

        protected ResetEvent(long errno) {
            // Reset and clear events are stamped with time 0, whereas the other events carry the
            // current time.
            super(0);
            code = errno;
        }

    }

    static class ClearEvent extends TimedEvent {

        public  long code;

        protected ClearEvent(long errno) {
            super(0);
            code = errno;
        }

    }

    static class MonitorEvent extends TimedEvent {

        public ClusterExamMonitorBean.ClusterExamMonitor monitor;

        protected MonitorEvent(ClusterExamMonitorBean.ClusterExamMonitor data) {
            super(System.currentTimeMillis());
            monitor = data;
        }
    }

    static class TopicCheckEvent extends TimedEvent {

        public boolean checked;
        public Topic topic;

        protected TopicCheckEvent(boolean check, Topic topic) {
            super(System.currentTimeMillis());
            this.checked = check;
            this.topic = topic;
        }
    }

    /**
     * Shape of each entry in the submitted answer JSON.
     */
    static class SubmitAnswer implements KeepAttr, Serializable {

        public int questionNo;
        public int[] option;
        public String topicId;

    }

}
