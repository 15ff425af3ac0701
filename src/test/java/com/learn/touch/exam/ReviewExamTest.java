/*
 * Runs a member through published exam 401. The header shows the score. The choice row marks the
 * picked option as selected and frames the correct one. Each row opens its own screen: the
 * explanation list, the canvas viewer for a drawn answer, the album gallery for a picture answer,
 * and the question route with an image file for discussion.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.topic.TopicMedia;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import static com.learn.touch.exam.Exam.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;

@RunWith(AppTestRunner.class)
public class ReviewExamTest {
    /** A member reviews a published exam: answers, scores, written answers, explanations, discussion. */
    @Test
    public void memberReviewsPublishedResult() {
        TestApp.signIn(STUDENT);
        Activity exam = TestApp.open("tutorly://groupExam?id=401&title=第一单元测验");
        assertTrue(TestApp.texts(exam).contains("成绩已发布，得分 73/100"));
        View choice = row(exam, 1);
        assertTrue(choice.findViewById(R.id.exam_button1_button).isSelected());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.exam_button3_rectangle).getVisibility());
        assertTrue(TestApp.texts(choice).contains("方框为正确答案，高亮为所选答案"));

        tap(row(exam, 0), "点击查看");
        assertEquals("groupExamExplain{examId=401, groupId=20001, questionNo=1, type=5}", opened(exam));

        assertTrue(TestApp.texts(row(exam, 3)).contains("得分：15分"));
        tap(row(exam, 3), "查看");
        // The canvas route starts asynchronously, so the test polls until it is the next started
        // activity.
        TestApp.await(() -> shadowOf(exam).peekNextStartedActivity().getData().getHost().equals("canvas"));
        // The topic id comes from the member's sheet entry for question 4, which ties row index 3
        // to that question.
        assertEquals("canvas{topicId=" + exams().sheet(exams().paper("401"), userId(STUDENT)).topics.get(4) + ", type=1}", opened(exam));

        tap(row(exam, 4), "查看");
        TestApp.await(() -> shadowOf(exam).peekNextStartedActivity().getData().getHost().equals("albumGallery"));
        Intent gallery = shadowOf(exam).getNextStartedActivity();
        // The gallery is given a record file that must already exist on disk.
        assertTrue(new File(gallery.getStringExtra("record")).exists());
        row(exam, 4).findViewById(R.id.author_medias_single_pic).performClick();
        gallery = shadowOf(exam).getNextStartedActivity();
        // Tapping the single picture opens the gallery again at position 0, with the answer image
        // as its first album.
        assertEquals("answer.png", ((TopicMedia[]) gallery.getSerializableExtra("albums"))[0].name);
        assertEquals(0, gallery.getIntExtra("position", -1));

        tap(exam, "讨论");
        String image = shadowOf(exam).peekNextStartedActivity().getData().getQueryParameter("image");
        assertEquals("question{groupId=20001, image=" + image + "}", opened(exam));
        // The image path is read off the started intent and must point at a non-empty file.
        assertTrue(new File(image).length() > 0);
    }
}
