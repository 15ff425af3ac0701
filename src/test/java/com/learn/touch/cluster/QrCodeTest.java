/*
 * Exercises the QR scanner with images made on the fly. image() draws a text encoded by ZXing, or
 * a blank square, into a 300×300 PNG in a temporary folder. The camera path is faked through the
 * tutorly.scanner.image system property, set before the scanner is started from the cluster tab.
 * The album path feeds the file back as the result of the image request the scanner started. Each
 * kind of content is checked: a join link leads to a join request, no code to a dialog, plain text
 * to the clipboard and another app route to that route.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import static com.learn.touch.cluster.Screens.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class QrCodeTest {
    /**
     * Files made by image() are deleted with the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void noCamera() {
        // The property is JVM-wide, so it is cleared after every test.
        System.clearProperty("tutorly.scanner.image");
    }

    /** A PNG with the text as a QR code, or a blank one for null. */
    private String image(String text) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // The UTF-8 hint lets Chinese text be encoded; the matrix is sized to the image, so every
        // x and y from 0 to 299 lies inside it.
        BitMatrix matrix = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        for (int x = 0; x < 300; x++) {
            // A set module becomes a black pixel (0) and everything else white (0xffffff); with a
            // null matrix every pixel is white, so the image holds no code.
            for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix != null && matrix.get(x, y) ? 0 : 0xffffff);
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** The camera reads a group's join link; the user gives a reason and the request goes out. */
    @Test
    public void scannedJoinLinkSendsRequest() throws Exception {
        // This phone is none of the group's seeded owner, member or applicant, so it can apply.
        String user = TestApp.signIn("13712345678").id;
        Activity home = clusterTab();
        // The property must be set before 扫一扫 is tapped.
        System.setProperty("tutorly.scanner.image", image("tutorly://applyGroup?id=20001&name=" + Uri.encode("初二数学互助圈")));
        tap(home, "扫一扫");
        Activity scanner = TestApp.follow(home);
        // The dialog title carries the decoded group name, so the encoded name survived the round
        // trip.
        shows(scanner, "申请加入“初二数学互助圈”");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search_cluster_apply_edit)).setText("我是新同学");
        tapInDialog("发送");
        toasts("已申请");
        // The server must hold a request with this user's id and the typed reason.
        assertTrue(clusters().applies(CLASS_GROUP).stream().anyMatch(a -> a.userId.equals(user) && a.reason.equals("我是新同学")));
    }

    /** A picked image: without a code, with plain text (copied), with another app link (opened). */
    @Test
    public void pickedImagesByContent() throws Exception {
        Activity scanner = TestApp.open("tutorly://qrcode");
        // A blank image yields the no-code dialog, which is dismissed before the next pick.
        pick(scanner, image(null));
        shows(scanner, "图片中未识别到二维码");
        tapInDialog("确定");

        // Plain text offers copying, and the clipboard must then hold exactly that text.
        pick(scanner, image("会后交作业"));
        tapInDialog("复制到剪切板");
        ClipboardManager clipboard = (ClipboardManager) scanner.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("会后交作业", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(scanner, image("tutorly://clusterdetail?groupId=20001"));
        // An app route makes the scanner finish and open it, which happens asynchronously.
        TestApp.await(scanner::isFinishing);
        assertEquals("clusterdetail{groupId=20001}", opened(scanner));
    }

    /**
     * Taps the album entry, takes the image request it started and answers it with RESULT_OK and
     * the file's URI.
     */
    private void pick(Activity scanner, String path) {
        tap(scanner, "相册");
        ShadowActivity.IntentForResult picker = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
    }
}
