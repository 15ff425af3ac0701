// Stand-in for the Weibo SDK (old 4.x API, com.sina.weibo.sdk), which is not served; only the members this app calls.
// No Weibo client is reached: shareMessage sends nothing; the result intent Weibo sends back, handed to
// doResultIntent, answers by its extra "_weibo_resp_errcode" (0 success, 2 failure, else cancelled).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public WbShareHandler(Activity activity) {
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        int code = intent == null ? 1 : intent.getIntExtra("_weibo_resp_errcode", 1);
        if (code == 0) {
            callback.onWbShareSuccess();
        } else if (code == 2) {
            callback.onWbShareFail();
        } else {
            callback.onWbShareCancel();
        }
    }
}
