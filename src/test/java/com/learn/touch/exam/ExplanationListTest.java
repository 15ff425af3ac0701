/*
 * Drives the explanation list for question 1 of exam 401 as a manager: a stored explanation is
 * shown, the toolbar opens the add screen, a written answer is handed back, and the list must then
 * show the new text next to the old one.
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
import static com.learn.touch.TestApp.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class ExplanationListTest {
    /** A question's explanations list; a manager adds one and the list reloads with it. */
    @Test
    public void listsExplanationsAndReloadsAfterAdding() {
        TestApp.signIn(TEACHER);
        Activity list = TestApp.open("tutorly://groupExamExplain?type=5&groupId=20001&examId=401&questionNo=1");
        assertTrue(TestApp.texts(list).contains("函数的定义域是自变量能取的全部值。"));
        menu(list, R.id.action_cluster_exam_explain);
        // Adding goes through the answer route with type=4, while the list itself was opened with
        // type=5.
        assertEquals("answer{examId=401, groupId=20001, questionNo=1, type=4}", opened(list));
        returnResult(write(list, "注意分母不能为零"), list);
        assertTrue(TestApp.texts(list).contains("注意分母不能为零"));
        assertTrue(TestApp.texts(list).contains("函数的定义域是自变量能取的全部值。"));
    }
}
