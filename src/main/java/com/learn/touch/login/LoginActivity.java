/*
 * Hosts the login flow in a full-screen loader activity, calling ActivityHelper.setup after the
 * base onCreate has run.
 */
package com.learn.touch.login;

import android.os.Bundle;

import com.learn.touch.app.LTLoaderActivity;
import com.learn.touch.tools.ActivityHelper;

public class LoginActivity extends LTLoaderActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(this);
    }
}
