/*
 * Builds a dialog with the CustomLoadingDialog style whose content is the loading_dialog layout,
 * inflated without a parent and set before the constructor returns.
 */
package com.learn.touch.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.learn.touch.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity, R.style.CustomLoadingDialog);
        inflateContent(activity);
    }

    private void inflateContent(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null);
        setContentView(view);
    }
}
