// Stand-in for the Weibo SDK (old 4.x API, com.sina.weibo.sdk), which is not served; only the members this app calls.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    /**
     * Keeps nothing here, unlike Weibo's install, which keeps the AuthInfo for the SDK.
     */
    public static void install(Context context, AuthInfo info) {
    }
}
