/*
 * Activity subclass of LTLoaderActivity that adds no behaviour; its onCreate only defers to the
 * parent.
 */
package com.learn.touch.web;

import android.os.Bundle;

import com.learn.touch.app.LTLoaderActivity;

public class WebActivity extends LTLoaderActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
