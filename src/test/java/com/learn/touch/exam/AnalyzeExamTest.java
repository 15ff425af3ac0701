/*
 * Opens the analysis of seeded exam 401 as the group's owner. The toolbar menu leads to a page
 * whose web view loads the server's analysis HTML. The test fetches that page itself, with the
 * cookies the app set for it, to check one table row. The scores tab lists members' scores.
 * Tapping a member opens that member's paper through the groupExam route with a memberId, where
 * the answer card shows the score without grading and the analyze menu item is hidden.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import static com.learn.touch.exam.Exam.*;
import static com.learn.touch.TestApp.opened;
import static com.learn.touch.TestApp.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;

@RunWith(AppTestRunner.class)
public class AnalyzeExamTest {
    /** A manager opens the analysis of a published exam: its statistics page and the members' scores. */
    @Test
    public void managerSeesStatisticsAndScores() throws Exception {
        TestApp.signIn(TEACHER);
        Activity exam = TestApp.open("tutorly://groupExam?id=401&title=第一单元测验");
        menu(exam, R.id.action_cluster_exam_analyze);
        Activity analysis = TestApp.follow(exam);
        assertTrue(TestApp.texts(analysis).contains("第一单元测验 成绩分析"));
        // The web view only records the URL it was asked to load, so the test reads it from the
        // shadow.
        String page = shadowOf((WebView) analysis.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(TestApp.server().url() + "/files/exam/analyse_401.html", page);
        URLConnection web = new URL(page).openConnection();
        // The fetch carries the cookie the app stored for that URL.
        web.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
        try (InputStream in = web.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // One table row must appear exactly as written.
            assertTrue(html.contains("<td>4</td><td>填空题</td><td>20</td><td>15.0</td>"));
        }

        tap(analysis, "成绩");
        assertTrue(TestApp.texts(analysis).contains("得分 73/100"));
        tap(analysis, "王同学");
        // memberId is the student's server id, not the phone.
        assertEquals("groupExam{id=401, memberId=" + userId(STUDENT) + "}", opened(analysis));
        Activity paper = TestApp.follow(analysis);
        // Row 3 of the member's paper shows the given score and no grading control.
        assertTrue(TestApp.texts(row(paper, 3)).contains("得分：15分"));
        assertFalse(TestApp.texts(row(paper, 3)).contains("评分"));
        assertFalse(toolbar(paper).getMenu().findItem(R.id.action_cluster_exam_analyze).isVisible());
    }
}
