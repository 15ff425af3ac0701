/*
 * Keeps the current user's info for the whole process. On first use, it is read from JSON stored
 * under USER_INFO. fetchUserInfo sends a GET when logged in. A successful reply with a non-empty
 * phone replaces both the stored copy and the memory copy, then notifies listeners. A failure only
 * notifies listeners. Each setter changes one field and re-saves the JSON, or starts a fetch when
 * nothing is cached.
 */
package com.learn.touch.mine;

import android.text.TextUtils;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.app.LTApp;
import com.learn.touch.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class UserInfoManager implements RequestExecutor{
    public interface UserInfoListener {
        void onUserInfoUpdated();
        void onUserInfoError(String info);
    }

    private static UserInfoManager instance = null;

    private UserInfoBean.UserInfoData userInfo;
    private Request request;
    private List<UserInfoListener> listeners;

    private UserInfoManager() {
        // userInfo starts as whatever CommonUtils.fromJson yields for the stored USER_INFO string.
        // getUserInfo returns it until a fetch or clearUserInfo replaces it.
        this.userInfo = CommonUtils.fromJson(LTApp.resetConfiguration().getString("USER_INFO"), UserInfoBean.UserInfoData.class);
        listeners = new ArrayList<>();
    }

    /**
     * Created on first call, with a class lock so two threads do not both construct it.
     */
    public static UserInfoManager getInstance() {
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when logged out. A previous request is cancelled and then
     * replaced, so only the newest reply is matched in onSuccess.
     */
    public void fetchUserInfo() {
        if (LoginManager.getInstance().isLoggedIn()) {
            if (request != null) {
                LTApp.getInstance().getHttpService().cancel(request, this, true);
            }
            String url = ApiConfig.getInstance().getBaseUrl() + "/passport/info/index";
            request = HttpRequest.newGet(url, null, UserInfoBean.class);
            LTApp.getInstance().getHttpService().execute(request, this);
        }
    }

    /**
     * Clears both the stored copy and the memory copy, so getUserInfo returns null, which MineView
     * treats as logged out. Listeners are not notified.
     */
    public void clearUserInfo() {
        LTApp.resetConfiguration().putString("USER_INFO", null);
        this.userInfo = null;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The identity check drops replies to requests that have since been replaced.
        if (request == this.request) {
            UserInfoBean userInfoBean = (UserInfoBean) response.getData();
            // A reply without data or with an empty phone leaves the cache untouched and calls no
            // listener.
            if (userInfoBean != null && userInfoBean.data != null && !TextUtils.isEmpty(userInfoBean.data.phone)) {
                LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfoBean.data));
                this.userInfo = userInfoBean.data;
                // String literals are interned, so this block, the error loop and add/remove all
                // lock the same object.
                synchronized ("USER_INFO") {
                    for (UserInfoListener t : listeners) {
                        t.onUserInfoUpdated();
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        if (request == this.request) {
            synchronized ("USER_INFO") {
                for (UserInfoListener t : listeners) {
                    // Each listener receives the server message from the failed response.
                    t.onUserInfoError(response.getErrmsg());
                }
            }
        }
    }

    public void addListener(UserInfoListener listener) {
        synchronized ("USER_INFO") {
            // A listener already present is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(UserInfoListener listener) {
        synchronized ("USER_INFO") {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public UserInfoBean.UserInfoData getUserInfo() {
        return userInfo;
    }

    /**
     * An empty image is ignored. With no cached user, a fetch is started instead of building a
     * partial record.
     */
    public void setHeadImage(String headImage) {
        if (!TextUtils.isEmpty(headImage)) {
            if (userInfo != null) {
                userInfo.headImage = headImage;
                LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
            } else {
                fetchUserInfo();
            }
        }
    }

    /**
     * The status is stored as given. MineView passes the server status, or 4 after a revoke.
     */
    public void setValidateStatus(int status) {
        if (userInfo != null) {
            userInfo.isValidate = status;
            LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
        } else {
            fetchUserInfo();
        }
    }

    /**
     * Marks the name as set (1) along with the new name. An empty name is ignored.
     */
    public void setUsername(String username) {
        if (!TextUtils.isEmpty(username)) {
            if (userInfo != null) {
                userInfo.isSetName = 1;
                userInfo.username = username;
                LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
            } else {
                fetchUserInfo();
            }
        }
    }

    /**
     * The email is stored even when null or empty, unlike headImage and username.
     */
    public void setEmail(String email, int isEmail) {
        if (userInfo != null) {
            userInfo.email = email;
            userInfo.isEmail = isEmail;
            LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
        } else {
            fetchUserInfo();
        }
    }

    public void setPasswordSet(int passwordFlag) {
        if (userInfo != null) {
            userInfo.isPasswordSet = passwordFlag;
            LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
        } else {
            fetchUserInfo();
        }
    }

    public void setBindQQ(int isBindQQ) {
        if (userInfo != null) {
            userInfo.isBindQQ = isBindQQ;
            LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
        } else {
            fetchUserInfo();
        }
    }

    public void setBindWeChat(int isBindWeChat) {
        if (userInfo != null) {
            userInfo.isBindWeChat = isBindWeChat;
            LTApp.resetConfiguration().putString("USER_INFO", new Gson().toJson(userInfo));
        } else {
            fetchUserInfo();
        }
    }
}
