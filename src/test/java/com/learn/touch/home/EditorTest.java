/*
 * Exercises the question editor end to end against the test server. One test opens the editor from
 * the home screen's centre button and checks that the course list is reloaded with the server's
 * new data. It also checks that submit appears only with a chosen group plus either text or a
 * picture, and that the submitted topic lands in group 20001 with the picture bytes intact.
 * Another test creates, reviews and deletes a canvas and sees an upload of non-image bytes
 * rejected. The last checks that replying to a drawn topic fetches its canvas but opens it only
 * when asked.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.learn.server.HomeEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.Topic;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class EditorTest {
    /**
     * These are the picture bytes picked from the gallery; the test compares them with the bytes
     * the server serves back after upload.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOwaTqBFTEMLQkA9fNhgZJ9f3YAAAAASUVORK5CYII=");

    /** The question editor as the home screen's centre button opens it, for a member of group 20001. */
    static Activity editor() {
        TestApp.signIn("13900000002");
        TestApp.cityChosen();
        Activity home = TestApp.open("tutorly://home");
        // The centre tab's click starts the editor, which follow then returns.
        home.findViewById(R.id.tab_canvas_quest).performClick();
        return TestApp.follow(home);
    }

    /** Picks a picture from the gallery; the crop page writes the bytes to the place it was given. */
    static void pickPicture(Activity editor, byte[] picture) throws IOException {
        editor.findViewById(R.id.question_pic_image).performClick();
        TestApp.tapInDialog(editor.getString(R.string.question_photo_dialog_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery result is a content URI. The editor then asks a crop page for the image and
        // passes it an output URI in EXTRA_OUTPUT.
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the crop page by writing the bytes to that output path before reporting
        // success.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(picture);
        }
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    static void type(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.question_edit)).setText(text);
        // Settling lets the editor react to the text change, such as the character count and the
        // submit button, before the assertions run.
        TestApp.settle();
    }

    @Test
    public void questionWithPictureToChosenGroupSubmitOnlyWhenNotEmpty() throws IOException {
        // Waits until the stored course data has loaded with physics in it, before the server's
        // course list is changed.
        TestApp.await(() -> String.valueOf(LTApp.resetConfiguration().getString("COURSE_DTA")).contains("物理"));
        // The server now offers one grade with chemistry as its only subject, and opening the
        // editor must refresh the stored course data to match.
        TestApp.server().area(HomeEndpoints.class).courses = JsonParser.parseString(
                "[{\"id\": 3, \"name\": \"高一\", \"parentId\": 0, \"childs\": [{\"id\": 31, \"name\": \"化学\", \"parentId\": 3}]}]");
        Activity editor = editor();
        assertTrue(LTApp.resetConfiguration().getString("COURSE_DTA").contains("化学"));
        String submit = editor.getString(R.string.question_new_submit);
        type(editor, "怎么求斜率？");
        // The six characters typed, question mark included, give a count of 6.
        assertTrue(Ui.shows(editor, editor.getString(R.string.question_new_edit_num, 6)));
        // Text alone is not enough: no group is chosen yet, so submit stays hidden.
        assertFalse(Ui.shows(editor, submit));
        TestApp.tap(editor, editor.getString(R.string.question_cluster_to));
        Activity select = TestApp.follow(editor);
        TestApp.tap(select, "初二数学互助圈");
        TestApp.settle();
        assertTrue(Ui.shows(editor, editor.getString(R.string.question_cluster_to_name, "初二数学互助圈")));
        assertTrue(Ui.shows(editor, submit));
        // Clearing the text hides submit again even with a group chosen, and a picture alone
        // brings it back.
        type(editor, "");
        assertFalse(Ui.shows(editor, submit));
        pickPicture(editor, PNG);
        assertTrue(Ui.shows(editor, submit));

        TestApp.tap(editor, submit);
        TestApp.await(editor::isFinishing);
        assertEquals(editor.getString(R.string.question_new_submit_success), ShadowToast.getTextOfLatestToast());
        Topic sent = (Topic) shadowOf(editor).getResultIntent().getSerializableExtra("topic");
        // The topic id from the result intent is looked up on the server to check that it was
        // filed under the chosen group.
        TopicEndpoints.Topic kept = Ui.topics().find(sent.topicId);
        assertEquals(20001, kept.groupId);
        // The uploaded picture is read back from its media URL and must match byte for byte.
        try (InputStream in = new URL(sent.resource.nonCanvas.media[0].url).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void canvasCreateReviewDeleteAndAFailedUpload() throws IOException {
        TestApp.signIn("13900000002");
        Activity editor = TestApp.open("tutorly://question?groupId=20001");
        TestApp.tap(editor, editor.getString(R.string.question_new_canvas_create));
        TestApp.tapInDialog(editor.getString(R.string.question_canvas_dialog_horizontal));
        Intent canvas = shadowOf(editor).getNextStartedActivity();
        // A new canvas opens with type 0 and, for the horizontal choice, with the horizontal extra
        // set; reviewing later uses type 1.
        assertEquals("0", canvas.getData().getQueryParameter("type"));
        assertTrue(canvas.getBooleanExtra("horizontal", false));
        // the canvas page saves its file in the folder it was given and tells the editor
        String dir = ConfigManager.getInstance().getCanvasPath(canvas.getData().getQueryParameter("topicId"));
        // The folder is keyed by the topicId query parameter, and the delete below must remove
        // this file.
        File cvs = new File(dir, "canvas.canvas.cvs");
        try (FileOutputStream out = new FileOutputStream(cvs)) {
            out.write("canvas".getBytes());
        }
        // The broadcast carries the drawing's final size, and after it the editor offers to review
        // the canvas.
        editor.sendBroadcast(new Intent("action.trans.data").putExtra("finalWidth", 800).putExtra("finalHeight", 600));
        TestApp.settle();
        TestApp.tap(editor, editor.getString(R.string.question_new_canvas_review));
        assertEquals("1", shadowOf(editor).getNextStartedActivity().getData().getQueryParameter("type"));

        // a drawing from the simple canvas comes back as a picture (here one the server can't read)
        editor.findViewById(R.id.question_pic_image).performClick();
        TestApp.tapInDialog(editor.getString(R.string.question_photo_dialog_canvas));
        ShadowActivity.IntentForResult simple = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("simpleCanvas", simple.intent.getData().getHost());
        // These bytes are not an image, so submitting ends with a toast saying only pictures may
        // be uploaded, and the editor stays open.
        File thumb = new File(editor.getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write("not a picture".getBytes());
        }
        shadowOf(editor).receiveResult(simple.intent, Activity.RESULT_OK, new Intent().putExtra("thumb", thumb.getPath()));
        TestApp.tap(editor, editor.getString(R.string.question_new_submit));
        TestApp.await(() -> "只能上传图片".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        assertTrue(Ui.shows(editor, editor.getString(R.string.question_new_submit)));

        TestApp.tap(editor, editor.getString(R.string.question_new_canvas_delete));
        TestApp.tapInDialog(editor.getString(R.string.question_new_canvas_del_confirm));
        assertTrue(Ui.shows(editor, editor.getString(R.string.question_new_canvas_create)));
        // Deleting the canvas removes its file and leaves one entry in the folder.
        assertFalse(cvs.exists());
        assertEquals(1, new File(dir).list().length);
    }

    @Test
    public void answerContinuesTheParentsCanvasOnlyWhenAsked() {
        TestApp.signIn("13900000002");
        TopicEndpoints.Topic drawn = HomeTabTest.question("看我画的图");
        // The parent topic's resource points at a canvas file stored on the test server, together
        // with its final size.
        drawn.resource = JsonParser.parseString("{canvas: {canvas: '"
                + TestApp.server().putFile("drawn.cvs", "canvas".getBytes()) + "', finalWidth: 800, finalHeight: 600}}");
        Ui.topics().add(null, drawn);
        Activity detail = TestApp.open("tutorly://topicDetail?id=" + drawn.topicId);
        TestApp.tap(detail, detail.getString(R.string.topic_detail_menu_reply));
        Activity editor = TestApp.follow(detail);
        // the parent's files are fetched at once, but no canvas opens by itself
        TestApp.await(() -> new File(ConfigManager.getInstance().getCanvasCvsPath(drawn.topicId)).exists());
        TestApp.settle();
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
        TestApp.tap(editor, editor.getString(R.string.question_new_canvas_create));
        TestApp.tapInDialog(editor.getString(R.string.question_canvas_dialog_continue));
        Intent canvas = shadowOf(editor).getNextStartedActivity();
        // Continuing the parent's drawing opens the canvas with type 2 and the parent's topic id.
        assertEquals("2", canvas.getData().getQueryParameter("type"));
        assertEquals(drawn.topicId, canvas.getData().getQueryParameter("parentId"));
    }
}
