/*
 * Walks through marking one question across members. Opening question 2 from the hub locks the
 * first member's answer. The other-score picker opens and is closed by back without leaving the
 * page. Scoring 0 saves the mark and moves on to the next member's answer, and a comment is
 * written for that member. Backing out unlocks the answer still open and reports RESULT_OK.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class MarkQuestionTest {
    /** A question marked answer by answer (batch), with the picker, a comment and the unlock on back. */
    @Test
    public void managerMarksAQuestionAnswerByAnswer() {
        TestApp.signIn(TEACHER);
        Activity hub = TestApp.open("tutorly://groupExamMark?groupId=20001&examId=404");
        tap(hub, "第2题 解答题");
        assertEquals("groupExamMarkDo{examId=404, groupId=20001, questionNo=2}", opened(hub));
        Activity marking = TestApp.follow(hub);
        assertTrue(TestApp.texts(marking).contains("第2题 王同学"));
        // The answer on screen is locked for this manager as soon as the marking page opens.
        assertTrue(exams().locked("404", userId(STUDENT), 2));

        tap(marking, "其他分数");
        NumberPicker picker = (NumberPicker) marking.findViewById(R.id.mark_score_picker);
        assertEquals(View.VISIBLE, marking.findViewById(R.id.score_select_area).getVisibility());
        // For question 2 the picker tops out at 9 and starts at 5.
        assertEquals(9, picker.getMaxValue());
        assertEquals(5, picker.getValue());
        // Back first closes the picker area, and the page itself must stay open.
        pressBack(marking);
        assertEquals(View.GONE, marking.findViewById(R.id.score_select_area).getVisibility());
        assertFalse(marking.isFinishing());

        tap(marking, "0分");
        menu(marking, R.id.action_mark_do);
        toasts("评分成功，下一份已打开");
        assertTrue(TestApp.texts(marking).contains("第2题 刘同学"));
        assertEquals(Integer.valueOf(0), exams().sheet(exams().paper("404"), userId(STUDENT)).marks.get(2));

        // The second sheet on the paper belongs to the member now on screen, and the comment and
        // lock checks below are keyed to that id.
        String former = exams().paper("404").sheets.get(1).userId;
        menu(marking, R.id.action_mark_comment);
        assertEquals("answer{examId=404, groupId=20001, memberId=" + former + ", questionNo=2, type=5}", opened(marking));
        returnResult(write(marking, "请写出求最小值的过程"), marking);
        assertTrue(TestApp.texts(marking).contains("请写出求最小值的过程"));

        assertTrue(exams().locked("404", former, 2));
        // Leaving the page releases the lock on the answer that is still open.
        pressBack(marking);
        assertFalse(exams().locked("404", former, 2));
        assertEquals(Activity.RESULT_OK, shadowOf(marking).getResultCode());
    }
}
