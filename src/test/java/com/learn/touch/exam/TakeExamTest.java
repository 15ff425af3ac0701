/*
 * Takes exam 402 as a member and checks what submitting sends and when it is refused. The first
 * test reaches the exam through the home tabs and the group detail page. It answers a
 * single-choice, a multiple-choice and a written question, deletes and rewrites the written
 * answer, then submits and reads back the saved sheet. The second test shows the confirmation that
 * lists unanswered questions. Once the server already holds a sheet for the member, it expects a
 * refusal that hides submit and keeps the page open.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.content.Intent;

import com.learn.server.ExamEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.learn.touch.exam.Exam.*;
import static com.learn.touch.TestApp.opened;
import static com.learn.touch.TestApp.menu;
import static com.learn.touch.TestApp.returnResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class TakeExamTest {
    /** From the group's exam tab a member takes the running exam and hands it in. */
    @Test
    public void memberAnswersAndSubmits() {
        TestApp.signIn(STUDENT);
        TestApp.cityChosen();
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestApp.settle();
        tap(home, "班群");
        tap(home, "初二数学互助圈");
        Activity detail = TestApp.follow(home);
        tap(detail, "考试");
        tap(detail, "第二单元测验");
        Activity exam = TestApp.follow(detail);
        assertEquals("1 / 2", TestApp.shownPage(exam.findViewById(R.id.exam_pdfView)));

        // Tapping B and then C on this single-choice row leaves only C, stored as index 2 under
        // question 1.
        tap(row(exam, 0), "B");
        tap(row(exam, 0), "C");
        // On row 1 both A and E stay selected, stored as {0, 4} under question 2.
        tap(row(exam, 1), "A");
        tap(row(exam, 1), "E");
        tap(row(exam, 2), "点击作答");
        assertEquals("answer{examId=402, groupId=20001, questionNo=3, type=3}", opened(exam));
        returnResult(write(exam, "第一稿"), exam);
        tap(row(exam, 2), "删除");
        tapInDialog("删除");
        // Deleting the draft removes the stored note for question 3, so the sheet can refer only
        // to the answer written afterwards.
        assertTrue(exams().notes("402", 3, 3).isEmpty());
        tap(row(exam, 2), "点击作答");
        returnResult(write(exam, "y=2^x 在 R 上单调递增"), exam);
        assertTrue(TestApp.texts(row(exam, 2)).contains("y=2^x 在 R 上单调递增"));

        menu(exam, R.id.action_cluster_exam_submit);
        tapInDialog("交卷");
        toasts("交卷成功");
        assertTrue(exam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        ExamEndpoints.Sheet sheet = exams().sheet(exams().paper("402"), userId(STUDENT));
        assertArrayEquals(new int[]{2}, sheet.options.get(1));
        assertArrayEquals(new int[]{0, 4}, sheet.options.get(2));
        // The sheet's topic for question 3 is the id of the note written last.
        assertEquals(exams().notes("402", 3, 3).get(0).topic.topicId, sheet.topics.get(3));
    }

    /** Submitting lists the unanswered numbers first; a paper the server already holds hides submit. */
    @Test
    public void submitListsUnansweredAndStopsWhenAlreadyHandedIn() {
        TestApp.signIn(STUDENT);
        Activity exam = TestApp.open("tutorly://groupExam?id=402&title=第二单元测验");
        tap(row(exam, 1), "B");
        menu(exam, R.id.action_cluster_exam_submit);
        // Only question 2 has an answer, so questions 1 and 3 are listed as unanswered.
        assertTrue(TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("第1、3题尚未作答，确定交卷吗？"));
        tapInDialog("再检查一下");
        // Choosing to check again sends nothing, so the server holds no sheet for the member.
        assertNull(exams().sheet(exams().paper("402"), userId(STUDENT)));

        ExamEndpoints.Sheet elsewhere = new ExamEndpoints.Sheet();
        elsewhere.userId = userId(STUDENT);
        // A sheet for the member is placed on the server before submitting again.
        exams().paper("402").sheets.add(elsewhere);
        menu(exam, R.id.action_cluster_exam_submit);
        tapInDialog("仍然交卷");
        toasts("你已经交过卷了");
        assertFalse(toolbar(exam).getMenu().findItem(R.id.action_cluster_exam_submit).isVisible());
        assertFalse(exam.isFinishing());
    }
}
