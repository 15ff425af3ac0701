/*
 * Follows a collected question from the collection list into its detail page. It adds a reply
 * through the editor and removes the collection, then checks that each result flows back. The
 * editor's result makes the detail page show the reply, and the detail's result, carrying the
 * topic id, makes the list drop the question. Pages opened for a result are started from their
 * intents with TestApp.start, and their results are handed back with TestApp.returnResult, so
 * start, finish and return must run in that order.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.widget.EditText;

import com.learn.server.AccountEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TopicDetailTest {
    @Test
    public void collectedTopicRepliedToUncollectedAndDroppedFromMyCollection() {
        AccountEndpoints.User me = TestApp.signIn("13800000031");
        // Marking topic 1 as collected on the server is what puts it in the type=4 list opened
        // next.
        Ui.topics().find("1").collectedBy.add(me.id);
        Activity list = TestApp.open("tutorly://topiclist?type=4");
        TestApp.tap(list, "一次函数 y=2x+1 的图像经过哪几个象限？");
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        Activity detail = TestApp.start(opened.intent);
        assertTrue(Ui.shows(detail, "初二数学互助圈"));
        assertTrue(Ui.shows(detail, "第一、二、三象限。"));

        TestApp.tap(detail, detail.getString(R.string.topic_detail_menu_reply));
        ShadowActivity.IntentForResult replying = shadowOf(detail).getNextStartedActivityForResult();
        Activity editor = TestApp.start(replying.intent);
        ((EditText) editor.findViewById(R.id.question_edit)).setText("也可以代两个点画图");
        TestApp.tap(editor, editor.getString(R.string.question_new_submit));
        TestApp.await(editor::isFinishing);
        TestApp.returnResult(editor, detail);
        TestApp.await(() -> Ui.shows(detail, "也可以代两个点画图"));

        TestApp.tap(detail, detail.getString(R.string.topic_detail_menu_more));
        TestApp.tapInDialog(detail.getString(R.string.topic_detail_more_uncollect));
        // Waiting for the toast makes sure the server call has finished before the server state is
        // checked.
        TestApp.await(() -> detail.getString(R.string.topic_detail_collect_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Ui.topics().find("1").collectedBy.contains(me.id));
        TestApp.pressBack(detail);
        // The back press sets a result naming topic 1, and the list then removes that row.
        assertEquals("1", shadowOf(detail).getResultIntent().getStringExtra("topicId"));
        TestApp.returnResult(detail, list);
        assertFalse(Ui.shows(list, "一次函数 y=2x+1 的图像经过哪几个象限？"));
    }
}
