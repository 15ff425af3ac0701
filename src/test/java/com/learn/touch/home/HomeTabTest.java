/*
 * Walks the home tab with a signed-in user: the city pager and question list, card taps that route
 * by whether a question has replies, the more link, the city picker's result and the answer tab's
 * centre button. Questions are written straight into the test server through Ui.topics, and the
 * list is refreshed to pick them up. Shown texts are then tapped as a user would tap them. The
 * question helper is also used by TopicListTest.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.learn.server.AccountEndpoints;
import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.city.model.City;
import com.learn.touch.topic.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HomeTabTest {
    /**
     * Builds a question in group 20001 with fixed grade and course names and the given text;
     * callers add it to the server themselves.
     */
    static TopicEndpoints.Topic question(String comment) {
        TopicEndpoints.Topic topic = new TopicEndpoints.Topic();
        topic.groupId = 20001;
        topic.gradeName = "初二";
        topic.courseName = "数学";
        topic.comment = comment;
        return topic;
    }

    @Test
    public void cityPagerQuestListsMoreAndCards() {
        AccountEndpoints.User me = TestApp.signIn("13800000011");
        Ui.topics().add(me.id, question("我的第一个问题"));
        TestApp.cityChosen();
        Activity home = TestApp.open("tutorly://home");
        assertTrue(Ui.shows(home, "我的第一个问题"));

        // a card without replies opens the answer editor on it
        TestApp.tap(home, "现在完成时和一般过去时怎么区分？");
        Intent answer = shadowOf(home).getNextStartedActivity();
        assertEquals("answer", answer.getData().getHost());
        assertEquals("4", ((Topic) answer.getSerializableExtra("parentTopic")).topicId);
        // a card with replies opens the detail; more questions than a page show "more"
        for (int i = 0; i < 7; i++) {
            Ui.topics().add(null, question("问题" + i));
        }
        TopicEndpoints.Topic reply = question("先看电流方向");
        // The first topic of page 0 is the last question added, as the tap on 问题6 below confirms,
        // so the reply hangs under it.
        reply.rootTopicId = Ui.topics().list(0).get(0).topicId;
        Ui.topics().add(null, reply);
        // Refreshing reloads the list so the added questions and the reply show.
        home.findViewById(R.id.quest_tab_guess_refresh).performClick();
        // The replied label appears once the reloaded list holds the question with a reply.
        TestApp.await(() -> Ui.shows(home, home.getString(R.string.home_tab_reply_yes)));
        TestApp.tap(home, "问题6");
        assertEquals("tutorly://topicDetail?id=" + reply.rootTopicId, shadowOf(home).getNextStartedActivity().getDataString());
        TestApp.tap(home, home.getString(R.string.home_quest_more));
        assertEquals("tutorly://topiclist?type=1", shadowOf(home).getNextStartedActivity().getDataString());

        // Tapping the current city's name starts the city picker for a result.
        TestApp.tap(home, "北京");
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("cityselect", pick.intent.getData().getHost());
        City city = new City();
        city.name = "上海";
        // The picked city comes back as a City extra named city, with only its name set.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("city", city));
        assertTrue(Ui.shows(home, "上海"));
        assertEquals(home.getString(R.string.home_city_select, "上海"), ShadowToast.getTextOfLatestToast());

        // The answer tab moves the pager to index 1, and the centre button then opens the response
        // page instead of the question editor.
        TestApp.tap(home, home.getString(R.string.home_tab_answer));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        home.findViewById(R.id.tab_canvas_quest).performClick();
        assertEquals(Uri.parse("tutorly://response"), shadowOf(home).getNextStartedActivity().getData());
    }
}
