/*
 * Runs a full accepted call against a scripted teacher Peer and checks the shared board in both
 * directions. The test server holds the asker, the teacher, a question whose canvas has one red
 * line, and a live interval. The teacher offers the call, the asker accepts on the ring page, and
 * the call page's board loads the question's canvas. Each local action must produce the next
 * operation the peer reads, and each operation the peer sends must change the board, so the steps
 * run in strict order with an await after every send. Strokes are compared in canvas units of a
 * 400-wide canvas.
 */
package com.learn.touch.live;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.learn.server.AccountEndpoints;
import com.learn.server.LiveEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.DrawMedia;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.canvaspanel.model.SetCanvas;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.rongcloud.callcanvas.LiveCanvasView;
import com.learn.touch.topic.TopicMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import io.rong.imlib.Envelope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared board of a call the asker's app took: every operation reaches the other side (the peer). */
@RunWith(AppTestRunner.class)
public class CallCanvasTest {

    @Test
    public void boardOperationsTravelBothWaysUntilTheTeacherHangsUp() throws Exception {
        AccountEndpoints.User me = Live.user("13700000011", "小明");
        TopicEndpoints.Topic question = Live.question(me);
        Peer teacher = new Peer(Live.user("13700000022", "王老师").id);
        TestApp.signIn("13700000011");
        TestApp.cityChosen();
        TestApp.open("tutorly://home");
        LiveEndpoints.Quick quick = Live.live().open(question.topicId, teacher.userId);
        teacher.offer(me.id, Live.invitation(quick.hashId, question));
        Activity ring = Live.opened();
        TestApp.tap(ring, ring.getString(R.string.call_accept));
        // The accept envelope is kept so the teacher can hang up that same call at the end.
        Envelope call = teacher.next(Envelope.CALL_ACCEPT);
        Activity page = TestApp.follow(ring);
        LiveCanvasView board = page.findViewById(R.id.canvas_view);
        // The question's canvas has loaded once the board shows its single red line in 400-unit
        // coordinates.
        TestApp.await(() -> TestApp.strokes(board, 400).equals(Collections.singletonList("FFFF0000 10,10-200,10")));
        // Pixels per canvas unit: for a board 800 px wide it is 2, so canvas point 20,50 is pixel
        // 40,100.
        float unit = board.getWidth() / 400f;

        // strokes both ways, the teacher's erased again
        TestApp.stroke(board, 20 * unit, 50 * unit, 300 * unit, 50 * unit);
        CanvasOperation drawn = teacher.nextOperation();
        assertEquals(1, drawn.type);
        // The outgoing path is in canvas units, with extra points between its ends, so only the
        // start and end are matched, each allowing trailing zeros.
        assertTrue(Peer.GSON.fromJson(drawn.content, DrawLine.class).path.matches("M20\\.0*,50\\.0*L.*L300\\.0*,50\\.0*"));
        // The peer's line is sent with type 1, like the local stroke, and drawn in the canvas
        // units it carries.
        teacher.sendOperation(me.id, 1, line("T1", "M20,100L300,100", "FF0000FF"));
        TestApp.await(() -> TestApp.strokes(board, 400).contains("FF0000FF 20,100-300,100"));
        EraseLine erase = new EraseLine();
        erase.ids = new String[]{"T1"};
        teacher.sendOperation(me.id, 2, erase);
        // After T1 is erased, two strokes remain: the question's red line and the local stroke.
        TestApp.await(() -> TestApp.strokes(board, 400).size() == 2);

        // clear (confirmed) and enlarge go out
        page.findViewById(R.id.canvas_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing is sent as one erase with isAll 1 and empties the board locally.
        assertEquals(1, Peer.GSON.fromJson(teacher.nextOperation().content, EraseLine.class).isAll);
        assertEquals(Collections.emptyList(), TestApp.strokes(board, 400));
        page.findViewById(R.id.canvas_expand).performClick();
        // Enlarging widens the canvas from 400 to 600.
        assertEquals(600, Peer.GSON.fromJson(teacher.nextOperation().content, SetCanvas.class).width);

        // the teacher's photo comes in, downloaded; a picked one goes out in its place
        byte[] png = png();
        teacher.sendOperation(me.id, 4, media(4, "m2.png", 1, TestApp.server().putFile("live/m2.png", png), 0));
        // The app stores the downloaded picture under the topic's canvas media path, and the test
        // waits for that file.
        TestApp.await(() -> new File(ConfigManager.getInstance().getCanvasMediaPath(question.topicId, "m2.png")).exists());
        TestApp.settle();
        // hasBitmap after the download shows the picture was placed on the board.
        assertTrue(board.hasBitmap());
        // A real file sits at the picked path, while the peer is sent the server URL rather than
        // that path.
        File photo = new File(ConfigManager.getInstance().getPicturesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png);
        }
        page.findViewById(R.id.canvas_select_media).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.canvas_select_media_select).performClick();
        TopicMedia picked = new TopicMedia();
        picked.id = "m1";
        picked.type = 1;
        picked.url = photo.getPath();
        picked.URL = TestApp.server().putFile("live/m1.png", png);
        // The select button starts a picker for a result; answering it with a media extra sends
        // that picture to the peer.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("media", picked));
        assertEquals(picked.URL, Peer.GSON.fromJson(teacher.nextOperation().content, MediaOperation.class).media.URL);

        // a document and its pages, both ways
        byte[] pdf = "%PDF-1.4 1 0 obj << /Type /Page >> 2 0 obj << /Type /Page >> %%EOF".getBytes(StandardCharsets.ISO_8859_1);
        teacher.sendOperation(me.id, 4, media(4, "d1", 2, TestApp.server().putFile("live/d1.pdf", pdf), 0));
        // The next-page arrow appears once the document has loaded.
        TestApp.await(() -> page.findViewById(R.id.canvas_docs_right).getVisibility() == View.VISIBLE);
        TestApp.settle();
        page.findViewById(R.id.canvas_docs_right).performClick();
        // Turning right sends page 1, counted from zero, to the peer.
        assertEquals(1, Peer.GSON.fromJson(teacher.nextOperation().content, MediaOperation.class).media.currentPage);
        // With type 5 and page 0 the board goes back to the first page, shown one-based as 1 / 2;
        // no URL is sent for a document already loaded.
        teacher.sendOperation(me.id, 4, media(5, "d1", 2, null, 0));
        TestApp.await(() -> TestApp.shownPage(page.findViewById(R.id.canvas_docs)).equals("1 / 2"));

        // the teacher hangs up: the interval ends
        teacher.answer(call, Envelope.CALL_HANGUP, "HANGUP");
        // The hangup ends the interval on the server, which sets its ended time.
        TestApp.await(() -> quick.ended > 0);
        TestApp.settle();
        assertEquals(page.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a peer stroke of width 2 with the given id, M/L path and 8-digit hex colour.
     */
    private static DrawLine line(String id, String path, String color) {
        DrawLine line = new DrawLine();
        line.id = id;
        line.path = path;
        line.width = 2;
        line.color = color;
        return line;
    }

    /**
     * Builds a media operation of fixed size 100 x 80: type is the operation's type, mediaType the
     * medium's own type, and page its zero-based current page.
     */
    private static MediaOperation media(int type, String id, int mediaType, String url, int page) {
        MediaOperation operation = new MediaOperation();
        operation.type = type;
        operation.media = new DrawMedia();
        operation.media.id = id;
        operation.media.type = mediaType;
        operation.media.URL = url;
        operation.media.currentPage = page;
        operation.media.width = 100;
        operation.media.height = 80;
        return operation;
    }

    /**
     * Encodes a 40 x 30 bitmap of one colour as PNG bytes, used for both the incoming and the
     * picked picture.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2080C0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
