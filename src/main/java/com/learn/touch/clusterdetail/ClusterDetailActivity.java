/*
 * Screen for the cluster detail page; onCreate and onNewIntent add nothing and only pass through
 * to LTLoaderActivity, whose code decides what is shown.
 */
package com.learn.touch.clusterdetail;

import android.content.Intent;
import android.os.Bundle;

import com.learn.touch.app.LTLoaderActivity;

/**
 * 集群详情页
 * */

public class ClusterDetailActivity extends LTLoaderActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
