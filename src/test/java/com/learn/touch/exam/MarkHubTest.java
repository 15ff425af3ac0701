/*
 * Checks the marking hub on two exams. On exam 404 answers are still unmarked, so the hub lists
 * each written question and each member, and the publish button stays disabled. Exam 405 is
 * reached from the exam page's toolbar and is fully marked, so publishing is enabled. Confirming
 * it sets the paper's status to 2. Handing the hub's result back finishes the exam page with
 * RESULT_OK.
 */
package com.learn.touch.exam;

import android.app.Activity;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static com.learn.touch.exam.Exam.*;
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
public class MarkHubTest {
    /** The marking hub lists questions and members; publishing opens once everything is marked. */
    @Test
    public void hubListsWhatIsLeftAndPublishesWhenDone() {
        TestApp.signIn(TEACHER);
        Activity hub = TestApp.open("tutorly://groupExamMark?groupId=20001&examId=404");
        List<String> shown = TestApp.texts(hub);
        assertTrue(shown.containsAll(List.of("第2题 解答题", "已批改 0/2 份", "第3题 解答题", "王同学", "待批改 2 题", "刘同学")));
        // Publishing stays disabled while any answer is unmarked, and exam 404 still has two
        // questions to mark.
        assertFalse(hub.findViewById(R.id.mark_submit).isEnabled());

        Activity exam = TestApp.open("tutorly://groupExam?id=405&title=第四单元测验");
        menu(exam, R.id.action_cluster_exam_mark);
        hub = TestApp.follow(exam);
        assertTrue(TestApp.texts(hub).containsAll(List.of("已批改 1/1 份", "已批改完")));
        assertTrue(hub.findViewById(R.id.mark_submit).isEnabled());
        tap(hub, "发布成绩");
        tapInDialog("发布");
        toasts("成绩已发布");
        assertEquals(2, exams().paper("405").status);
        // When the exam page receives the hub's result it closes itself and reports RESULT_OK.
        returnResult(hub, exam);
        assertTrue(exam.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
    }
}
