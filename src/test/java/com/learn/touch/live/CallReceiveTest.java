package com.learn.touch.live;

import android.app.Activity;
import android.view.KeyEvent;

import com.learn.server.AccountEndpoints;
import com.learn.server.LiveEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.rongcloud.RongCloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import io.rong.imlib.Envelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The asker's app called by a teacher (the peer): the call page, accepted or turned down. */
@RunWith(AppTestRunner.class)
public class CallReceiveTest {

    @Test
    public void askerTurnsACallDownThenAcceptsTheNextAndTheBoardOpens() {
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
        ring.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ring.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("REJECT", teacher.next(Envelope.CALL_HANGUP).reason);
        assertTrue(ring.isFinishing());

        String call = teacher.offer(me.id, Live.invitation(quick.hashId, question));
        Activity again = Live.opened();
        TestApp.tap(again, again.getString(R.string.call_accept));
        assertEquals(call, teacher.next(Envelope.CALL_ACCEPT).callId);
        Activity board = TestApp.follow(again);
        TestApp.await(() -> Live.strokes(board.findViewById(R.id.canvas_view)).equals(Arrays.asList("FFFF0000 10,10-200,10")));
    }

    @Test
    public void callWithoutHistoryTopicsIsIgnored() {
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        Peer teacher = new Peer(Live.user("13700000022", "王老师").id);
        TestApp.signIn("13700000011");
        TestApp.cityChosen();
        TestApp.open("tutorly://home");

        teacher.offer(me.id, Live.invitation("q1", (TopicEndpoints.Topic[]) null));
        TestApp.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNull(RongCloudManager.getInstance().getPendingCommand());
    }
}
