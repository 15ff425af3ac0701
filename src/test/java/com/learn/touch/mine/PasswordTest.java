package com.learn.touch.mine;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.server.AccountEndpoints;
import com.learn.server.StandInServer;
import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PasswordTest {
    /**
     * Hashes the UTF-8 bytes with the server's helper, so the expected and stored hashes come from
     * one function.
     */
    private static String md5(String text) {
        return StandInServer.md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A signed-in user, with a password when one is given. */
    private static AccountEndpoints.User user(String phone, String password) throws Exception {
        // The user is created before signIn, so the password fields are already on the record;
        // isPasswordSet is set to 1 alongside the hash.
        AccountEndpoints.User user = TestApp.server().area(AccountEndpoints.class).create(phone);
        if (password != null) {
            user.passwordHash = md5(password);
            user.isPasswordSet = 1;
        }
        // Returns the record that signIn gives back; the tests later read its passwordHash.
        return TestApp.signIn(phone);
    }

    /** Types into a password step, taps its button; the step it started, or null. */
    private static ShadowActivity.IntentForResult step(Activity page, String password) {
        // The toast count taken before the click lets the wait end on a new toast, which is how a
        // refused entry shows.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) page.findViewById(R.id.password_edit)).setText(password);
        page.findViewById(R.id.password_button).performClick();
        // The click ends in one of three ways: the page finishes, a toast shows, or the next
        // screen is requested. Waiting for any of them covers success and refusal alike.
        TestApp.await(() -> page.isFinishing() || ShadowToast.shownToastCount() > toasts
                || shadowOf(page).peekNextStartedActivityForResult() != null);
        // Null when no screen was started, as after a wrong old password or a mismatched repeat.
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /** The password row of settings; with a password set, the option of the sheet. */
    private static ShadowActivity.IntentForResult passwordRow(Activity settings, int option) {
        settings.findViewById(R.id.setting_password).performClick();
        // An option of 0 means no sheet is expected, which fits a user without a password.
        // Otherwise the row opens a dialog, and option is the id of the item to click in it.
        if (option != 0) {
            ShadowDialog.getLatestDialog().findViewById(option).performClick();
        }
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    private static void assertSetShown(Activity settings) {
        assertEquals("已设置", ((TextView) settings.findViewById(R.id.setting_password_unset)).getText().toString());
    }

    @Test
    public void firstPasswordIsSet() throws Exception {
        AccountEndpoints.User user = user("13800000010", null);
        Activity settings = SettingTest.settings(MineTabTest.mineTab());
        // Without a password, the row goes straight to the first step.
        ShadowActivity.IntentForResult toFirst = passwordRow(settings, 0);
        Activity first = TestApp.start(toFirst.intent);
        assertTrue(TestApp.texts(first).contains("设置新密码"));
        ShadowActivity.IntentForResult toSecond = step(first, "abcd1234");
        Activity second = TestApp.start(toSecond.intent);
        step(second, "abcd1234");
        // Results go back in the reverse order of the starts, second to first to settings, so each
        // screen finishes and passes on before settings refreshes its row.
        TestApp.returnResult(second, first);
        TestApp.returnResult(first, settings);
        assertSetShown(settings);
        assertEquals(md5("abcd1234"), user.passwordHash);
    }

    @Test
    public void passwordIsChangedWithTheOldOne() throws Exception {
        AccountEndpoints.User user = user("13800000011", "oldpass12");
        Activity settings = SettingTest.settings(MineTabTest.mineTab());
        // selection_1 leads to the change flow, which asks for the old password first.
        ShadowActivity.IntentForResult toFirst = passwordRow(settings, R.id.setting_password_selection_1);
        Activity first = TestApp.start(toFirst.intent);
        assertTrue(TestApp.texts(first).contains("请输入原密码"));
        // A wrong old password starts nothing and shows a toast instead; the same page then takes
        // the right one.
        assertNull(step(first, "wrongpass"));
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult toSecond = step(first, "oldpass12");
        Activity second = TestApp.start(toSecond.intent);
        // Changing takes three screens: the old password, the new password and its repeat.
        ShadowActivity.IntentForResult toThird = step(second, "newpass123");
        Activity third = TestApp.start(toThird.intent);
        step(third, "newpass123");
        TestApp.returnResult(third, second);
        TestApp.returnResult(second, first);
        TestApp.returnResult(first, settings);
        assertSetShown(settings);
        assertEquals(md5("newpass123"), user.passwordHash);
    }

    @Test
    public void passwordIsResetWithSmsCode() throws Exception {
        AccountEndpoints.User user = user("13800000012", "oldpass12");
        Activity settings = SettingTest.settings(MineTabTest.mineTab());
        // selection_2 leads to the reset flow, which ends on an SMS code screen instead of asking
        // for the old password.
        ShadowActivity.IntentForResult toFirst = passwordRow(settings, R.id.setting_password_selection_2);
        Activity first = TestApp.start(toFirst.intent);
        ShadowActivity.IntentForResult toSecond = step(first, "smspass12");
        Activity second = TestApp.start(toSecond.intent);
        ShadowActivity.IntentForResult toCaptcha = step(second, "smspass12");
        // The second entry both accepts the repeat and requests the code, hence the toast before
        // the captcha screen opens.
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        Activity captcha = TestApp.start(toCaptcha.intent);
        // The captcha screen shows the phone number and a 60-second countdown.
        assertTrue(TestApp.texts(captcha).containsAll(java.util.Arrays.asList("13800000012", "60秒后可重新发送")));
        MineEndpoints mine = TestApp.server().area(MineEndpoints.class);
        // Advancing the main looper by 61 seconds runs the countdown past its end. After that,
        // login2_second is expected hidden and the tips text can resend the code.
        shadowOf(captcha.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.GONE, captcha.findViewById(R.id.login2_second).getVisibility());
        int toasts = ShadowToast.shownToastCount();
        // The resend is checked through a new toast and through login2_second showing again.
        captcha.findViewById(R.id.login2_captcha_tips).performClick();
        TestApp.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(View.VISIBLE, captcha.findViewById(R.id.login2_second).getVisibility());
        ((EditText) captcha.findViewById(R.id.login2_captcha)).setText(mine.smsCodes.get(user.id));
        captcha.findViewById(R.id.login2_button).performClick();
        // The page finishing is taken as the sign that the code was accepted.
        TestApp.await(captcha::isFinishing);
        TestApp.returnResult(captcha, second);
        TestApp.returnResult(second, first);
        TestApp.returnResult(first, settings);
        assertSetShown(settings);
        assertEquals(md5("smspass12"), user.passwordHash);
    }

    @Test
    public void shortOrMismatchedRepeatIsRefused() throws Exception {
        AccountEndpoints.User user = user("13800000013", null);
        Activity first = TestApp.start(passwordRow(SettingTest.settings(MineTabTest.mineTab()), 0).intent);
        ((EditText) first.findViewById(R.id.password_edit)).setText("abc1234");
        assertFalse(first.findViewById(R.id.password_button).isEnabled());
        Activity second = TestApp.start(step(first, "abcd1234").intent);
        // A repeat that differs in one character is refused with a toast, the page stays open and
        // no hash is stored.
        assertNull(step(second, "abcd1235"));
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        assertNull(user.passwordHash);
    }
}
