/*
 * Drives the seeded group's settings page, for its owner and for a member. The owner edits the
 * organization and the own nickname through one shared edit dialog. The owner also finds the
 * group's join link written as a QR image under the images directory, opens the QR page and the
 * members route, and dissolves the group. The member can only quit. Each change is checked both on
 * screen and in the fake server's ClusterEndpoints.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.common.ConfigManager;
import com.mylhyl.zxing.scanner.decode.QRDecode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.learn.touch.cluster.Screens.*;
import static com.learn.touch.TestApp.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.tapInDialog;
import static com.learn.touch.TestApp.toasts;

@RunWith(AppTestRunner.class)
public class ClusterSettingTest {
    /**
     * The join link the QR image must encode, with the Chinese name Uri-encoded.
     */
    private static final String SCHEME = "tutorly://applyGroup?id=20001&name=" + Uri.encode("初二数学互助圈");

    /** The owner edits the group and the nickname, opens its QR code and members, and dissolves it. */
    @Test
    public void ownerEditsSharesAndDissolves() {
        TestApp.signIn(TEACHER);
        Activity settings = TestApp.open("tutorly://clustersetting?groupId=20001");
        // The title counts two members: the owner and the seeded student.
        shows(settings, "初二数学互助圈（2人）");
        // Rows are found by their current text: the old organization, or the placeholder shown for
        // an unset nickname.
        edit(settings, "实验中学", "第二实验中学");
        edit(settings, "点击设置", "李老师");
        assertEquals("第二实验中学", clusters().group(CLASS_GROUP).organization);
        // The owner comes first in the members list, since the nickname just set was the
        // teacher's.
        assertEquals("李老师", clusters().members(CLASS_GROUP).get(0).nickName);

        // The image file is named by the MD5 of the link, so the test knows its path without
        // asking the page.
        File qrCode = new File(ConfigManager.getInstance().getImagesDir() + CommonUtils.md5(SCHEME));
        // The image is written in the background, so the test waits until the file exists.
        TestApp.await(qrCode::exists);
        // decodeQR reports through a callback, and a one-element array lets the lambda hand the
        // result out; reading it on the next line assumes the callback ran before decodeQR
        // returned.
        Result[] decoded = new Result[1];
        QRDecode.decodeQR(qrCode.getPath(), (result, parsed, bitmap) -> decoded[0] = result);
        assertEquals(SCHEME, decoded[0].getText());
        tap(settings, "群二维码");
        ImageView image = TestApp.follow(settings).findViewById(R.id.cluster_setting_qrcode_image);
        // The QR page sets its image asynchronously.
        TestApp.await(() -> image.getDrawable() != null);
        tap(settings, "群成员");
        assertEquals("clustermember{groupId=20001, groupName=初二数学互助圈, manager=1}", opened(settings));

        tap(settings, "解散班群");
        // One 解散 answers the first dialog and the other the confirmation that follows.
        tapInDialog("解散");
        tapInDialog("解散");
        toasts("班群已解散");
        // After dissolving or quitting, the page goes to the home route.
        assertEquals("home{}", opened(settings));
        assertNull(clusters().group(CLASS_GROUP));
    }

    /** A member only quits. */
    @Test
    public void memberQuits() {
        String student = TestApp.signIn(STUDENT).id;
        Activity settings = TestApp.open("tutorly://clustersetting?groupId=20001");
        tap(settings, "退出班群");
        tapInDialog("退出");
        toasts("已退出班群");
        assertEquals("home{}", opened(settings));
        assertEquals(-1, clusters().role(CLASS_GROUP, student));
    }

    /**
     * Taps the row, types into the shared dialog field, confirms, and waits until the new value
     * shows; the row must still carry its old text when this is called.
     */
    private void edit(Activity settings, String row, String value) {
        tap(settings, row);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cluster_setting_dialog_edit)).setText(value);
        tapInDialog("确定");
        toasts("修改成功");
        shows(settings, value);
    }
}
