/*
 * Covers the create-group entry of the cluster tab for three kinds of account: a verified teacher,
 * an unverified phone and a partner whose group stays pending. Each test signs in and opens the
 * tab through Screens. It taps the menu item and answers the dialogs by their button text. It then
 * checks both the screen and the fake server's ClusterEndpoints. A new group is looked up as
 * CLASS_GROUP + 1, so the tests rely on the server giving it the id after the seeded group's.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.widget.EditText;

import com.learn.server.ClusterEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.learn.touch.cluster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterCreateTest {
    /** A verified teacher creates a group from the tab's menu; a name is required. */
    @Test
    public void verifiedTeacherCreatesCluster() {
        TestApp.signIn(TEACHER);
        Activity home = clusterTab();
        tap(home, "创建班群");
        // Submitting with no name only toasts; no group is created on the server, as the next
        // check shows.
        tapInDialog("创建");
        assertEquals("请输入班群名称", ShadowToast.getTextOfLatestToast());
        assertNull(clusters().group(CLASS_GROUP + 1));

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cluster_create_edit_name)).setText(" 物理竞赛 ");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cluster_create_edit_course)).setText("物理");
        // The name was typed with surrounding spaces, and the list must still show it.
        tapInDialog("创建");
        toasts("班群创建成功");
        shows(home, "物理竞赛");
        ClusterEndpoints.Group created = clusters().group(CLASS_GROUP + 1);
        assertEquals("物理", created.subject);
        // A verified creator's group is stored with status 1.
        assertEquals(1, created.status);
    }

    /** An unverified user is sent to verification instead of the create dialog. */
    @Test
    public void unverifiedUserIsAskedToVerify() {
        // This phone is none of the seeded accounts in Screens, so it has no verification.
        TestApp.signIn("13712345678");
        Activity home = clusterTab();
        tap(home, "创建班群");
        tapInDialog("去认证");
        // Instead of the create dialog, the verification route is started.
        assertEquals("tutorly://validate", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** A partner's group waits for the partner's verification: tapped, it offers verification or deletion. */
    @Test
    public void pendingClusterOffersDelete() {
        TestApp.signIn(PARTNER);
        Activity home = clusterTab();
        tap(home, "创建班群");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cluster_create_edit_name)).setText("课外阅读");
        tapInDialog("创建");
        // A partner's new group shows the pending hint rather than becoming active.
        shows(home, "完成身份认证后班群才会生效");

        tap(home, "课外阅读");
        // The first dialog offers deletion and the second confirms dissolving; both must be
        // answered in that order.
        tapInDialog("删除班群");
        tapInDialog("解散");
        toasts("班群已解散");
        assertNull(clusters().group(CLASS_GROUP + 1));
        // The list refreshes asynchronously, so the test waits for the name to disappear instead
        // of asserting at once.
        TestApp.await(() -> !TestApp.texts(home).contains("课外阅读"));
    }
}
