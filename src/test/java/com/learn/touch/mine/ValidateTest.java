package com.learn.touch.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.learn.server.AccountEndpoints;
import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ValidateTest {
    private static void enter(Activity page, int row, int field, String text) {
        // Each row opens an input dialog; the text is set in it and the positive button confirms.
        page.findViewById(row).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static void photo(Activity page, int slot) throws Exception {
        page.findViewById(slot).performClick();
        SettingTest.pickAndCrop(page);
    }

    private static void submit(Activity page) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_validate_submit, 0);
    }

    @Test
    public void verificationIsSubmittedWithThreePhotos() throws Exception {
        AccountEndpoints.User user = TestApp.signIn("13800000020");
        Activity home = MineTabTest.mineTab();
        home.findViewById(R.id.mine_validate).performClick();
        // The form is not requested at once on the click, so the test waits for the request before
        // taking it.
        TestApp.await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Activity page = TestApp.start(request.intent);
        enter(page, R.id.validate_name_click, R.id.validate_name_edit, "张三");
        enter(page, R.id.validate_cert_click, R.id.validate_cert_edit, "110101199003071234");
        photo(page, R.id.validate_cert_face);
        photo(page, R.id.validate_cert_back);
        photo(page, R.id.validate_cert_hand);
        submit(page);
        TestApp.toasts("认证资料已提交，请等待审核");
        assertTrue(page.isFinishing());
        TestApp.returnResult(page, home);
        assertTrue(TestApp.texts(home).contains("审核中"));
        MineEndpoints.Validation validation = TestApp.server().area(MineEndpoints.class).validations.get(user.id);
        assertEquals("张三", validation.realName);
        assertEquals("110101199003071234", validation.certNo);
        // After a submit, the user's isValidate is expected to be 1.
        assertEquals(1, user.isValidate);
        // The three photo slots are stored under the keys front, back and inhand, each as a URL on
        // the server's /files/ path.
        for (String photo : new String[]{"front", "back", "inhand"}) {
            assertTrue(validation.upload.get(photo).startsWith(TestApp.server().url() + "/files/"));
        }
    }

    @Test
    public void missingFieldsAreAskedForInOrder() throws Exception {
        AccountEndpoints.User user = TestApp.signIn("13800000021");
        // The form is opened directly by its link, because this test checks only the form's own
        // input checks.
        Activity page = TestApp.open("tutorly://validate");
        submit(page);
        assertEquals("请填写真实姓名", ShadowToast.getTextOfLatestToast());
        // A name made only of spaces counts as missing, so the same toast comes back.
        enter(page, R.id.validate_name_click, R.id.validate_name_edit, "   ");
        submit(page);
        assertEquals("请填写真实姓名", ShadowToast.getTextOfLatestToast());
        enter(page, R.id.validate_name_click, R.id.validate_name_edit, "张三");
        submit(page);
        assertEquals("请填写身份证号", ShadowToast.getTextOfLatestToast());
        enter(page, R.id.validate_cert_click, R.id.validate_cert_edit, "110101199003071234");
        submit(page);
        // Fields are checked in form order, and only the first missing one is reported, so each
        // fix moves the toast on to the next field.
        assertEquals("请上传身份证正面照", ShadowToast.getTextOfLatestToast());
        photo(page, R.id.validate_cert_face);
        submit(page);
        assertEquals("请上传身份证背面照", ShadowToast.getTextOfLatestToast());
        // After these refused submits, the user's isValidate is still 0.
        assertEquals(0, user.isValidate);
    }
}
