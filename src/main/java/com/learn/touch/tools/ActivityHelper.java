/*
 * Static-only holder for window settings shared by activities; the private constructor keeps it
 * from being instantiated.
 */
package com.learn.touch.tools;

import android.app.Activity;
import android.view.WindowManager;

public final class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * Window set-up of the login hosts: the page resizes above the soft keyboard, so the input
     * fields and buttons stay visible.
     */
    public static void setup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
