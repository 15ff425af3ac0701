/*
 * Walks the whole media picker flow. A signed-in user opens the canvas with a parent resource
 * holding one media entry, then opens the picker. From there the user adds a gallery photo through
 * the crop screen and returns the uploaded photo to the canvas. Each activity start is read from
 * the shadows and followed by hand, and each result goes back through receiveResult with the
 * request intent that started it.
 */
package com.learn.touch.canvas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import com.learn.lib.util.FileUtils;
import com.learn.server.CanvasEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.TopicMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media picker (route canvasmedia) as the canvas opens it. */
@RunWith(AppTestRunner.class)
public class CanvasMediaTest {

    @Test
    public void uploadedPhotoJoinsTheGridAndGoesOnTheCanvas() throws Exception {
        String user = TestApp.signIn("13900000007").id;
        // nanoTime gives each run its own key, and the canvas directory is made before the canvas
        // opens.
        String key = "tmp" + System.nanoTime();
        FileUtils.createDir(ConfigManager.getInstance().getCanvasPath(key));
        Activity canvas = TestApp.open("tutorly://canvas?type=0&topicId=" + key + "&parentId=p1&parentResource="
                + Uri.encode("{\"canvas\":{\"media\":[{\"id\":\"m1\",\"type\":1}]}}"));
        canvas.findViewById(R.id.canvas_select_media).performClick();
        // Peeks, so follow can still consume the start, and keeps the request intent for handing
        // the picker's result back at the end.
        ShadowActivity.IntentForResult toPicker = shadowOf(canvas).peekNextStartedActivityForResult();
        Activity picker = TestApp.follow(canvas);
        GridView selected = picker.findViewById(R.id.canvas_media_select_grid);
        GridView parent = picker.findViewById(R.id.canvas_media_parent_grid);
        assertEquals(ConfigManager.getInstance().getCanvasMediaPath("p1", "m1"),
                ((TopicMedia) parent.getAdapter().getItem(0)).url);
        // The selection grid stays gone while it is empty.
        assertEquals(View.GONE, selected.getVisibility());

        // add: a photo from the gallery, cropped, uploaded
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_media_add, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_gallery).performClick();
        File photo = new File(ConfigManager.getInstance().getPicturesDir(), "photo.jpg");
        writeJpeg(photo);
        // The gallery pick is simulated by answering the picker's pending request with OK and a
        // file URI to the JPEG just written.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Captured before follow consumes it, because the crop result must be delivered against
        // this intent.
        Intent toCrop = shadowOf(picker).peekNextStartedActivityForResult().intent;
        Activity crop = TestApp.follow(picker);
        TestApp.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the crop frame is ready
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        TestApp.await(crop::isFinishing);
        // Handing the crop result back starts the upload; a grid count of 1 shows the uploaded
        // item joined the selection.
        shadowOf(picker).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        TestApp.await(() -> selected.getAdapter().getCount() == 1);

        TopicMedia added = (TopicMedia) selected.getAdapter().getItem(0);
        // The server's record must belong to the signed-in user and its url must equal added.URL,
        // while added.url must be an existing local file.
        CanvasEndpoints.Media held = TestApp.server().area(CanvasEndpoints.class).media(added.id);
        assertEquals(user, held.userId);
        assertEquals(held.url, added.URL);
        assertTrue(new File(added.url).exists());

        // a tap returns it to the canvas, which shows it
        TestApp.settle();
        selected.getChildAt(0).findViewById(R.id.canvas_media_select_image).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(canvas).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestApp.settle();
        View board = canvas.findViewById(R.id.canvas_view);
        Canvas shown = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
        board.draw(shown);
        // visualize lists the drawing calls as text; finding the media path for this key and item
        // id shows the board drew the image from its own directory.
        assertTrue(ShadowCanvas.visualize(shown).contains(ConfigManager.getInstance().getCanvasMediaPath(key, added.id)));
    }

    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 300×200 solid-colour JPEG at quality 90; mkdirs covers a pictures directory that does
        // not exist yet.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00c000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
