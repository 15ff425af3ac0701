/*
 * Checks that the app's IM connection follows the login session and page visibility, and that an
 * IM push reaches the user. The first test watches the server's record of the user's presence
 * through sign-in, a pause and resume of home, and a session the server no longer knows. The
 * second test queues a push before sign-in. It then follows that push from the broadcast, to the
 * notification, to the started home screen.
 */
package com.learn.touch.live;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.learn.lib.data.cookie.CookieManager2;
import com.learn.server.AccountEndpoints;
import com.learn.server.ImEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;
import com.learn.touch.home.HomeActivity;
import com.learn.touch.login.LoginManager;
import com.learn.touch.rongcloud.RongCloudReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The IM connection over the app's life (RongCloudManager), and the push receiver. */
@RunWith(AppTestRunner.class)
public class RongCloudTest {

    @Test
    public void imConnectsAfterLoginWhilePagesShowAndLeavesWhenTheSessionEnds() {
        // Presence is read directly from the server's IM area, so each assertion reflects the
        // connection the app actually holds.
        ImEndpoints im = TestApp.server().area(ImEndpoints.class);
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        TestApp.cityChosen();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TestApp.settle();
        // Before sign-in, the home page alone must not connect.
        assertFalse(im.online(me.id));
        TestApp.signIn("13700000011");
        assertTrue(im.online(me.id));

        home.pause();
        // Advances the main looper 200 ms past the pause so any delayed disconnect can run; the
        // wait then polls until the server sees the user offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestApp.await(() -> !im.online(me.id));
        home.resume();
        TestApp.await(() -> im.online(me.id));

        // the server has forgotten the session: the next call that needs it ends the app's session
        CookieManager2.getInstance().putCookie(TestApp.server().url(), "TSESSION=gone");
        TestApp.open("tutorly://topiclist?type=4");
        TestApp.await(() -> !im.online(me.id));
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void pushSentWhileAwayIsShownOnceConnectedAndItsTapOpensTheApp() throws Exception {
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        // Queued while the user is not connected, so it can only arrive after sign-in connects.
        TestApp.server().area(ImEndpoints.class).push(me.id, "新回答", "王老师回答了你的问题");
        TestApp.signIn("13700000011");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast is the delivered push, and the app's RongCloudReceiver must be
        // the first receiver registered for it.
        Intent push = sent.get(sent.size() - 1);
        assertEquals(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, push.getAction());
        assertEquals("王老师回答了你的问题",
                ((PushNotificationMessage) push.getSerializableExtra(PushMessageReceiver.EXTRA_MESSAGE)).getPushContent());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).get(0) instanceof RongCloudReceiver);

        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("新回答", shadowOf(shown).getContentTitle());
        assertEquals("王老师回答了你的问题", shadowOf(shown).getContentText());
        // Sending the notification's pending intent fires the clicked broadcast, which leads to
        // HomeActivity being started.
        shown.contentIntent.send();
        TestApp.settle();
        assertEquals(PushMessageReceiver.ACTION_MESSAGE_CLICKED, sent.get(sent.size() - 1).getAction());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
