// Stand-in for the QQ Connect SDK (com.tencent.tauth), which is not served; only the members this app calls.
// No QQ client is reached: login and share answer the listener on the main thread as cancelled, unless a
// test has set a result with setResult (a JSONObject or JSON String answers onComplete, a UiError onError).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    private static Object result;
    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Sets what the next login or share answers (null: cancelled). */
    public static void setResult(Object value) {
        result = value;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        answer(listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener);
    }

    private void answer(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResultData(0, Activity.RESULT_CANCELED, null, listener);
            }
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Request code, result code and intent are ignored: only the value left by setResult
        // decides, and it is cleared after one answer; QQ's reads the returned intent.
        Object value = result;
        result = null;
        if (value instanceof UiError) {
            listener.onError((UiError) value);
        } else if (value != null) {
            try {
                listener.onComplete(value instanceof String ? new org.json.JSONObject((String) value) : value);
            } catch (org.json.JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        } else {
            listener.onCancel();
        }
        return true;
    }
}
