// Stand-in for Baidu Mobile Stats (com.baidu.mobstat), which is not served: analytics are not rebuilt, so
// every call is a no-op.
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

public class StatService {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }
}
