/*
 * Hosts the login flow in a popup-style activity, calling ActivityHelper.setup after the base
 * onCreate.
 */
package com.learn.touch.login;

import android.os.Bundle;

import com.learn.touch.app.LTPopupActivity;
import com.learn.touch.tools.ActivityHelper;

public class LoginPopupActivity extends LTPopupActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(this);
    }
}
