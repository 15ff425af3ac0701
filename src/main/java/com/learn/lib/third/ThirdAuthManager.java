/*
 * Holds the process-wide third-party login setup. Its constructor registers the Weibo SDK and the
 * WeChat API once. The login methods start ThirdLoginActivity with a "type" extra and store the
 * caller's callback here. ThirdLoginActivity later reads that callback through getCallback to
 * deliver the result, and clears it when it is destroyed, so a stored callback serves one login
 * screen.
 */
package com.learn.lib.third;

import android.app.Activity;
import android.content.Intent;

import com.learn.lib.R;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.third.login.ThirdLoginActivity;
import com.learn.lib.util.AndroidUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ThirdAuthManager {
    private static ThirdAuthManager instance = null;

    private IWXAPI wxApi = null;
    /**
     * Set only after the login screen has been started; a later login call replaces it.
     */
    private LoginCallback callback = null;

    private ThirdAuthManager() {
        WbSdk.install(RouterApplication.getInstance(),
                new AuthInfo(RouterApplication.getInstance(),
                        "YOUR_WEIBO_APP_KEY", "https://www.app.example",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        wxApi = WXAPIFactory.createWXAPI(RouterApplication.getInstance(), "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    public static ThirdAuthManager getInstance() {
        if (instance == null) {
            // The second check under the lock stops two threads that both saw null from building
            // two instances.
            synchronized (ThirdAuthManager.class) {
                if (instance == null) {
                    instance = new ThirdAuthManager();
                }
            }
        }
        return instance;
    }

    public void loginWithWeChat(Activity activity, LoginCallback callback) {
        // When WeChat is missing, only a toast is shown and any earlier callback stays in place.
        if (! wxApi.isWXAppInstalled()) {
            AndroidUtils.showToastById(R.string.wx_not_install);
        }
        else {
            Intent intent = new Intent(activity, ThirdLoginActivity.class);
            intent.putExtra("type", "wx");
            activity.startActivity(intent);
            this.callback = callback;
        }
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void loginWithQQ(Activity activity, LoginCallback callback) {
        Intent intent = new Intent(activity, ThirdLoginActivity.class);
        intent.putExtra("type", "qq");
        activity.startActivity(intent);
        this.callback = callback;
    }

    public LoginCallback getCallback() {
        return callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public interface LoginCallback {
        void onWxCode(String code);
        void onQqLogin(String openId, String accessToken);
    }

}
