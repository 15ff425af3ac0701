/*
 * Adds nothing to LTLoaderActivity; onCreate only calls the superclass.
 */
package com.learn.touch.app;

import android.os.Bundle;

public class LTNormalActivity extends LTLoaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
