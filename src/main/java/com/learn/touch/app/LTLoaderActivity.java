/*
 * Hosts fragments and, right after the base onCreate, replaces its resource configuration with a
 * default one while keeping the current display metrics.
 */
package com.learn.touch.app;

import android.content.res.Configuration;
import android.os.Bundle;

import com.learn.lib.app.FragmentHostActivity;

public class LTLoaderActivity extends FragmentHostActivity {
    private void resetConfiguration() {
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        getResources().updateConfiguration(configuration,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetConfiguration();
    }
}
