/*
 * Drives the drawing activities end to end: strokes come from TestApp.stroke, buttons are clicked
 * by id, and time moves on the main looper's clock. Saved canvases are read back from the encoded,
 * gzipped file under the topic key. Playback is checked by replaying the view's draw through
 * TestApp.strokes. Because the views package is instrumented, advance moves the recording times
 * and the playback, and the shadow media player moves with them on the same clock.
 */
package com.learn.touch.canvas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.learn.lib.util.CodecUtils;
import com.learn.lib.util.FileUtils;
import com.learn.lib.util.GzipUtils;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.common.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorded canvas (route canvas) and the simple sketch (route simpleCanvas). */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.learn.touch.views") // the canvas's clock: Robolectric's, as the players'
public class CanvasTest {

    @Test
    public void drawnCanvasIsSavedAndPlaysBack() throws Exception {
        String key = newCanvasDir();
        Activity page = TestApp.open("tutorly://canvas?type=0&topicId=" + key);
        View board = page.findViewById(R.id.canvas_view);
        tap(page, R.id.canvas_pen);
        tap(page, R.id.canvas_pen_color_red);
        // Drawn before recording starts, so it lands in linesBeforeRecord; the second stroke, a
        // second into recording, becomes a recorded operation.
        TestApp.stroke(board, 20, 20, 100, 20);
        tap(page, R.id.canvas_record);
        advance(1000);
        TestApp.stroke(board, 20, 80, 100, 80);
        advance(500);
        tap(page, R.id.canvas_ok);

        // The canvas reports back by broadcast; the last one sent carries the final board size.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("action.trans.data", result.getAction());
        assertEquals(board.getWidth(), result.getIntExtra("finalWidth", 0));
        assertEquals(board.getHeight(), result.getIntExtra("finalHeight", 0));
        assertTrue(page.isFinishing());

        // The file under the key holds the strokes drawn: one before recording, one recorded.
        DrawCanvas saved = saved(key);
        // The saved path has the three touch points that stroke sends, including the midpoint
        // 60,20.
        assertEquals("M20.0,20.0L60.0,20.0L100.0,20.0", saved.linesBeforeRecord[0].path);
        CanvasOperation[] ops = saved.recordedOperations;
        // Three recorded operations, with the stroke in the middle.
        assertArrayEquals(new int[]{5, 1, 6}, new int[]{ops[0].type, ops[1].type, ops[2].type});
        // The 1000 ms is the advance between starting the recording and the second stroke.
        assertEquals(1000, ops[1].endTime - ops[0].endTime);
        assertEquals("M20.0,80.0L60.0,80.0L100.0,80.0", new Gson().fromJson(ops[1].content, DrawLine.class).path);

        // Played back: the first stroke at once, the recorded one a second into the voice; paused meanwhile.
        int red = page.getResources().getColor(R.color.canvas_pen_red);
        // The shadow media player needs media info for a data source before it can play it; the
        // voice is given 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConfigManager.getInstance().getCanvasVoicePath(key)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity player = TestApp.open("tutorly://canvas?type=1&topicId=" + key);
        View screen = player.findViewById(R.id.canvas_view);
        ImageView play = player.findViewById(R.id.canvas_play);
        String first = line(red, 20, 20, 100, 20);
        // Before any play time, only the pre-recording stroke shows; passing the view's width
        // keeps pixel units.
        assertEquals(Arrays.asList(first), TestApp.strokes(screen, screen.getWidth()));
        tap(player, R.id.canvas_play);
        // The page plays on open, so this first tap pauses it and the button shows play.
        assertEquals(R.drawable.ic_canvas_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        advance(1500);
        // 1500 ms pass while paused and no recorded stroke appears, so paused time is not counted.
        assertEquals(Arrays.asList(first), TestApp.strokes(screen, screen.getWidth()));
        tap(player, R.id.canvas_play);
        advance(1000);
        // After resuming, 1000 ms reach the recorded stroke's time, and it is drawn.
        assertEquals(Arrays.asList(first, line(red, 20, 80, 100, 80)), TestApp.strokes(screen, screen.getWidth()));
        assertEquals(R.drawable.ic_canvas_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // 2000 ms more runs past the 3000 ms voice, so playback ends and the button shows play
        // again.
        advance(2000);
        assertEquals(R.drawable.ic_canvas_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void enlargingStopsAtItsCapAndBackAsksBeforeDroppingChanges() throws Exception {
        String key = newCanvasDir();
        Activity page = TestApp.open("tutorly://canvas?type=0&topicId=" + key);
        View board = page.findViewById(R.id.canvas_view);
        TestApp.stroke(board, 20, 20, 100, 20);
        // A back press with an unsaved stroke asks first; the negative button keeps the page open.
        TestApp.pressBack(page);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.canvas_exit_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.settle();
        assertFalse(ask.isShowing());
        assertFalse(page.isFinishing());

        for (int i = 0; i < 3; i++) {
            tap(page, R.id.canvas_expand);
        }
        tap(page, R.id.canvas_ok);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Three expand taps make the reported width four times the board's.
        assertEquals(board.getWidth() * 4, sent.get(sent.size() - 1).getIntExtra("finalWidth", 0));

        // A second canvas on a new key; here back is answered with the positive button, and the
        // page finishes.
        Activity again = TestApp.open("tutorly://canvas?type=2&topicId=" + newCanvasDir() + "&parentId=" + key);
        TestApp.stroke(again.findViewById(R.id.canvas_view), 20, 50, 100, 50);
        TestApp.pressBack(again);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertTrue(again.isFinishing());
        // Compares the broadcast count with the earlier list's size to check that leaving sent no
        // result.
        assertEquals(sent.size(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void sketchIsSavedAndReturnedAsThumb() throws Exception {
        Activity page = TestApp.open("tutorly://simpleCanvas");
        tap(page, R.id.canvas_pen);
        tap(page, R.id.canvas_pen_color_blue);
        View sketch = page.findViewById(R.id.canvas_view);
        TestApp.stroke(sketch, 20, 40, 120, 40);
        assertEquals(Arrays.asList(line(page.getResources().getColor(R.color.canvas_pen_blue), 20, 40, 120, 40)),
                TestApp.strokes(sketch, sketch.getWidth()));
        tap(page, R.id.canvas_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result carries the thumbnail's file path, and its decoded width equals the sketch
        // view's width.
        String thumb = shadowOf(page).getResultIntent().getStringExtra("thumb");
        assertEquals(sketch.getWidth(), BitmapFactory.decodeStream(new FileInputStream(thumb)).getWidth());

        // A sketch with nothing drawn finishes with RESULT_CANCELED.
        Activity empty = TestApp.open("tutorly://simpleCanvas");
        tap(empty, R.id.canvas_ok);
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void clearedStrokesStayOutOfTheSavedCanvas() throws Exception {
        String key = newCanvasDir();
        Activity page = TestApp.open("tutorly://canvas?type=0&topicId=" + key);
        View board = page.findViewById(R.id.canvas_view);
        TestApp.stroke(board, 20, 20, 100, 20);
        tap(page, R.id.canvas_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        TestApp.stroke(board, 20, 80, 100, 80);
        tap(page, R.id.canvas_ok);

        DrawCanvas saved = saved(key);
        assertEquals(1, saved.linesBeforeRecord.length);
        assertEquals("M20.0,80.0L60.0,80.0L100.0,80.0", saved.linesBeforeRecord[0].path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the eraser's hit test measures the strokes' real shapes
    public void eraserTakesTheLinesItCrossesOnly() throws Exception {
        String key = newCanvasDir();
        Activity page = TestApp.open("tutorly://canvas?type=0&topicId=" + key);
        View board = page.findViewById(R.id.canvas_view);
        TestApp.stroke(board, 20, 50, 100, 50);
        // a slant whose box the eraser's box meets, though the eraser passes above it
        TestApp.stroke(board, 20, 100, 100, 180);
        tap(page, R.id.canvas_eraser);
        // straight down through the first line
        TestApp.stroke(board, 60, 20, 60, 110);
        tap(page, R.id.canvas_ok);

        DrawCanvas saved = saved(key);
        // Only the slant survives, so the hit test judged the real shape and not the bounding box.
        assertEquals(1, saved.linesBeforeRecord.length);
        assertEquals("M20.0,100.0L60.0,140.0L100.0,180.0", saved.linesBeforeRecord[0].path);
    }

    private static DrawCanvas saved(String key) throws Exception {
        // The file is decoded with CodecUtils, gunzipped, then parsed as JSON.
        byte[] file = FileUtils.readFile(new File(ConfigManager.getInstance().getCanvasCvsPath(key)));
        return new Gson().fromJson(GzipUtils.gunzip(CodecUtils.decode(file)), DrawCanvas.class);
    }

    private static String newCanvasDir() {
        // the question editor makes its canvas's directory before it opens the canvas
        String key = "tmp" + System.nanoTime();
        FileUtils.createDir(ConfigManager.getInstance().getCanvasPath(key));
        return key;
    }

    private static void tap(Activity page, int id) {
        page.findViewById(id).performClick();
        // Settles after every tap so the click's dialogs, saves and broadcasts complete before the
        // next step.
        TestApp.settle();
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs whatever falls due, which drives
        // both the canvas clock and the shadow media player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String line(int color, float x1, float y1, float x2, float y2) {
        // Uses the same format as TestApp.strokes so expected lines compare as strings, e.g.
        // "FFFF0000 20,20-100,20" for an opaque red.
        return String.format("%08X %.0f,%.0f-%.0f,%.0f", color, x1, y1, x2, y2);
    }
}
