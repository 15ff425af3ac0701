/*
 * Keeps the process-wide login token: a lazily created singleton restores it from the LOGIN_TOKEN
 * config entry, and login or saveLoginData persists it as JSON and starts user-info and RongCloud
 * setup. Logout clears it. Registered listeners hear 1 after each successful save and 0 after
 * every logout.
 */
package com.learn.touch.login;

import android.text.TextUtils;

import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.LTApp;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.rongcloud.RongCloudManager;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class LoginManager {
    /**
     * Guarded by locking on the "LOGIN_TOKEN" string literal; literals are interned, so every
     * block here shares one monitor.
     */
    private     List<LoginListener> listeners = new ArrayList<>();

    public static interface LoginListener {
        public void onLoginStateChanged(int status);
    }

    private LoginManager() {
        loginData = CommonUtils.fromJson(LTApp.resetConfiguration().getString("LOGIN_TOKEN"), LoginBean.LoginData.class);
    }
    private static LoginManager instance = null;
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }
    private LoginBean.LoginData loginData;

    public void saveLoginData(LoginBean.LoginData data) {
        // A null data or empty token is ignored entirely: nothing is stored and no listener is
        // told.
        if (data != null && !TextUtils.isEmpty(data.token)) {
            loginData = data;
            LTApp.resetConfiguration().putString("LOGIN_TOKEN",new Gson().toJson(data));
            // Runs after the token is in memory and storage, so getToken already returns the new
            // value during these calls.
            UserInfoManager.getInstance().fetchUserInfo();
            RongCloudManager.getInstance().connect();
            synchronized ("LOGIN_TOKEN") {
                for(LoginListener listener : listeners) {
                    listener.onLoginStateChanged(1);
                }
            }
        }
    }

    public void addListener(LoginListener listener) {
        synchronized ("LOGIN_TOKEN") {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void login(String token) {
        LoginBean.LoginData data = new LoginBean.LoginData(token);
        saveLoginData(data);
    }

    /**
     * Notifies listeners with 0 even when no one was logged in.
     */
    public void logout() {
        LTApp.resetConfiguration().putString("LOGIN_TOKEN",null);
        loginData = null;
        synchronized ("LOGIN_TOKEN") {
            for(LoginListener listener : listeners) {
                listener.onLoginStateChanged(0);
            }
        }
    }

    public void removeListener(LoginListener listener) {
        synchronized ("LOGIN_TOKEN") {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Returns an empty string, never null, when no login data is loaded.
     */
    public String getToken() {
        return loginData == null ? "" : loginData.token;
    }

    public boolean isLoggedIn() {
        return loginData != null && !TextUtils.isEmpty(loginData.token);
    }
}
