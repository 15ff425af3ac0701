/*
 * Builds a multipart/form-data POST from local media, canvas and voice files and sends it to the
 * resource endpoint. uploadFiles picks which files to send and opens a stream for each. upload
 * signs the common parameters, writes them as form fields, appends each file as a part and joins
 * all pieces into one concatenated stream body. The single request field ties the network
 * callbacks to the latest upload. The callback receives either the uploaded TopicResource or null.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.LazyStringStream;
import com.learn.lib.util.ConcatInputStream;
import com.learn.lib.util.SignUtil;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CommonParamsProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 资源上传者
 */
public class ResourceUploader implements RequestExecutor {

    private UploadCallback callback;
    private Request request;

    public ResourceUploader(UploadCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        if (this.request != null) {
            LTApp.initInstance().getHttpService().cancel(this.request, this, true);
        }
    }

    /**
     * 上传多媒体资源以及画布、语音文件
     */

    public void uploadFiles(File[] files, boolean isNonCanvasDir, List<TopicMedia> mediaList) {

        // Keyed by file name in insertion order; a second file with the same name replaces the
        // first entry, so names need to be unique.
        Map<String, InputStream> filePathMap = new LinkedHashMap<String, InputStream>();

        if (mediaList != null && mediaList.size() > 0) {  // 多媒体资源上传
            for (TopicMedia media : mediaList) {
                // Media of type 2 are not uploaded from local files here.
                if (media.type == 2) {
                    continue;
                }
                try {
                    File file = new File(media.url);
                    filePathMap.put(file.getName(), new FileInputStream(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (files != null && files.length > 0) {  // 声音 canvas 画布文件上传
            for (File file : files) {
                try {
                    // From a non-canvas directory only its voice file is sent; from a canvas
                    // directory the voice file and the canvas file are sent, and any other file is
                    // ignored.
                    if (isNonCanvasDir) {
                        if (file.getName().equals("nonCanvas.voiceRecord.aac")) {
                            filePathMap.put(file.getName(), new FileInputStream(file));
                        }
                    } else {
                        if (file.getName().equals("canvas.voiceRecord.aac")) {
                            filePathMap.put(file.getName(), new FileInputStream(file));
                        } else if (file.getName().equals("canvas.canvas.cvs")) {
                            filePathMap.put(file.getName(), new FileInputStream(file));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (filePathMap.size() > 0) {
            this.upload(filePathMap);
        } else {
            if (this.callback != null) {
                // Having nothing to send is reported as a null resource, the same value a failed
                // upload gives.
                this.callback.onUploaded(null);
            }
        }
    }

    /**
     * 上传文件到服务器 file 文件
     *
     * @param filePathMap 文件列表
     */
    public void upload(Map<String, InputStream> filePathMap) {
        // A new upload cancels the previous one, so onSuccess and onFailure act only for the
        // newest request.
        if (this.request != null) {
            LTApp.initInstance().getHttpService().cancel(this.request, this, true);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        CommonParamsProvider paramsProvider = new CommonParamsProvider(); // 公共参数提供者
        params.addAll(paramsProvider.getParams());

        // Signing covers only the common parameters, before any file part exists.
        SignUtil.sign(params);// 签名

        // The boundary uses a random long seeded with the current time; every part starts with
        // "--" plus it, and it must not appear inside any part's content.
        String BOUNDARY = "---ANDROID_" + Long.toString(new Random(System.currentTimeMillis()).nextLong());

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new NameValuePair("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));
        headers.add(new NameValuePair("Connection", "keep-alive"));
        headers.add(new NameValuePair("Charset", "UTF-8"));

        StringBuilder forms = new StringBuilder();
        // Each parameter becomes one part: a boundary line, a Content-Disposition line with the
        // name, a blank line, then the value followed by CRLF.
        for (NameValuePair param : params) {
            forms.append("--").append(BOUNDARY).append("\r\n"); // 分隔
            forms.append("Content-Disposition: form-data; name=" + "\"" + param.name + "\"");
            forms.append("\r\n").append("\r\n");
            forms.append(param.value);
            forms.append("\r\n");
        }

        List<InputStream> streamList = new ArrayList<InputStream>();

        // 构建表单 forms
        streamList.add(new LazyStringStream(forms.toString()));

        // 构建文件列表 体
        int index = 0;
        // Files are numbered in map order; with two files, a.aac then canvas.canvas.cvs, the
        // second goes out as file[1] with filename canvas.canvas.cvs.
        for (Map.Entry<String, InputStream> entry : filePathMap.entrySet()) {
            StringBuilder fileForm = new StringBuilder();

            fileForm.append("--").append(BOUNDARY).append("\r\n"); // 字段
            fileForm.append("Content-Disposition: form-data; name=" + "\"" + "file[" + index + "]" + "\"" + "; filename=" + "\"" + entry.getKey() + "\"");
            fileForm.append("\r\n");
            fileForm.append("Content-Type: application/octet-stream");
            fileForm.append("\r\n").append("\r\n");

            streamList.add(new LazyStringStream(fileForm.toString()));
            // The opened file stream is read directly as the part body, and the CRLF after it
            // closes the part.
            streamList.add(entry.getValue());
            streamList.add(new LazyStringStream("\r\n"));
            index++;
        }

        // 添加结尾标识
        StringBuilder endForm = new StringBuilder();
        // The boundary with a trailing "--" ends the multipart body.
        endForm.append("--").append(BOUNDARY).append("--").append("\r\n");  // 闭合
        streamList.add(new LazyStringStream(endForm.toString()));

        // Pieces are read in list order: form fields, then each file part, then the closing
        // boundary.
        ConcatInputStream body = new ConcatInputStream(streamList.toArray(new InputStream[streamList.size()]));

        this.request = HttpRequest.newPost(ApiConfig.getInstance().getBaseUrl() + "/resource/media/index", headers, body, ResourceUploadBean.class);
        LTApp.initInstance().getHttpService().execute(this.request, this);
    }

    @Override
    public void onSuccess(Request request1, Response response) {
        // Only the newest request is answered; a reply without data or without a resource calls
        // nothing.
        if (request1 == this.request) {
            ResourceUploadBean bean = (ResourceUploadBean) response.getData();
            if (bean != null) {
                if (bean.data != null) {
                    if (bean.data.resource != null) {
                        if (this.callback != null) {
                            this.callback.onUploaded(bean.data.resource);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Request request1, Response response) {
        // A failure for the current request reports a null resource after the toast.
        if (request1 == this.request) {
            // 提示错误信息
            AndroidUtils.showToast(response.getErrmsg());
            if (this.callback != null) {
                this.callback.onUploaded(null);
            }
        }
    }

    /**
     * 上传回调函数
     */
    public interface UploadCallback {
        void onUploaded(TopicResource resource);
    }
}
