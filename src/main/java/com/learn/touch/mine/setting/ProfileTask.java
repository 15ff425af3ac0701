/*
 * Holds the profile settings state and drives its network edits: ProfilePresenter sends the
 * username, email, avatar, wx and QQ binding and unbind requests, and receives every callback
 * itself. Callbacks are routed by comparing the request object with the field that launched it. On
 * success the presenter updates UserInfoManager and then dispatches a typed event through the
 * ProfileTask model. An avatar change takes two requests in sequence: the multipart upload returns
 * a URL, and only its success starts the head-image update that fires AvatarEvent. The model also
 * builds timestamped photo names and records in profileChanged whether a username or head-image
 * change succeeded.
 */
package com.learn.touch.mine.setting;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.NameValuePair;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.ConcatInputStream;
import com.learn.lib.util.LazyStringStream;
import com.learn.lib.util.RsaUtils;
import com.learn.lib.util.SignUtil;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.common.CommonParamsProvider;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.mine.UserInfoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 个人信息.
 */
public class ProfileTask extends BaseModel {

    /**
     * 拍照文件.
     */
    private File photoFile;

    /**
     * 照片路径.
     */
    private String photoPath;

    /**
     * 个人信息是否做出过更改.
     */
    public boolean profileChanged = false;

    public ProfileTask(Uri photoUri) {
        setState(2);
    }

    /**
     * Each call replaces photoFile with a new name made of the pictures directory, the current
     * millis and .jpg, joined by plain concatenation. getPhotoFile returns the last one created,
     * or null before the first call.
     */
    public File createPhotoFile() {
        photoFile = new File(ConfigManager.getInstance().getPicturesDir() + System.currentTimeMillis() + ".jpg");
        return photoFile;
    }

    public File getPhotoFile() {
        return photoFile;
    }

    /**
     * Like createPhotoFile, but under the images directory and with no extension. A successful
     * head-image update reports getPhotoPath in AvatarEvent, so this must be called before that
     * callback for the event to carry a path.
     */
    public String createPhotoPath() {
        photoPath = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        return photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * 个人设置中心.
     */
    static class ProfilePresenter extends BasePresenter<ProfileTask>
            implements RequestExecutor {

        /**
         * One field per request kind. Each sender cancels the previous request of its kind before
         * replacing it, so the callbacks compare by identity against the latest request only.
         */
        private Request usernameRequest, emailRequest, avatarRequest, headImgRequest;
        private Request wxRequest, qqRequest, unbindRequest;

        protected ProfilePresenter(Uri photoUri) {
            super(new ProfileTask(photoUri));
        }

        protected ProfilePresenter(ProfileTask model) {
            super(model);
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Username success stores the value that was sent, read back from the request params,
            // so the key must match updateUsername. String.valueOf turns a missing value into the
            // text null.
            if (request == usernameRequest) {
                // 保存用户名
                UserInfoManager.getInstance().setUsername(
                        String.valueOf(request.getParams().get("username")));
                // 通知用户名修改结果
                getModel().dispatchEvent(new UsernameEvent(response.getErrno()));
                // 标记个人信息修改
                getModel().profileChanged = true;
            } else if (request == emailRequest) {
                // When the body or its data is missing, the method returns without saving or
                // dispatching, so listeners get no EmailEvent for that response.
                EmailSettingBean bean = (EmailSettingBean) response.getData();
                if (null == bean || null == bean.data) {
                    return;
                }
                // 保存邮箱
                UserInfoManager.getInstance().setEmail(bean.data.email, 1);
                // 通知邮箱验证结果
                getModel().dispatchEvent(new EmailEvent(response.getErrno()));
            } else if (request == avatarRequest) {
                // 获取上传结果
                PortraitUploadBean bean = (PortraitUploadBean) response.getData();
                // A successful upload only yields a URL. The profile changes when updateHeadImg's
                // request later succeeds, and an empty URL ends the chain here with no event.
                if (null == bean || null == bean.data || TextUtils.isEmpty(bean.data.url)) {
                    return;
                }
                // 更新头像
                updateHeadImg(bean.data.url);
            } else if (request == headImgRequest) {
                // 保存头像路径
                UserInfoManager.getInstance().setHeadImage(
                        String.valueOf(request.getParams().get("headImg")));
                // 通知头像修改结果
                getModel().dispatchEvent(new AvatarEvent(response.getErrno(), getModel().getPhotoPath()));
                // 标记个人信息修改
                getModel().profileChanged = true;
            } else if (request == wxRequest) {
                // 修改微信绑定
                UserInfoManager.getInstance().setBindWeChat(1);
                // 通知微信绑定结果
                getModel().dispatchEvent(new WxBindEvent(response.getErrno()));
            } else if (request == qqRequest) {
                // 修改 QQ 绑定
                UserInfoManager.getInstance().setBindQQ(1);
                // 通知 QQ 绑定结果
                getModel().dispatchEvent(new QqBindEvent(response.getErrno()));
            } else if (request == unbindRequest) {
                // 获取绑定类型
                int type = CommonUtils.parseInt(
                        String.valueOf(request.getParams().get("type")), 0);
                // 通知解绑结果
                getModel().dispatchEvent(new UnbindEvent(type));
                // 保存绑定修改
                if (type == 1) {
                    // UnbindEvent is dispatched above, before these updates, so listeners run
                    // while UserInfoManager still holds the old binding. Type 1 clears the wx
                    // flag, 2 the QQ flag and 3 the email; any other value changes nothing.
                    UserInfoManager.getInstance().setBindWeChat(0);
                } else if (type == 2) {
                    UserInfoManager.getInstance().setBindQQ(0);
                } else if (type == 3) {
                    UserInfoManager.getInstance().setEmail(null, 3);
                }
            }
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == usernameRequest) {
                getModel().dispatchEvent(new UsernameEvent(response.getErrno()));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == emailRequest) {
                getModel().dispatchEvent(new EmailEvent(response.getErrno()));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == avatarRequest || request == headImgRequest) {
                // A failure of either the upload or the head-image update reports a null path.
                getModel().dispatchEvent(new AvatarEvent(response.getErrno(), null));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == wxRequest) {
                getModel().dispatchEvent(new WxBindEvent(response.getErrno()));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == qqRequest) {
                getModel().dispatchEvent(new QqBindEvent(response.getErrno()));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            } else if (request == unbindRequest) {
                // Unbind failure reports type 0, the same value parseInt falls back to in
                // onSuccess, not the requested type.
                getModel().dispatchEvent(new UnbindEvent(0));
                // 显示错误消息
                AndroidUtils.showToast(response.getErrmsg());
            }
        }

        @Override
        public void load() {
            // Fetches only when no user info is cached.
            if (UserInfoManager.getInstance().getUserInfo() == null) {
                UserInfoManager.getInstance().fetchUserInfo();
            }
        }

        @Override
        public void release() {
            // Cancels each of the seven request kinds that has been created, passing this
            // presenter as the executor it was registered with.
            if (null != usernameRequest) {
                LTApp.initInstance().getHttpService().cancel(usernameRequest, this, true);
            }
            if (null != emailRequest) {
                LTApp.initInstance().getHttpService().cancel(emailRequest, this, true);
            }
            if (null != avatarRequest) {
                LTApp.initInstance().getHttpService().cancel(avatarRequest, this, true);
            }
            if (null != headImgRequest) {
                LTApp.initInstance().getHttpService().cancel(headImgRequest, this, true);
            }
            if (null != wxRequest) {
                LTApp.initInstance().getHttpService().cancel(wxRequest, this, true);
            }
            if (null != qqRequest) {
                LTApp.initInstance().getHttpService().cancel(qqRequest, this, true);
            }
            if (null != unbindRequest) {
                LTApp.initInstance().getHttpService().cancel(unbindRequest, this, true);
            }
        }

        /**
         * 更新用户名.
         *
         * @param username                           用户名
         */
        public void updateUsername(final String username) {
            if (null != usernameRequest) {
                LTApp.initInstance().getHttpService().cancel(usernameRequest, this, true);
            }
            // The new name goes in the params under the key username, which onSuccess reads back
            // to store it.
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/info/updatename";
            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            usernameRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(usernameRequest, this);
        }

        /**
         * 验证邮箱.
         *
         * @param email                              邮箱
         */
        public void validateEmail(final String email) {
            if (null != emailRequest) {
                LTApp.initInstance().getHttpService().cancel(emailRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/email";
            Map<String, Object> params = new HashMap<>();
            params.put("email", email);
            // Parsed as EmailSettingBean because onSuccess casts the data and saves the email the
            // server returns, not the one sent.
            emailRequest = HttpRequest.newGet(url, params, EmailSettingBean.class);
            LTApp.initInstance().getHttpService().execute(emailRequest, this);
        }

        /**
         * 上传头像.
         *
         * @param avatarPath                         头像路径
         */
        public void uploadAvatar(String avatarPath) {
            // A null or empty path sends nothing and fires no event.
            if (TextUtils.isEmpty(avatarPath)) {
                return;
            }
            final Map<String, InputStream> params = new HashMap<>();
            // If the file can't be opened, the exception is only printed and no file part is
            // added, so the body holds just the common fields and the closing boundary.
            try {
                params.put("file", new FileInputStream(new File(avatarPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != avatarRequest) {
                LTApp.initInstance().getHttpService().cancel(avatarRequest, this, true);
            }
            // The common params are copied into a fresh list and SignUtil.sign runs on it before
            // serialization, so any entries left in the list go out as ordinary form fields.
            final List<NameValuePair> commonParams = new ArrayList<>();
            commonParams.addAll(new CommonParamsProvider().getParams());
            SignUtil.sign(commonParams);
            // The boundary comes from a Random seeded with the current time. The Content-Type
            // header and every delimiter below use this same string: --boundary before each part
            // and --boundary-- at the end.
            final String boundary = "---ANDROID_" + Long.toString(new Random(System.currentTimeMillis()).nextLong());
            List<NameValuePair> headers = new ArrayList<>();
            headers.add(new NameValuePair("Content-Type", "multipart/form-data; boundary=" + boundary));
            headers.add(new NameValuePair("Connection", "keep-alive"));
            headers.add(new NameValuePair("Charset", "UTF-8"));

            final List<InputStream> inputStreams = new ArrayList<>();
            // 普通字段
            StringBuilder sb = new StringBuilder();
            // Each pair becomes one text part. For a pair a=1 the text is --boundary CRLF,
            // Content-Disposition: form-data; name="a" CRLF CRLF, then 1 CRLF. All text parts are
            // collected into one lazy string stream.
            for (NameValuePair pair : commonParams) {
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + pair.name + "\"");
                sb.append("\r\n").append("\r\n");
                sb.append(pair.value);
                sb.append("\r\n");
            }
            inputStreams.add(new LazyStringStream(sb.toString()));
            // 文件字段
            for (Map.Entry<String, InputStream> entry : params.entrySet()) {
                // Each file part is its header text, then the file's own stream, then a CRLF. The
                // key file yields the filename file.jpg.
                sb = new StringBuilder();
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + entry.getKey() + ".jpg\"");
                sb.append("\r\n");
                sb.append("Content-Type: application/octet-stream");
                sb.append("\r\n").append("\r\n");
                inputStreams.add(new LazyStringStream(sb.toString()));
                inputStreams.add(entry.getValue());
                inputStreams.add(new LazyStringStream("\r\n"));
            }
            // The closing delimiter adds -- after the boundary. ConcatInputStream then reads the
            // pieces in list order as a single request body.
            sb = new StringBuilder();
            sb.append("--").append(boundary).append("--").append("\r\n");
            inputStreams.add(new LazyStringStream(sb.toString()));
            InputStream body = new ConcatInputStream(
                    inputStreams.toArray(new InputStream[inputStreams.size()]));
            String url = ApiConfig.getInstance().getBaseUrl() + "/resource/file/protrait";
            avatarRequest = HttpRequest.newPost(url, headers, body, PortraitUploadBean.class);
            LTApp.initInstance().getHttpService().execute(avatarRequest, this);
        }

        /**
         * 修改头像.
         *
         * @param avatarUrl                         头像路径
         */
        private void updateHeadImg(String avatarUrl) {
            // Called only from onSuccess after an upload succeeds. The URL is sent as headImg and
            // read back under that key when this request succeeds.
            if (null != headImgRequest) {
                LTApp.initInstance().getHttpService().cancel(headImgRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/info/protrait";
            Map<String, Object> params = new HashMap<>();
            params.put("headImg", avatarUrl);
            headImgRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(headImgRequest, this);
        }

        /**
         * 微信绑定.
         *
         * @param code 微信授权码
         */
        public void bindWx(String code) {
            if (null != wxRequest) {
                LTApp.initInstance().getHttpService().cancel(wxRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/wxbind";
            Map<String, Object> params = new HashMap<>();
            // If RSA encryption throws, the code parameter is left out and the request is still
            // sent.
            try {
                params.put("code", RsaUtils.encrypt(code, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            wxRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(wxRequest, this);
        }

        /**
         * QQ 绑定.
         *
         * @param openId                             QQ OpenId
         * @param accessToken                        QQ 授权码
         */
        public void bindQq(String openId, String accessToken) {
            if (null != qqRequest) {
                LTApp.initInstance().getHttpService().cancel(qqRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/qqbind";
            Map<String, Object> params = new HashMap<>();
            // The values are encrypted in order. An exception on openId leaves out both values, an
            // exception on accessToken leaves out only that one, and the request still goes out.
            try {
                params.put("openId", RsaUtils.encrypt(openId, "public_key.pem"));
                params.put("accessToken", RsaUtils.encrypt(accessToken, "public_key.pem"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            qqRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(qqRequest, this);
        }

        /**
         * 解除绑定.
         *
         * @param type 解绑类型
         */
        public void unbind(int type) {
            if (null != unbindRequest) {
                LTApp.initInstance().getHttpService().cancel(unbindRequest, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/validate/unbind";
            Map<String, Object> params = new HashMap<>();
            // The int type travels in the request params and is parsed again in onSuccess to
            // choose which binding to clear.
            params.put("type", type);
            unbindRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
            LTApp.initInstance().getHttpService().execute(unbindRequest, this);
        }
    }

    /**
     * Each event subclass passes the current millis to TimedEvent and keeps its own argument
     * separately. The presenter passes the response errno as the time argument.
     */
    static class UsernameEvent extends BaseModel.TimedEvent {

        public long time;

        protected UsernameEvent(long time) {
            super(System.currentTimeMillis());
            this.time = time;
        }
    }

    static class EmailEvent extends BaseModel.TimedEvent {

        public long time;

        protected EmailEvent(long time) {
            super(System.currentTimeMillis());
            this.time = time;
        }
    }

    static class AvatarEvent extends BaseModel.TimedEvent {

        public String path;
        public long time;

        /**
         * path is the model's photo path on success and null on failure.
         */
        protected AvatarEvent(long time, String path) {
            super(System.currentTimeMillis());
            this.path = path;
            this.time = time;
        }
    }

    static class WxBindEvent extends BaseModel.TimedEvent {

        public long time;

        protected WxBindEvent(long time) {
            super(System.currentTimeMillis());
            this.time = time;
        }
    }

    static class QqBindEvent extends BaseModel.TimedEvent {

        public long time;

        protected QqBindEvent(long time) {
            super(System.currentTimeMillis());
            this.time = time;
        }
    }

    static class UnbindEvent extends BaseModel.TimedEvent {

        public int type;

        /**
         * type is the requested unbind type on success and 0 on failure.
         */
        protected UnbindEvent(int type) {
            super(System.currentTimeMillis());
            this.type = type;
        }
    }
}
