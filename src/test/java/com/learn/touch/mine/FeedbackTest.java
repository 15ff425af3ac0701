/*
 * Tests the feedback page, which a signed-in user opens from the mine tab. The submit action shows
 * only once enough characters are typed, and the text is trimmed before it reaches the server.
 * Closing the page with unsent text asks for confirmation first.
 */
package com.learn.touch.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.learn.server.MineEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class FeedbackTest {
    private static Activity openFeedback() {
        TestApp.signIn("13800000005");
        Activity home = MineTabTest.mineTab();
        home.findViewById(R.id.mine_suggestion).performClick();
        return TestApp.follow(home);
    }

    private static Toolbar toolbar(Activity page) {
        return (Toolbar) page.findViewById(R.id.toolbar);
    }

    @Test
    public void feedbackIsSentAndThePageCloses() {
        Activity page = openFeedback();
        ((EditText) page.findViewById(R.id.suggestion_edit)).setText("  画板的橡皮擦希望可以调大小  ");
        assertTrue(TestApp.texts(page).contains("13字"));
        assertTrue(toolbar(page).getMenu().findItem(R.id.action_suggestion_submit).isVisible());
        toolbar(page).getMenu().performIdentifierAction(R.id.action_suggestion_submit, 0);
        TestApp.toasts("提交成功，感谢您的反馈");
        assertTrue(page.isFinishing());
        // Each feedback entry is an array whose index 1 holds the submitted text.
        assertEquals("画板的橡皮擦希望可以调大小", TestApp.server().area(MineEndpoints.class).feedback.get(0)[1]);
    }

    @Test
    public void underTenCharactersNothingToSendAndLeavingWithTextAsks() {
        Activity page = openFeedback();
        EditText edit = (EditText) page.findViewById(R.id.suggestion_edit);
        // Nine characters show 9/10 and keep submit hidden, so at least ten are needed.
        edit.setText("太短了太短了太短了");
        assertTrue(TestApp.texts(page).contains("9/10"));
        assertFalse(toolbar(page).getMenu().findItem(R.id.action_suggestion_submit).isVisible());

        edit.setText("这一条已经够十个字了吧");
        // With text present, close opens a dialog instead of finishing; its positive button leaves
        // the page and sends nothing.
        page.findViewById(R.id.toolbar_close).performClick();
        assertFalse(page.isFinishing());
        MineTabTest.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertTrue(TestApp.server().area(MineEndpoints.class).feedback.isEmpty());
    }
}
