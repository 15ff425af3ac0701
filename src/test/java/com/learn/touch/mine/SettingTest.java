/*
 * Tests of the settings page: avatar upload, rename, email binding, and WeChat and QQ binding.
 * Each is checked against both the screen and the server record. settings and pickAndCrop are
 * shared helpers, and ValidateTest reuses pickAndCrop for its ID photos. The test runs the screens
 * the app starts and returns their results with TestApp.returnResult. The test also feeds in the
 * third-party answers: the crop screen, WeChat's reply and Tencent's login result.
 */
package com.learn.touch.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.server.AccountEndpoints;
import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingTest {
    /** The user picks a photo in the gallery sheet and crops it (android-crop); the crop's result goes back. */
    static void pickAndCrop(Activity page) throws Exception {
        // A real 120x90 PNG is written to the cache directory so the crop screen has an image it
        // can decode.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Expects the photo sheet to be the latest dialog; select_gallery asks for a gallery pick
        // for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        // The gallery's answer is played back with the file's Uri, after which the page asks for
        // the crop screen.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult cropRequest = shadowOf(page).getNextStartedActivityForResult();
        Activity crop = TestApp.start(cropRequest.intent);
        // "Done" does nothing until the crop frame is drawn over the photo (a background job).
        TestApp.await(() -> crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && crop.isFinishing());
        TestApp.returnResult(crop, page);
    }

    static Activity settings(Activity home) {
        // The toolbar's setting button starts settings for a result. The request is taken off the
        // queue here, and the page itself is obtained through TestApp.follow.
        home.findViewById(R.id.toolbar_setting).performClick();
        shadowOf(home).getNextStartedActivityForResult();
        return TestApp.follow(home);
    }

    private static String row(Activity page, int id) {
        // Reads a row's value text, which in the tests below is the view whose id ends in _unset.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void typeInDialog(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    @Test
    public void avatarIsCroppedUploadedAndShown() throws Exception {
        AccountEndpoints.User user = TestApp.signIn("13800000006");
        Activity page = settings(MineTabTest.mineTab());
        page.findViewById(R.id.setting_head_image_area).performClick();
        pickAndCrop(page);
        TestApp.toasts("头像已更新");
        // The uploaded file's URL lies under the server's /files/ path, and the cached user info
        // must carry the same URL.
        assertTrue(user.headImage.startsWith(TestApp.server().url() + "/files/"));
        assertEquals(user.headImage, UserInfoManager.getInstance().getUserInfo().headImage);
    }

    @Test
    public void renamedUserLosesTheNameDot() {
        AccountEndpoints.User user = TestApp.signIn("13800000007");
        Activity home = MineTabTest.mineTab();
        // This test reaches settings through mine_setting rather than the toolbar button that
        // settings uses. It starts the page itself so it can hand the result back to home later.
        home.findViewById(R.id.mine_setting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Activity page = TestApp.start(request.intent);
        page.findViewById(R.id.setting_username).performClick();
        // Surrounding spaces are typed to check the trim: the name saved on the server and shown
        // in the row is without them.
        typeInDialog(R.id.mine_rename_edit, " 小红 ");
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> "小红".equals(row(page, R.id.setting_username_unset)));
        assertEquals("小红", user.username);
        // Home is checked only after the page's result comes back; by then it shows the new name
        // and no red dot.
        page.findViewById(R.id.toolbar_close).performClick();
        TestApp.returnResult(page, home);
        assertTrue(TestApp.texts(home).contains("小红"));
        assertEquals(View.GONE, home.findViewById(R.id.tab_mine_red).getVisibility());
    }

    @Test
    public void emailIsBoundVerifiedAndUnbound() throws Exception {
        AccountEndpoints.User user = TestApp.signIn("13800000008");
        Activity page = settings(MineTabTest.mineTab());
        page.findViewById(R.id.setting_email).performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        // An address with nothing after @ is refused by the dialog with a toast.
        typeInDialog(R.id.setting_email_edit, "xiaoming@");
        bind.findViewById(R.id.setting_email_confirm).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        typeInDialog(R.id.setting_email_edit, "xiaoming@example.com");
        bind.findViewById(R.id.setting_email_confirm).performClick();
        // A bound but unconfirmed address shows with a pending suffix.
        TestApp.await(() -> "xiaoming@example.com（待验证）".equals(row(page, R.id.setting_email_unset)));

        MineEndpoints mine = TestApp.server().area(MineEndpoints.class);
        // Opening the link the server recorded for this address confirms it, as clicking the mail
        // would. Tapping the row afterwards refreshes the row and shows a toast.
        new URL(mine.emailLinks.get("xiaoming@example.com")).openStream().close();
        page.findViewById(R.id.setting_email).performClick();
        TestApp.toasts("邮箱已验证");
        assertEquals("xiaoming@example.com", row(page, R.id.setting_email_unset));

        // With a confirmed address, the row offers unbinding through a confirmation dialog.
        page.findViewById(R.id.setting_email).performClick();
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> "未绑定".equals(row(page, R.id.setting_email_unset)));
        // After unbinding, the server record's isEmail is expected to be 3.
        assertEquals(3, user.isEmail);
    }

    @Test
    public void weChatAndQqAreBoundThenWeChatUnbound() {
        AccountEndpoints.User user = TestApp.signIn("13800000009");
        Activity page = settings(MineTabTest.mineTab());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // WeChat has to look installed for the app to start its login, so a package with that name
        // is registered on the PackageManager's shadow.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        page.findViewById(R.id.setting_wechat).performClick();
        TestApp.follow(page);
        // WeChat answers the SDK's request; its reply reaches the app's WXEntryActivity.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-account-9";
        // The reply echoes the request's state, read back from those extras.
        resp.state = new SendAuth.Req(request.getExtras()).state;
        TestApp.weChatReplies(resp);
        TestApp.await(() -> "已绑定".equals(row(page, R.id.setting_wechat_unset)));
        // The code given in the reply ends up as the user's wxOpenId on the server.
        assertEquals("wx-account-9", user.wxOpenId);

        // Sets the result the Tencent stub hands back on the next login: an openid and an access
        // token as JSON.
        Tencent.setResult("{\"openid\":\"QQOPENID9\",\"access_token\":\"token9\"}");
        page.findViewById(R.id.setting_qq).performClick();
        TestApp.follow(page);
        TestApp.await(() -> "已绑定".equals(row(page, R.id.setting_qq_unset)));
        assertEquals("QQOPENID9", user.qqOpenId);

        // A bound WeChat row offers unbinding through a confirmation dialog.
        page.findViewById(R.id.setting_wechat).performClick();
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> "未绑定".equals(row(page, R.id.setting_wechat_unset)));
        assertNull(user.wxOpenId);
    }
}
