/*
 * Checks a group's question list: the first page, loading the second page at the end, opening the
 * gallery at a tapped picture, and reloading after a created question returns. Twenty questions
 * are added to group 20001 up front; with the group's questions already on the server, the list
 * ends at 1 + 23 rows.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TopicListTest {
    @Test
    public void groupQuestionsPagePicturesCanvasLinkAndCreate() {
        TestApp.signIn("13800000021");
        for (int i = 0; i < 20; i++) {
            Ui.topics().add(null, HomeTabTest.question("第" + i + "题"));
        }
        Activity list = TestApp.open("tutorly://topiclist?type=0&groupId=20001");
        assertTrue(Ui.shows(list, list.getString(R.string.topic_list_question)));
        // The newest added question shows on the first page.
        assertTrue(Ui.shows(list, "第19题"));
        // the second page loads at the list's end
        ListView rows = list.findViewById(R.id.topic_list);
        rows.setSelection(rows.getCount() - 1);
        TestApp.await(() -> rows.getCount() == 1 + 23);
        // Selecting near the end lays out an older question already on the server, whose pictures
        // are used below.
        rows.setSelection(rows.getCount() - 2);
        TestApp.settle();
        assertTrue(Ui.shows(list, "这道电路题的两张图怎么看？"));

        // Picture index 1 of that question's grid; the gallery gets position 1.
        list.findViewById(R.id.author_medias_nine_pic_1).performClick();
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals("albumGallery", gallery.getData().getHost());
        assertEquals(1, gallery.getIntExtra("position", 0));

        TestApp.tap(list, list.getString(R.string.topic_list_create));
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("tutorly://question?groupId=20001", create.intent.getDataString());
        // The list is scrolled back to the top, where the reloaded list shows the new question.
        rows.setSelection(0);
        Ui.topics().add(null, HomeTabTest.question("刚提的问题"));
        shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, new Intent());
        TestApp.await(() -> Ui.shows(list, "刚提的问题"));
    }
}
