/*
 * Reads the seeded group resource 301 as a student. The PDF view loads, and the page moved to is
 * restored after the activity is closed and opened again. Booking a paper copy first asks for an
 * email, then succeeds once the account has one. The discuss entry starts the question route with
 * the group id and a saved image file.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.net.Uri;

import com.learn.server.AccountEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.views.ClusterPDFView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import static com.learn.touch.cluster.Screens.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterResourceTest {
    /**
     * The same route is opened twice so the second open can restore the page the first one left.
     */
    private static final String ROUTE = "tutorly://groupResource?id=301&title=" + Uri.encode("函数复习讲义");

    /** The group's PDF is downloaded and shown, reopens at the page left, is booked and discussed. */
    @Test
    public void readsBooksAndDiscussesGroupPdf() {
        AccountEndpoints.User student = TestApp.signIn(STUDENT);
        Activity reader = TestApp.open(ROUTE);
        ClusterPDFView pdf = reader.findViewById(R.id.resource_pdfView);
        // The counter only reads "1 / 2" once the document has downloaded and rendered.
        TestApp.await(() -> TestApp.shownPage(pdf).equals("1 / 2"));
        // jumpTo is zero-based, so 1 is the second page, shown later as "2 / 2"; the full close
        // runs before reopening.
        pdf.jumpTo(1);
        close(reader);

        Activity again = TestApp.open(ROUTE);
        toasts("已跳转到上次阅读的第2页");
        assertEquals("2 / 2", TestApp.shownPage(again.findViewById(R.id.resource_pdfView)));

        tap(again, "预订纸质版");
        // Without an email on the account, booking offers the settings page instead.
        tapInDialog("去设置");
        assertEquals("setting{}", opened(again));
        // The test changes the user object returned by signIn, and the second booking then
        // succeeds with that email.
        student.email = "wang@example.com";
        tap(again, "预订纸质版");
        toasts("《函数复习讲义》已预订，将发送到 wang@example.com");

        tap(again, "讨论");
        Uri question = shadowOf(again).getNextStartedActivity().getData();
        assertEquals("question", question.getHost());
        assertEquals("20001", question.getQueryParameter("groupId"));
        // The image parameter names a file on disk that must not be empty.
        assertTrue(new File(question.getQueryParameter("image")).length() > 0);
    }
}
