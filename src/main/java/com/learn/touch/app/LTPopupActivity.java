/*
 * Behaves like LTLoaderActivity; its onCreate only calls through to it.
 */
package com.learn.touch.app;

import android.os.Bundle;

public class LTPopupActivity extends LTLoaderActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
