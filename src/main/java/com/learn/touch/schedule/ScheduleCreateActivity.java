/*
 * Activity for creating a task; its onCreate adds nothing to the base loader activity.
 */
package com.learn.touch.schedule;

import android.os.Bundle;

import com.learn.touch.app.LTLoaderActivity;

/***
 * 创建任务
 */
public class ScheduleCreateActivity extends LTLoaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
