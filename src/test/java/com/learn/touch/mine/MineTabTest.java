/*
 * Robolectric tests of the home screen's mine tab, driven the way a user would drive it, against
 * the server that TestApp provides. mineTab opens home on that tab, and the other mine tests reuse
 * it as their starting point. awaitAlert and tapDialog let a test wait for and answer the
 * AlertDialog the app showed last, whether it is the framework class or the support class. Each
 * test first signs a user in or seeds server records. It then clicks rows and checks texts,
 * started intents, session state and the visibility of the tab's red dot.
 */
package com.learn.touch.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.learn.server.AccountEndpoints;
import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MineTabTest {
    /** HomeActivity as the app starts it, on its mine tab. */
    static Activity mineTab() {
        TestApp.cityChosen();
        Activity home = TestApp.open("tutorly://home");
        home.findViewById(R.id.tab_mine).performClick();
        TestApp.settle();
        return home;
    }

    /** Runs the app until an alert other than the one given shows; returns it. */
    static Dialog awaitAlert(Dialog other) {
        // Only support-library AlertDialogs count, and the instance passed as other is skipped.
        // Passing the dialog already handled therefore waits for the next one, while null accepts
        // any support alert, including one already showing.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != other
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog shown last (support or framework AlertDialog). */
    static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getButton is declared separately on android.app.AlertDialog and on the support
        // AlertDialog, so the cast must match the class; any other kind of Dialog ends in a
        // ClassCastException here.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        TestApp.settle();
    }

    @Test
    public void loginFromMineTabShowsProfileAndNameDot() {
        Activity home = mineTab();
        // Before sign-in, the tab shows the log in / register entry.
        assertTrue(TestApp.texts(home).contains("登录 / 注册"));
        home.findViewById(R.id.mine_login).performClick();
        // The login screen is started for a result, so the test plays its answer back with
        // receiveResult instead of running the screen.
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("login", login.intent.getData().getHost());
        // The user is created on the server and given a name and validation value before signIn,
        // so the profile the tab loads after the result carries them.
        AccountEndpoints.User user = TestApp.server().area(AccountEndpoints.class).create("13800000001");
        user.username = "小明";
        user.isValidate = 2;
        TestApp.signIn("13800000001");
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null);
        TestApp.await(() -> TestApp.texts(home).contains("小明"));
        assertTrue(TestApp.texts(home).containsAll(java.util.Arrays.asList("小明", "已认证", "设置", "退出登录")));
        assertFalse(TestApp.texts(home).contains("登录 / 注册"));
        // The red dot is expected visible for this freshly signed-in user; SettingTest expects it
        // to be gone after the user renames.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tab_mine_red).getVisibility());
    }

    @Test
    public void logoutClearsTheSession() {
        TestApp.signIn("13800000002");
        Activity home = mineTab();
        home.findViewById(R.id.mine_logout_area).performClick();
        // Confirms the logout dialog through its positive button.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.toasts("已退出登录");
        assertTrue(TestApp.texts(home).contains("登录 / 注册"));
        assertFalse(LoginManager.getInstance().isLoggedIn());
        // Logout must clear both the login state and the cached user info.
        assertNull(UserInfoManager.getInstance().getUserInfo());
        assertEquals(View.GONE, home.findViewById(R.id.tab_mine_red).getVisibility());
    }

    @Test
    public void verificationRowOpensFormRetryOrRevoke() {
        AccountEndpoints.User user = TestApp.signIn("13800000003");
        MineEndpoints mine = TestApp.server().area(MineEndpoints.class);
        Activity home = mineTab();
        home.findViewById(R.id.mine_validate).performClick();
        // The verification screen is not requested at once on the click, so the test waits for the
        // request before taking it.
        TestApp.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        assertEquals("validate", shadowOf(home).getNextStartedActivityForResult().intent.getData().getHost());

        // Seeds a validation record for this user; the test edits this same object later (status,
        // realName) rather than putting a new one.
        MineEndpoints.Validation failed = new MineEndpoints.Validation();
        // The record's status and user.isValidate are set together to 3. With a reason present,
        // the row then shows a dialog that carries the reason and a button that reopens the form.
        failed.status = user.isValidate = 3;
        failed.reason = "照片不清晰";
        mine.validations.put(user.id, failed);
        home.findViewById(R.id.mine_validate).performClick();
        // null accepts any support alert, as no dialog has been handled yet in this test.
        Dialog retry = awaitAlert(null);
        assertTrue(TestApp.texts(retry.getWindow().getDecorView()).contains("失败原因：照片不清晰"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("validate", shadowOf(home).getNextStartedActivityForResult().intent.getData().getHost());

        // With status 2 and a real name, tapping the row shows a different alert whose positive
        // button revokes. awaitAlert(retry) makes sure the earlier retry dialog is not tapped
        // again.
        failed.status = user.isValidate = 2;
        failed.realName = "张三";
        home.findViewById(R.id.mine_validate).performClick();
        awaitAlert(retry);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.toasts("已撤销认证");
        assertTrue(TestApp.texts(home).contains("已撤销"));
        // After revoking, the server's record is expected at status 4.
        assertEquals(4, mine.validations.get(user.id).status);
    }

    @Test
    public void rowsOpenHelpAndTopicLists() {
        TestApp.signIn("13800000004");
        Activity home = mineTab();
        home.findViewById(R.id.mine_help).performClick();
        // The help row opens whatever URL the server's seeded config gives as commonHelp, so the
        // expected value is read from the seed rather than fixed.
        assertEquals(TestApp.server().seed("config").getAsJsonObject().get("commonHelp").getAsString(),
                shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.mine_question).performClick();
        // Questions and collections open the same topic list screen, told apart only by the type
        // query value.
        assertEquals("tutorly://topiclist?type=3", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.mine_collection).performClick();
        assertEquals("tutorly://topiclist?type=4", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
