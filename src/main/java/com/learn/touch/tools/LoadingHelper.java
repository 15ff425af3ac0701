/*
 * Static fields hold the single dialog and the activity that owns it. Every show dismisses the old
 * dialog first, so two never stack.
 */
package com.learn.touch.tools;

import android.app.Activity;
import android.content.DialogInterface;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.views.LoadingDialog;

/**
 * One loading dialog for the whole app: show replaces any dialog still showing, dismiss closes it.
 */
public final class LoadingHelper {
    private static LoadingDialog dialog;
    private static Activity owner;

    private LoadingHelper() {
    }

    /**
     * Cancelable with back; the listener hears the cancel.
     */
    public static void show(Activity activity, DialogInterface.OnCancelListener listener) {
        show(activity, true, listener);
    }

    public static void show(Activity activity, boolean cancelable, DialogInterface.OnCancelListener listener) {
        dismiss();
        // A finishing or destroyed activity gets no dialog, and the previous one is already gone.
        if (!AndroidUtils.isActivityAlive(activity)) {
            return;
        }
        owner = activity;
        dialog = new LoadingDialog(activity);
        dialog.setCancelable(cancelable);
        // Touching outside never cancels, even when back may.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            // The window of an activity that is no longer alive is left alone, but both references
            // are still dropped so the activity is not held.
            if (dialog.isShowing() && AndroidUtils.isActivityAlive(owner)) {
                dialog.dismiss();
            }
            dialog = null;
            owner = null;
        }
    }
}
