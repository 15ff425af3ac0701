/*
 * Walks through the app's sign-in routes against the test server: phone with SMS code, phone with
 * password, a partner's email account, WeChat and QQ login, sharing to each platform, and a login
 * required by a protected page. Helpers seed accounts in the server's account area, type into
 * fields, and click, settling the main looper after each click. They follow the next started
 * activity once an asynchronous request has returned. WeChat is faked by installing its package,
 * reading the Intent the SDK starts, and feeding replies through TestApp.weChatReplies; QQ results
 * are set with Tencent.setResult before the tap. Results pass back down the screen stack through
 * TestApp.returnResult.
 */
package com.learn.touch.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.third.share.ShareData;
import com.learn.lib.third.share.ThirdShareActivity;
import com.learn.server.AccountEndpoints;
import com.learn.server.LoginEndpoints;
import com.learn.server.StandInServer;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.app.LTApp;
import com.learn.touch.home.HomeActivity;
import com.learn.touch.mine.UserInfoManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import io.rong.imlib.RongIMClient;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LoginTest {
    private static AccountEndpoints accounts() {
        return TestApp.server().area(AccountEndpoints.class);
    }

    /** A user who has set a password (in settings, another area). */
    private static AccountEndpoints.User passwordUser(String phone, String password) {
        AccountEndpoints.User user = accounts().create(phone);
        // Only the MD5 of the UTF-8 password is stored, with isPasswordSet flagged; for such a
        // phone the login flow continues to the password page, not the captcha page.
        user.passwordHash = StandInServer.md5(password.getBytes(StandardCharsets.UTF_8));
        user.isPasswordSet = 1;
        return user;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after every click lets posted work and toasts run before the test checks for
        // them.
        TestApp.settle();
    }

    /** The screen the activity opens once its request comes back. */
    private static Activity next(Activity from) {
        // The next screen is started only once the server request returns, hence the wait.
        TestApp.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestApp.follow(from);
    }

    private static AlertDialog dialog(String text) {
        // Waits until the latest dialog is a showing AlertDialog whose texts contain the message,
        // so an earlier or unrelated dialog is not taken for it.
        TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen turns its toolbar white; its title and close button still stand out on it. */
    private static void readableOnWhite(Activity page) {
        assertEquals(Color.WHITE, ((ColorDrawable) page.findViewById(R.id.toolbar).getBackground()).getColor());
        ImageView close = page.findViewById(R.id.toolbar_close);
        // A luminance below 0.2 means a dark colour, so the close icon and the title stand out
        // against the white bar.
        assertTrue(Color.luminance(((GradientDrawable) close.getDrawable()).getColor().getDefaultColor()) < 0.2);
        assertTrue(Color.luminance(((TextView) page.findViewById(R.id.toolbar_title)).getCurrentTextColor()) < 0.2);
    }

    private static Activity home() {
        TestApp.cityChosen();
        return TestApp.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** Home, the mine tab, its login button: the login screen. */
    private static Activity openLogin(Activity home) {
        tap(home, R.id.tab_mine);
        tap(home, R.id.mine_login);
        return TestApp.follow(home);
    }

    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package named com.tencent.mm is enough for the app to treat WeChat as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The request the app sent to WeChat (through the SDK). */
    private static Bundle toWeChat() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The SDK's request must target the WeChat package; the test rebuilds the request from its
        // extras.
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    @Test
    public void newPhoneSignsUpWithSmsCode() {
        Activity home = home();
        Activity login = openLogin(home);
        assertFalse(TestApp.texts(home).contains("退出登录"));
        // Ten digits keep next disabled; the eleven-digit number below enables it.
        type(login, R.id.login2_phone, "1380000000");
        assertFalse(login.findViewById(R.id.login2_next).isEnabled());
        type(login, R.id.login2_phone, "18600000001");
        tap(login, R.id.login2_next);
        Activity captcha = next(login);
        // An unknown phone reaches the captcha page with sign-up wording and a 60-second resend
        // countdown.
        assertTrue(TestApp.texts(captcha).containsAll(asList("18600000001", "60秒后可重新发送", "注册")));
        readableOnWhite(captcha);
        LoginEndpoints sms = TestApp.server().area(LoginEndpoints.class);
        String first = sms.smsCode("18600000001");
        View resend = captcha.findViewById(R.id.login2_captcha_tips);
        assertEquals(View.GONE, resend.getVisibility());
        // After 61 seconds of looper time the countdown has run out and the resend tip appears.
        shadowOf(captcha.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, resend.getVisibility());
        tap(captcha, R.id.login2_captcha_tips);
        TestApp.toasts("验证码已发送");
        String code = sms.smsCode("18600000001");
        // Picks a code that differs from the current one: the first code if resending changed it,
        // otherwise 000000 when the resend reused the first code.
        type(captcha, R.id.login2_captcha, first.equals(code) ? "000000" : first);
        tap(captcha, R.id.login2_button);
        TestApp.toasts("验证码错误");
        type(captcha, R.id.login2_captcha, code);
        tap(captcha, R.id.login2_button);
        TestApp.toasts("登录成功");
        String id = accounts().byPhone("18600000001").id;
        // The login token is stored as JSON holding the new account's id, and the IM client
        // connects as that same id.
        assertEquals("{\"token\":\"" + id + "\"}", LTApp.resetConfiguration().getString("LOGIN_TOKEN"));
        TestApp.await(() -> UserInfoManager.getInstance().getUserInfo() != null);
        assertEquals("18600000001", UserInfoManager.getInstance().getUserInfo().phone);
        assertEquals(id, RongIMClient.getInstance().getCurrentUserId());
        // Passing the results back down the stack lets home refresh and show the logout entry.
        TestApp.returnResult(captcha, login);
        TestApp.returnResult(login, home);
        assertTrue(TestApp.texts(home).contains("退出登录"));
    }

    @Test
    public void phoneWithPasswordLogsInByPassword() {
        AccountEndpoints.User user = passwordUser("18600000002", "secret123");
        Activity login = openLogin(home());
        type(login, R.id.login2_phone, "18600000002");
        tap(login, R.id.login2_next);
        Activity password = next(login);
        EditText input = password.findViewById(R.id.login2_password);
        // The password field starts masked, and login2_password_check toggles it to plain text.
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(password, R.id.login2_password_check);
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Seven characters keep login disabled while eight enable it; the wrong eight-character
        // password gets the error toast.
        type(password, R.id.login2_password, "secret1");
        assertFalse(password.findViewById(R.id.login2_login).isEnabled());
        type(password, R.id.login2_password, "secret12");
        tap(password, R.id.login2_login);
        TestApp.toasts("账号或密码错误");
        TestApp.menu(password, R.id.action_login_forget);
        dialog("请联系客服重置密码").dismiss();
        type(password, R.id.login2_password, "secret123");
        tap(password, R.id.login2_login);
        TestApp.returnResult(password, login);
        assertEquals(user.id, LoginManager.getInstance().getToken());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void partnerEmailLogsInByPassword() {
        Activity login = openLogin(home());
        TestApp.menu(login, R.id.action_login_cooperator);
        Activity list = TestApp.follow(login);
        // Waits for the partner list to load from the server before tapping an entry.
        TestApp.await(() -> TestApp.texts(list).containsAll(asList("合作机构", "远航教育集团", "启明学校", "星辰培训中心")));
        TestApp.tap(list, "启明学校");
        Activity auth = TestApp.follow(list);
        assertTrue(TestApp.texts(auth).containsAll(asList("启明学校", "@qiming.example")));
        readableOnWhite(auth);
        // A name unknown under the partner's domain brings up the verification-mail dialog, while
        // the known name teacher moves on to the password page.
        type(auth, R.id.login2_email, "newcomer");
        tap(auth, R.id.login2_next);
        dialog("验证邮件已发送").dismiss();
        type(auth, R.id.login2_email, "teacher");
        tap(auth, R.id.login2_next);
        Activity password = next(auth);
        assertTrue(TestApp.texts(password).contains("teacher@qiming.example"));
        readableOnWhite(password);
        TestApp.menu(password, R.id.action_login_forget);
        // Confirming the reset dialog has the server send a reset mail.
        dialog("重置密码").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.toasts("邮件已发送，请查收邮箱");
        type(password, R.id.login2_password, "qiming2024");
        tap(password, R.id.login2_login);
        TestApp.returnResult(password, auth);
        assertEquals(accounts().byEmail("teacher@qiming.example").id, LoginManager.getInstance().getToken());
        TestApp.returnResult(auth, list);
        TestApp.returnResult(list, login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void weChatLoginBindsPhone() {
        Activity login = openLogin(home());
        // Without the WeChat package installed, the tap only shows a toast.
        tap(login, R.id.login2_wechat);
        TestApp.toasts("请先安装微信");
        installWeChat();
        tap(login, R.id.login2_wechat);
        Activity third = TestApp.follow(login);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-account-1";
        // The reply must echo the state of the request the app sent, rebuilt here from that
        // Intent's extras.
        resp.state = new SendAuth.Req(toWeChat()).state;
        TestApp.weChatReplies(resp);
        // An unbound WeChat account keeps the user on login, which now asks to bind a phone; the
        // third-party screen finishes and the WeChat entry is hidden.
        TestApp.await(() -> TestApp.texts(login).contains("请绑定手机号，绑定后可用手机号登录"));
        assertTrue(third.isFinishing());
        assertFalse(TestApp.texts(login).contains("微信登录"));
        type(login, R.id.login2_phone, "18600000005");
        tap(login, R.id.login2_next);
        Activity captcha = next(login);
        type(captcha, R.id.login2_captcha, TestApp.server().area(LoginEndpoints.class).smsCode("18600000005"));
        tap(captcha, R.id.login2_button);
        TestApp.await(captcha::isFinishing);
        AccountEndpoints.User user = accounts().byPhone("18600000005");
        // Binding stores the code from the WeChat reply as the new phone account's wxOpenId.
        assertEquals("wx-account-1", user.wxOpenId);
        assertEquals(user.id, LoginManager.getInstance().getToken());
    }

    @Test
    public void qqLoginSignsInBoundAccount() {
        AccountEndpoints.User user = accounts().create("18600000003");
        user.qqOpenId = "QQOPENID3";
        Activity login = openLogin(home());
        // With no result set, the first QQ attempt ends in the cancelled toast; once setResult
        // supplies an openid bound to the user, the second attempt signs that user in.
        tap(login, R.id.login2_qq);
        TestApp.follow(login);
        TestApp.toasts("已取消QQ登录");
        Tencent.setResult("{\"openid\":\"QQOPENID3\",\"access_token\":\"AT3\"}");
        tap(login, R.id.login2_qq);
        TestApp.follow(login);
        TestApp.await(login::isFinishing);
        TestApp.toasts("登录成功");
        assertEquals(user.id, LoginManager.getInstance().getToken());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void shareReachesEachPlatform() {
        ShareData data = new ShareData();
        data.title = "一道好题";
        data.description = "快来看看";
        data.targetUrl = TestApp.server().url() + "/files/help.html";
        data.shareType = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdShareActivity.class);
        // Share type 1 finishes when a response with error code 0 arrives as a new intent.
        ActivityController<ThirdShareActivity> weibo = Robolectric.buildActivity(ThirdShareActivity.class,
                intent.putExtra("share", data)).setup();
        weibo.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        TestApp.toasts("分享成功");
        assertTrue(weibo.get().isFinishing());
        installWeChat();
        // Type 2 goes to the timeline scene and type 3 to a chat session; the test answers success
        // for 2 and a user cancel for 3, and each screen finishes either way.
        for (int type : new int[]{2, 3}) {
            data.shareType = type;
            Activity share = TestApp.start(intent.putExtra("share", data));
            SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat());
            assertEquals(type == 2 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals(data.targetUrl, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = type == 2 ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            TestApp.weChatReplies(resp);
            TestApp.settle();
            assertEquals(type == 2 ? "分享成功" : "已取消分享", ShadowToast.getTextOfLatestToast());
            assertTrue(share.isFinishing());
        }
        // With an empty JSON result set, the QQ share (type 4) reports success without further
        // input.
        Tencent.setResult("{}");
        data.shareType = 4;
        Activity qq = TestApp.start(intent.putExtra("share", data));
        TestApp.toasts("分享成功");
        assertTrue(qq.isFinishing());
    }

    @Test
    public void loginRequiredPageOpensAfterLogin() {
        // A password user, so the login continues to the password page.
        passwordUser("18600000006", "secret123");
        Activity home = home();
        tap(home, R.id.tab_mine);
        tap(home, R.id.mine_suggestion);
        Activity login = TestApp.follow(home);
        // A protected entry opens the popup login rather than the full login screen.
        assertTrue(login instanceof LoginPopupActivity);
        type(login, R.id.login2_phone, "18600000006");
        tap(login, R.id.login2_next);
        Activity password = next(login);
        type(password, R.id.login2_password, "secret123");
        tap(password, R.id.login2_login);
        TestApp.returnResult(password, login);
        // After the login succeeds, the popup goes on to start the page that was asked for, here
        // feedback.
        Activity feedback = TestApp.follow(login);
        assertTrue(TestApp.texts(feedback).contains("意见反馈"));
    }
}
