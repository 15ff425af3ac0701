/*
 * Covers two incoming calls that end without a call page: the asker declines on the ring page, or
 * the invitation carries no history topics and the app never shows a page. The teacher is a Peer
 * that sends the offer and reads back the hangup envelope with its reason. Both tests sign in and
 * open home before the teacher makes the offer.
 */
package com.learn.touch.live;

import android.app.Activity;

import com.learn.server.AccountEndpoints;
import com.learn.server.LiveEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;
import com.learn.touch.rongcloud.RongCloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.Envelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The asker's app called by a teacher (the peer): the call page turned down, or no page at all. */
@RunWith(AppTestRunner.class)
public class CallReceiveTest {

    @Test
    public void askerTurnsACallDown() {
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        TopicEndpoints.Topic question = Live.question(me);
        Peer teacher = new Peer(Live.user("13700000022", "王老师").id);
        TestApp.signIn("13700000011");
        TestApp.cityChosen();
        TestApp.open("tutorly://home");
        LiveEndpoints.Quick quick = Live.live().open(question.topicId, teacher.userId);

        teacher.offer(me.id, Live.invitation(quick.hashId, question));
        Activity ring = Live.opened();
        assertTrue(TestApp.texts(ring).contains("王老师 邀请你进行实时互动"));
        // Back on the ring page declines the call: the teacher gets a hangup with reason REJECT.
        TestApp.pressBack(ring);
        assertEquals("REJECT", teacher.next(Envelope.CALL_HANGUP).reason);
        assertTrue(ring.isFinishing());
    }

    @Test
    public void callWithoutHistoryTopicsIsIgnoredAndTheNextRingsThrough() {
        // Shortens the ring timeout before the first offer, so the unanswered call ends in time
        // for the checks below.
        System.setProperty("tutorly.call.ringTimeout", "500");
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        Peer teacher = new Peer(Live.user("13700000022", "王老师").id);
        TestApp.signIn("13700000011");
        TestApp.cityChosen();
        TestApp.open("tutorly://home");

        // The cast passes a null array rather than an array holding one null, so the invitation
        // has no history topics.
        teacher.offer(me.id, Live.invitation("q1", (TopicEndpoints.Topic[]) null));
        TestApp.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // No page was started and no command is pending, yet the peer still gets a hangup.
        assertNull(RongCloudManager.getInstance().getPendingCommand());
        assertEquals("NO_RESPONSE", teacher.next(Envelope.CALL_HANGUP).reason);

        // A second call with history opens the ring page, so the dropped call left nothing in its
        // way.
        teacher.offer(me.id, Live.invitation("q2", Live.question(me)));
        assertTrue(TestApp.texts(Live.opened()).contains("王老师 邀请你进行实时互动"));
    }
}
