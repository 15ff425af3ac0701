/*
 * Drives a teacher's live answer end to end against the test server. callFromDetail signs up an
 * asker with a question, signs in a teacher, opens that question's detail page and taps its
 * interact item. It then returns the call offer that the asker's Peer receives over the IM relay.
 * The first test accepts the offer and follows the board screen until hangup; the second rejects
 * one call and lets a later one ring out. Both look up the live session through Live.live() using
 * the id carried in the offer's extra.
 */
package com.learn.touch.live;

import android.app.Activity;

import com.learn.server.AccountEndpoints;
import com.learn.server.LiveEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.rongcloud.IMInteractionCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import io.rong.imlib.Envelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A teacher's live answer, started from topic detail's interact item; the asker is the peer. */
@RunWith(AppTestRunner.class)
public class LiveAnswerTest {
    /**
     * Set by callFromDetail, so each test must call it before it reads these fields.
     */
    private TopicEndpoints.Topic question;
    private Peer asker;
    private Activity detail;

    @Test
    public void teacherCallsTheAskerAndOpensTheSharedBoard() {
        Envelope offer = callFromDetail();
        // The offer's extra is the app's interaction command, wrapped the way Peer.decodeText
        // unwraps it; its last history topic is the question that was just opened.
        IMInteractionCommand command = Peer.GSON.fromJson(Peer.decodeText(offer.extra), IMInteractionCommand.class);
        assertEquals("王老师", command.senderUsername);
        assertEquals(question.topicId, command.historyTopics[command.historyTopics.length - 1].topicId);
        // The command id keys the live session on the server, and that session's questionUserHash
        // must be the asker's id.
        LiveEndpoints.Quick quick = Live.live().find(command.id);
        assertEquals(asker.userId, quick.questionUserHash);

        asker.answer(offer, Envelope.CALL_ACCEPT, null);
        // Accepting makes the detail page start the board only asynchronously, so the test waits
        // for a started activity before following it.
        TestApp.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity board = TestApp.follow(detail);
        assertEquals(board.getString(R.string.call_start), ShadowToast.getTextOfLatestToast());
        assertTrue(quick.started > 0);
        assertEquals(Arrays.asList("FFFF0000 10,10-200,10"), TestApp.strokes(board.findViewById(R.id.canvas_view), 400));

        // The canvas_ok button ends the call: the asker gets a hangup with the same call id, and
        // the server then marks the session ended.
        board.findViewById(R.id.canvas_ok).performClick();
        assertEquals(offer.callId, asker.next(Envelope.CALL_HANGUP).callId);
        TestApp.await(() -> quick.ended > 0);
        // Settling lets the ended toast post before the latest toast is read.
        TestApp.settle();
        assertEquals(board.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedOrUnansweredCallIsCancelled() {
        Envelope offer = callFromDetail();
        LiveEndpoints.Quick quick = Live.live().find(
                Peer.GSON.fromJson(Peer.decodeText(offer.extra), IMInteractionCommand.class).id);
        // A hangup with reason REJECT means the asker declined; the session is cancelled and the
        // detail page toasts the reject text.
        asker.answer(offer, Envelope.CALL_HANGUP, "REJECT");
        TestApp.await(() -> quick.cancelled);
        TestApp.settle();
        assertEquals(detail.getString(R.string.answer_live_reject), ShadowToast.getTextOfLatestToast());

        // Shortens the ring timeout so that the second call, which the asker never answers, gives
        // up within the test and no board is started.
        System.setProperty("tutorly.call.ringTimeout", "500");
        TestApp.tap(detail, detail.getString(R.string.topic_detail_menu_interact));
        TestApp.toasts(detail.getString(R.string.answer_live_no_response));
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    /** The teacher opens the asker's question and taps the interact item: the asker's peer gets the call. */
    private Envelope callFromDetail() {
        // The asker and the question come first, then the teacher is created and signed in; the
        // Peer connects with the asker's id as its token, so it exists before the tap sends the
        // offer.
        AccountEndpoints.User user = Live.user("13700000011", "小明");
        question = Live.question(user);
        Live.user("13700000022", "王老师");
        TestApp.signIn("13700000022");
        asker = new Peer(user.id);
        detail = TestApp.open("tutorly://topicDetail?id=" + question.topicId);
        TestApp.tap(detail, detail.getString(R.string.topic_detail_menu_interact));
        return asker.next(Envelope.CALL_OFFER);
    }
}
