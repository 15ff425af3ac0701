/*
 * Creates a task through the three-step schedule flow as the group's owner. The owner skips the
 * start time, sets the end on date and time pickers, types the content and picks the public kind.
 * The test then checks the route opened at the end and the task stored on the fake server.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.learn.lib.util.CommonUtils;
import com.learn.server.ClusterEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.learn.touch.cluster.Screens.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ScheduleCreateTest {
    /** A manager creates a public task without a start time, then is back at the group. */
    @Test
    public void managerCreatesPublicTask() {
        TestApp.signIn(TEACHER);
        Activity start = TestApp.open("tutorly://schedulecreate?groupId=20001&manager=1");
        tap(start, "不设置开始时间");
        Activity end = TestApp.follow(start);
        ((DatePicker) end.findViewById(R.id.date_picker)).updateDate(2030, 0, 15);
        ((TimePicker) end.findViewById(R.id.time_picker)).setHour(18);
        ((TimePicker) end.findViewById(R.id.time_picker)).setMinute(0);
        // The button text shows the chosen end time; DatePicker months are zero-based, so month 0
        // appears as 01.
        tap(end, "结束时间：2030-01-15 18:00");
        Activity submit = TestApp.follow(end);
        ((EditText) submit.findViewById(R.id.schedule_edit)).setText("背诵第三单元课文");
        tap(submit, "提交");
        tapInDialog("公开任务");
        toasts("任务已创建");
        // After submitting, the flow returns to the group's detail route.
        assertEquals("clusterdetail{groupId=20001}", opened(submit));

        // Index 1 holds the new task because the seed already holds one.
        ClusterEndpoints.Task task = clusters().group(CLASS_GROUP).tasks.get(1);
        assertEquals("背诵第三单元课文", task.taskContent);
        assertEquals(1, task.type);
        // Skipping the start time stores 0.
        assertEquals(0, task.startTime);
        // The end is compared with CommonUtils.parseTime of the same text rather than with a fixed
        // number.
        assertEquals(CommonUtils.parseTime("2030-01-15 18:00"), task.endTime);
    }
}
