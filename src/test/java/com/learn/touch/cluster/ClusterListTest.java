/*
 * Checks the list states of the cluster tab: logged out, an owner with a pending join request, and
 * an applicant whose request still waits. Login is simulated in two steps. The test first signs in
 * on the fake server, then delivers RESULT_OK to the login request the tab started, and the tab
 * reloads. The approval test follows the new-requests row and checks the applicant's role on the
 * server.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.content.Intent;

import com.learn.server.AccountEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import static com.learn.touch.cluster.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterListTest {
    /** The tab asks for a login and lists the own groups after it. */
    @Test
    public void listsOwnClustersAfterLogin() {
        Activity home = clusterTab();
        assertTrue(TestApp.texts(home).contains("请先登录"));
        tap(home, "登录");
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        // The sign-in happens between the request and its result, so the reload triggered by the
        // result sees the signed-in account.
        TestApp.signIn(TEACHER);
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        // Settling runs the pending reload so the groups are on screen before they are checked.
        TestApp.settle();
        assertTrue(TestApp.texts(home).contains("初二数学互助圈"));
        assertTrue(TestApp.texts(home).contains("有新的入群申请，点击查看"));
    }

    /** The new-requests row opens the join requests; agreeing makes the applicant a member. */
    @Test
    public void ownerAgreesToJoinRequest() {
        TestApp.signIn(TEACHER);
        Activity home = clusterTab();
        tap(home, "有新的入群申请，点击查看");
        Activity approval = TestApp.follow(home);
        shows(approval, "张同学 申请加入 初二数学互助圈");
        tap(approval, "同意");
        shows(approval, "已同意");
        String applicant = TestApp.server().area(AccountEndpoints.class).byPhone(APPLICANT).id;
        // After agreement the applicant's role is 0, which differs from 2 after the admin grant in
        // ClusterMemberTest and from -1 for no membership.
        assertEquals(0, clusters().role(CLASS_GROUP, applicant));
    }

    /** A pending group of the user's own join request only says it waits for the owner. */
    @Test
    public void waitingJoinRequestOnlyToasts() {
        TestApp.signIn(APPLICANT);
        Activity home = clusterTab();
        tap(home, "初二数学互助圈");
        toasts("入群申请正在等待群主审核");
        // No started activity means the tap only toasted.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
