package com.learn.touch.cluster;

import android.app.Activity;
import android.content.Intent;

import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.learn.touch.cluster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;

@RunWith(AppTestRunner.class)
public class ClusterSelectTest {
    /** Job 11: the question editor's group picker lists active groups and hands the pick back by broadcast. */
    @Test
    public void picksActiveClusterForQuestion() {
        TestApp.signIn(STUDENT);
        Activity select = TestApp.open("tutorly://clusterselect");
        tap(select, "初二数学互助圈");
        assertTrue(select.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("action.trans.data", sent.get(sent.size() - 1).getAction());
        assertEquals(20001L, sent.get(sent.size() - 1).getLongExtra("groupId", 0));
    }
}
