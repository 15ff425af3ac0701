/*
 * Runs the seeded group's member list as its owner. A member's page first grants admin and then
 * removes the member, and the list must reflect each result handed back to it. The role read from
 * the server goes from 2 after the grant to -1 after removal.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.net.Uri;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.learn.touch.cluster.Screens.*;
import static org.junit.Assert.assertEquals;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterMemberTest {
    /** The owner makes a member an admin, then removes them; the list follows each result. */
    @Test
    public void ownerGrantsThenRemovesMember() {
        TestApp.signIn(TEACHER);
        String student = TestApp.server().area(com.learn.server.AccountEndpoints.class).byPhone(STUDENT).id;
        // The group name is Chinese text inside a query, so it is Uri-encoded.
        Activity members = TestApp.open("tutorly://clustermember?groupId=20001&manager=1&groupName=" + Uri.encode("初二数学互助圈"));
        shows(members, "群主（我）");
        Activity user = openMember(members);
        tap(user, "设为管理员");
        tapInDialog("确定");
        toasts("已设为管理员");
        assertEquals(2, clusters().role(CLASS_GROUP, student));
        // Closing the member page and returning its result makes the list reload and show the new
        // role label.
        user.findViewById(R.id.toolbar_close).performClick();
        TestApp.returnResult(user, members);
        shows(members, "管理员");

        user = openMember(members);
        tap(user, "移出本群");
        tapInDialog("移出");
        toasts("已移出本群");
        TestApp.returnResult(user, members);
        // Removal reloads the list asynchronously, hence the wait.
        TestApp.await(() -> !TestApp.texts(members).contains("王同学"));
        assertEquals(-1, clusters().role(CLASS_GROUP, student));
    }

    /**
     * Taps the member's row and follows the page it starts; it is called twice because the list is
     * rebuilt between the grant and the removal.
     */
    private Activity openMember(Activity members) {
        tap(members, "王同学");
        return TestApp.follow(members);
    }
}
