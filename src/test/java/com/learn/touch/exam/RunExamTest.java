/*
 * Covers a manager running exam 403 and how the page handles the server's replies to start and end
 * calls. Starting sets status 1. Relaunching the page shows the hand-in count, and a 15-second
 * poll refreshes it after a sheet is added on the server. Ending sets status 4 and finishes the
 * page. Destroying the page stops the poll, which is checked by the server seeing no request in 30
 * more seconds. The second test puts the server already in the requested state and expects only
 * the server's message and a page closed with RESULT_OK.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.os.Looper;

import com.learn.server.ExamEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.learn.touch.exam.Exam.*;
import static com.learn.touch.TestApp.opened;
import static com.learn.touch.TestApp.menu;
import static com.learn.touch.TestApp.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class RunExamTest {
    /** A manager starts an exam, watches it every 15 s, ends it, adds an explanation, opens marking. */
    @Test
    public void managerStartsMonitorsAndEndsAnExam() throws Exception {
        TestApp.signIn(TEACHER);
        Activity exam = TestApp.open("tutorly://groupExam?id=403&title=第三单元测验");
        // The end action is hidden before the exam has started.
        assertFalse(toolbar(exam).getMenu().findItem(R.id.action_cluster_exam_ended).isVisible());
        menu(exam, R.id.action_cluster_exam_start);
        tapInDialog("开始");
        toasts("考试已开始");
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        assertEquals(1, exams().paper("403").status);

        // The page is launched through a controller so it can later be paused, stopped and
        // destroyed, which the polling check needs.
        ActivityController<? extends Activity> running = launch("tutorly://groupExam?id=403&title=第三单元测验");
        exam = running.get();
        assertTrue(TestApp.texts(exam).contains("已交卷 0/1 人"));
        ExamEndpoints.Sheet handedIn = new ExamEndpoints.Sheet();
        handedIn.userId = userId(STUDENT);
        exams().paper("403").sheets.add(handedIn);
        // Advances the main looper by one poll interval so the refreshed count can pick up the
        // added sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Activity watched = exam;
        TestApp.await(() -> TestApp.texts(watched).contains("已交卷 1/1 人"));
        menu(exam, R.id.action_cluster_exam_ended);
        tapInDialog("结束");
        toasts("考试已结束");
        assertTrue(exam.isFinishing());
        assertEquals(4, exams().paper("403").status);
        running.pause().stop().destroy();
        // Records the server's last request time; if the destroyed page kept polling, the next 30
        // seconds would change it.
        long lastCall = TestApp.server().lastActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestApp.settle();
        assertEquals(lastCall, TestApp.server().lastActivity());

        exam = TestApp.open("tutorly://groupExam?id=403&title=第三单元测验");
        tap(row(exam, 0), "点击添加");
        assertEquals("answer{examId=403, groupId=20001, questionNo=1, type=4}", opened(exam));
        returnResult(write(exam, "幂函数的图像都过点 (1,1)"), exam);
        assertTrue(TestApp.texts(row(exam, 0)).contains("已添加简析，"));
        assertEquals("幂函数的图像都过点 (1,1)", exams().notes("403", 1, 4).get(0).topic.comment);
        menu(exam, R.id.action_cluster_exam_mark);
        assertEquals("groupExamMark{examId=403, groupId=20001}", opened(exam));
    }

    /** A start or an end the server has already done closes the page as done, with the server's word only. */
    @Test
    public void startOrEndTheServerHasDonePassesSilently() {
        TestApp.signIn(TEACHER);
        Activity exam = TestApp.open("tutorly://groupExam?id=403&title=第三单元测验");
        // Status 1 is set on the server directly, so the start request meets an exam that has
        // already started.
        exams().paper("403").status = 1;
        menu(exam, R.id.action_cluster_exam_start);
        tapInDialog("开始");
        toasts("考试已经开始了");
        assertTrue(exam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());

        exam = TestApp.open("tutorly://groupExam?id=402&title=第二单元测验");
        exams().paper("402").status = 4;
        menu(exam, R.id.action_cluster_exam_ended);
        tapInDialog("结束");
        toasts("考试已经结束了");
        assertTrue(exam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        // The normal success toast must not appear, since the server's own message is the only one
        // shown here.
        assertFalse(ShadowToast.showedToast("考试已结束"));
    }
}
