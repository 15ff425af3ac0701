/*
 * Holds the state of the certificate verification flow, together with the presenter that calls the
 * server for it. ValidateSubmitPresenter first uploads the front, back and in-hand photos as a
 * hand-built multipart POST and stores the returned upload result in the model. Later it sends the
 * encrypted name and number, with that result as JSON, in a GET. Outcomes reach listeners through
 * model.dispatchEvent as timed events carrying the response's errno. The model also builds
 * timestamp-named paths for a new photo and for an image file.
 */
package com.learn.touch.mine.validate;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.ConcatInputStream;
import com.learn.lib.util.LazyStringStream;
import com.learn.lib.util.SignUtil;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.RsaUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CommonParamsProvider;
import com.learn.touch.common.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.Gson;

public class ValidateModel extends BaseModel {

    /**
     * Event stamped with the current time and carrying the errno. It is dispatched whenever the
     * verification call returns, whether it succeeded or failed.
     */
    static class ValidateFailed extends TimedEvent {

        public long errorCode;

        protected ValidateFailed(long errorCode) {
            super(System.currentTimeMillis());
            this.errorCode = errorCode;
        }
    }

    /**
     * Event stamped with the current time and carrying the errno. It is dispatched when the upload
     * fails, and when it succeeds with upload data.
     */
    static class UploadFailed extends TimedEvent {

        public long errorCode;

        protected UploadFailed(long errorCode) {
            super(System.currentTimeMillis());
            this.errorCode = errorCode;
        }
    }

    static class ValidateSubmitPresenter extends
            BasePresenter<ValidateModel> implements RequestExecutor {

        private Request uploadRequest;

        private Request validateRequest;

        /**
         * Builds its own model from the URI; the other constructor shares an existing model.
         */
        protected ValidateSubmitPresenter(Uri data) {
            super(new ValidateModel(data));
        }

        protected ValidateSubmitPresenter(ValidateModel model) {
            super(model);
        }

        @Override
        public void load() {

        }

        public void uploadCertImages(String front, String back, String inhand) {
            // All three paths must be non-empty; otherwise no request is made.
            if (TextUtils.isEmpty(front) || TextUtils.isEmpty(back) || TextUtils.isEmpty(inhand)) {
                return;
            }

            // HashMap iteration order is unspecified, so the file parts may appear in any order.
            // Only their part names tell them apart.
            Map<String, InputStream> fileMap = new HashMap<>();
            try {
                fileMap.put("front", new FileInputStream(new File(front)));
                fileMap.put("back", new FileInputStream(new File(back)));
                fileMap.put("inhand", new FileInputStream(new File(inhand)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uploadRequest != null) {
                LTApp.initInstance().getHttpService().cancel(uploadRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/resource/file/cert";
            List<NameValuePair> params = new ArrayList<>();
            CommonParamsProvider paramsProvider = new CommonParamsProvider();
            List<NameValuePair> commonParams = paramsProvider.getParams();
            params.addAll(commonParams);
            // The common parameters pass through SignUtil.sign before being written, so the body
            // carries them in signed form.
            SignUtil.sign(params);

            // multipart/form-data body: signed parameters first, then the three images
            String BOUNDARY = "---ANDROID_" + Long.toString(new Random(
                    System.currentTimeMillis()).nextLong());
            List<NameValuePair> headers = new ArrayList<>();
            headers.add(new NameValuePair("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY));
            headers.add(new NameValuePair("Connection", "keep-alive"));
            headers.add(new NameValuePair("Charset", "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each text part is "--" plus the boundary and CRLF, the Content-Disposition line, a
            // blank line, the value and a closing CRLF.
            for (NameValuePair nv : params) {
                sb.append("--").append(BOUNDARY).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + nv.name + "\"");
                sb.append("\r\n").append("\r\n");
                sb.append(nv.value);
                sb.append("\r\n");
            }

            List<InputStream> readerList = new ArrayList<>();
            String jsonStr = sb.toString();
            // List order is body order: the text parts, then each file's header, its bytes and a
            // CRLF, then the closing delimiter. ConcatInputStream joins them in that order.
            readerList.add(new LazyStringStream(jsonStr));

            for (Map.Entry<String, InputStream> entry : fileMap.entrySet()) {
                sb = new StringBuilder();
                sb.append("--").append(BOUNDARY).append("\r\n");
                // The filename is the part name plus ".jpg", for example "front.jpg", sent as
                // octet-stream.
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() +
                        "\"; filename=\"" + entry.getKey() + ".jpg\"");
                sb.append("\r\n");
                sb.append("Content-Type: application/octet-stream");
                sb.append("\r\n").append("\r\n");
                String fileHeader = sb.toString();
                readerList.add(new LazyStringStream(fileHeader));

                readerList.add(entry.getValue());

                // The CRLF ends the file bytes, so the next boundary starts on its own line.
                readerList.add(new LazyStringStream("\r\n"));
            }

            sb = new StringBuilder();
            // The trailing "--" after the boundary marks the end of the multipart body.
            sb.append("--").append(BOUNDARY).append("--").append("\r\n");
            readerList.add(new LazyStringStream(sb.toString()));

            ConcatInputStream body = new ConcatInputStream(readerList
                    .toArray(new InputStream[readerList.size()]));

            // A POST with the multipart headers; the response is parsed into ValidateUploadBean.
            uploadRequest = HttpRequest.newPost(url, headers, body,
                    ValidateUploadBean.class);
            LTApp.initInstance().getHttpService().execute(uploadRequest, this);
        }

        /**
         * Name and number are RSA-encrypted with "public_key.pem", and certType is always 0. The
         * stored upload result is sent as JSON; if no upload has succeeded, Gson writes "null".
         */
        public void submitValidate(String realName, String certNo) {
            if (validateRequest != null) {
                LTApp.initInstance().getHttpService().cancel(validateRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/index";
            Map<String, Object> params = new HashMap<>();
            try {
                params.put("realName", RsaUtils.encrypt(realName, "public_key.pem"));
                params.put("certNo", RsaUtils.encrypt(certNo, "public_key.pem"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            params.put("certType", 0);
            Gson serializer = new Gson();
            params.put("upload", serializer.toJson(getModel().uploadResult));
            validateRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(validateRequest, this);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == uploadRequest) {
                ValidateUploadBean bean = (ValidateUploadBean) response.getData();
                // Only a response with upload data is stored; submitValidate later sends it with
                // the verification request.
                if (bean != null && bean.data != null && bean.data.upload != null) {
                    getModel().uploadResult = bean.data.upload;
                    getModel().dispatchEvent(new UploadFailed(response.getErrno()));
                }
            } else if (request == validateRequest) {
                getModel().dispatchEvent(new ValidateFailed(response.getErrno()));
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == uploadRequest) {
                getModel().dispatchEvent(new UploadFailed(response.getErrno()));
                // Both failures toast the server's message after dispatching their event.
                AndroidUtils.showToast((CharSequence)response.getErrmsg());
            } else if (request == validateRequest) {
                getModel().dispatchEvent(new ValidateFailed(response.getErrno()));
                AndroidUtils.showToast((CharSequence)response.getErrmsg());
            }
        }

        @Override
        public void release() {
            if (uploadRequest != null) {
                LTApp.initInstance().getHttpService().cancel(uploadRequest, this, true);
            }
            if (validateRequest != null) {
                LTApp.initInstance().getHttpService().cancel(validateRequest, this, true);
            }
        }
    }

    private String filePath;

    /**
     * Written by the nested presenter after an upload, which Java allows for a private field, and
     * read back in submitValidate.
     */
    private ValidateUploadBean.ValidateUpload uploadResult;

    private File photoFile;

    public ValidateModel(Uri data) {
        setState(2);
    }

    /**
     * Names the file after the pictures dir plus the current milliseconds and ".jpg", with no
     * separator added. Two calls within the same millisecond give the same file.
     */
    public File createPhotoFile() {
        this.photoFile = new File(ConfigManager.getInstance().getPicturesDir()
                        + System.currentTimeMillis() + ".jpg");
        return photoFile;
    }

    public File getPhotoFile() {
        return photoFile;
    }

    /**
     * Builds the images dir plus the current milliseconds, with no extension, and keeps the result
     * for getFilePath.
     */
    public String createFilePath() {
        filePath = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
