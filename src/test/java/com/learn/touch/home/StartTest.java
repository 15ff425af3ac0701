/*
 * Follows a first launch with no city chosen: HomeActivity finishes at once and hands over to the
 * city page, whose close button is hidden. Choosing a province and a city leads to home with that
 * city in the toolbar. Home must then show at least one question from the server's first page.
 * Each tab is then clicked to check its texts: the cluster tab asks for sign-in, the mine tab
 * offers a login row, and the home tab drops that row again.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.learn.server.TopicEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's start: LTApp from the manifest, the launcher, the first start's city page, home's three tabs. */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void startsToHomeAndEachTabOpensItsPage() {
        Activity first = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        // Only create has run, so the activity already finishes during onCreate.
        assertTrue(first.isFinishing());
        Activity city = TestApp.follow(first);
        assertEquals(View.GONE, city.findViewById(R.id.toolbar_close).getVisibility());
        TestApp.tap(city, "浙江");
        TestApp.tap(city, "杭州");
        Activity home = TestApp.follow(city);
        assertEquals("杭州", ((TextView) home.findViewById(R.id.toolbar_city)).getText().toString());
        String needLogin = home.getString(R.string.tip_need_login_text);
        List<String> shown = TestApp.texts(home);
        int questions = 0;
        // Any one question of page 0 on screen is enough; if none is found, the failure message
        // lists every shown text.
        for (TopicEndpoints.Topic topic : TestApp.server().area(TopicEndpoints.class).list(0)) {
            questions += shown.contains(topic.comment) ? 1 : 0;
        }
        assertTrue(shown.toString(), questions > 0);

        home.findViewById(R.id.tab_cluster).performClick();
        TestApp.settle();
        assertTrue(TestApp.texts(home).contains(needLogin));

        home.findViewById(R.id.tab_mine).performClick();
        TestApp.settle();
        shown = TestApp.texts(home);
        // The sign-in tip belongs to the cluster tab and must not stay on the mine tab.
        assertFalse(shown.contains(needLogin));
        assertTrue(shown.contains(home.getString(R.string.mine_row_login)));

        home.findViewById(R.id.tab_home).performClick();
        TestApp.settle();
        assertFalse(TestApp.texts(home).contains(home.getString(R.string.mine_row_login)));
    }
}
