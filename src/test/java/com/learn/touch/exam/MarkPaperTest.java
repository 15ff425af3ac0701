/*
 * Follows one member's paper from the hub's per-member tab. The hub opens the paper with
 * needMark=1. The paper's row 1 is unscored and opens the scoring screen for question 2. Scoring
 * 10 puts the score in the result intent and stores it on the member's sheet. Backing out of the
 * paper reports RESULT_OK, so the hub's count of questions left drops from 2 to 1.
 */
package com.learn.touch.exam;

import android.app.Activity;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.learn.touch.exam.Exam.*;
import static com.learn.touch.TestApp.opened;
import static com.learn.touch.TestApp.menu;
import static com.learn.touch.TestApp.pressBack;
import static com.learn.touch.TestApp.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class MarkPaperTest {
    /** From the hub's member tab a manager scores a member's written answer; the score shows back. */
    @Test
    public void managerScoresAMembersWrittenAnswer() {
        TestApp.signIn(TEACHER);
        Activity hub = TestApp.open("tutorly://groupExamMark?groupId=20001&examId=404");
        tap(hub, "按人批改");
        tap(hub, "王同学");
        // The member id is looked up at run time because both the routes and the stored sheet are
        // keyed by it.
        String student = userId(STUDENT);
        assertEquals("groupExam{id=404, memberId=" + student + ", needMark=1}", opened(hub));
        Activity paper = TestApp.follow(hub);
        assertTrue(TestApp.texts(row(paper, 1)).contains("未评分"));
        tap(row(paper, 1), "评分");
        assertEquals("groupExamMarkDo{examId=404, groupId=20001, memberId=" + student + ", questionNo=2}", opened(paper));
        Activity marking = TestApp.follow(paper);
        assertTrue(TestApp.texts(marking).contains("第2题 王同学"));
        assertTrue(TestApp.texts(marking).contains("x=2 时取最小值 3"));
        tap(marking, "10分");
        menu(marking, R.id.action_mark_do);
        toasts("评分成功");
        // getIntExtra returns the -1 default when the extra is absent or not an int, so this also
        // proves the score is sent as an int.
        assertEquals(10, shadowOf(marking).getResultIntent().getIntExtra("score", -1));
        returnResult(marking, paper);
        assertTrue(TestApp.texts(row(paper, 1)).contains("已评分"));
        assertEquals(Integer.valueOf(10), exams().sheet(exams().paper("404"), student).marks.get(2));

        pressBack(paper);
        assertEquals(Activity.RESULT_OK, shadowOf(paper).getResultCode());
        returnResult(paper, hub);
        assertTrue(TestApp.texts(hub).contains("待批改 1 题"));
    }
}
