/*
 * Unwraps a context down to the activity behind it, if any, and asks AndroidUtils whether that
 * activity is alive.
 */
package com.learn.touch.tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.learn.lib.util.AndroidUtils;

public final class ContextUtils {
    private ContextUtils() {
    }

    /**
     * An activity (or a context wrapping one) is alive until it finishes or is destroyed; other
     * contexts always are.
     */
    public static boolean isContextAlive(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would loop forever, so unwrapping stops there. A null
            // base also ends the loop and counts as alive.
            if (base == context) {
                break;
            }
            context = base;
        }
        return !(context instanceof Activity) || AndroidUtils.isActivityAlive((Activity) context);
    }
}
