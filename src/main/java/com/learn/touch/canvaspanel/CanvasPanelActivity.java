/*
 * Hosts the canvas panel as a popup activity and locks it to landscape when the launching intent's
 * "horizontal" extra is true.
 */
package com.learn.touch.canvaspanel;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.learn.touch.app.LTPopupActivity;

/**
 * 画板
 */

public class CanvasPanelActivity extends LTPopupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean horizontal = getIntent().getBooleanExtra("horizontal", false);
        if (horizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
