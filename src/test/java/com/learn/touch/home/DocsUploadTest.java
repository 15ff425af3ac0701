/*
 * Checks the document-import page opened from the question editor. The page shows an address that
 * a browser posts a file to over HTTP, and the refresh button replaces that address. Completing
 * before any upload raises a warning. Completing after an upload asks the user to confirm the
 * file's name and size. It then returns a media entry whose file on disk has the uploaded length.
 * The helper builds the multipart body by hand.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.TopicMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DocsUploadTest {
    /** A browser on the user's computer posts the file to the address the page shows. */
    static void postFromBrowser(String address, String name, byte[] content) throws IOException {
        // Sends one multipart part named file, carrying the given filename and a PDF content type,
        // and fails unless the page answers 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        // The boundary declared here must match the xyz markers written into the body below.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            // The closing boundary with trailing dashes ends the multipart body after the file
            // bytes.
            out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void documentFromComputerReachesTheEditor() throws IOException {
        TestApp.signIn("13900000002");
        Activity editor = TestApp.open("tutorly://question?groupId=20001");
        editor.findViewById(R.id.question_pic_image).performClick();
        TestApp.tapInDialog(editor.getString(R.string.question_photo_dialog_select_docs));
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        Activity docs = TestApp.start(asked.intent);
        TextView address = docs.findViewById(R.id.upload_address);
        String first = address.getText().toString();
        TestApp.tap(docs, docs.getString(R.string.question_docs_refresh));
        // Refresh is asynchronous, so the test polls until the shown address differs from the
        // first one.
        TestApp.await(() -> !address.getText().toString().equals(first));

        TestApp.tap(docs, docs.getString(R.string.question_docs_upload_complete));
        // Completing before any upload raises a warning toast.
        TestApp.await(() -> "还没有上传文档".equals(ShadowToast.getTextOfLatestToast()));
        byte[] pdf = "%PDF-1.4 讲义".getBytes(StandardCharsets.UTF_8);
        postFromBrowser(address.getText().toString(), "讲义.pdf", pdf);
        TestApp.tap(docs, docs.getString(R.string.question_docs_upload_complete));
        // The size string is worked out from the bytes posted: "%PDF-1.4 " is 9 ASCII bytes, and
        // the two CJK characters take 3 bytes each in UTF-8. That makes 15 bytes, about 0.015 KB,
        // which prints as 0.0KB.
        String asks = docs.getString(R.string.question_docs_dialog_message, "讲义.pdf", "0.0KB");
        TestApp.await(() -> TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(asks));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(docs::isFinishing);
        TopicMedia media = (TopicMedia) shadowOf(docs).getResultIntent().getSerializableExtra("docsMedia");
        assertEquals("讲义.pdf", media.name);
        // The stored file must have exactly the posted length, so the page keeps the part's bytes
        // without the multipart headers.
        assertEquals(pdf.length, new File(ConfigManager.getInstance().getResourcePath(media.id)).length());
        TestApp.returnResult(docs, editor);
        assertTrue(Ui.shows(editor, editor.getString(R.string.question_new_submit)));
        assertNotEquals(first, address.getText().toString());
    }
}
