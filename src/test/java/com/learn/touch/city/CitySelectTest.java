package com.learn.touch.city;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.city.model.City;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CitySelectTest {
    @After
    public void noFix() {
        System.clearProperty("tutorly.location.lat");
        System.clearProperty("tutorly.location.lng");
    }

    /** Taps the shown text (a province row or a city cell) after the list has been laid out. */
    static void tap(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = find(root, text);
        if (view == null) throw new AssertionError("not shown: " + text + " in " + TestApp.texts(root));
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void locatedAndPickedCityShowsOnHomeAndMine() {
        System.setProperty("tutorly.location.lat", "22.55");
        System.setProperty("tutorly.location.lng", "113.94");
        Activity home = TestApp.open("tutorly://home");
        home.findViewById(R.id.toolbar_city).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Activity page = TestApp.start(request.intent);
        TestApp.await(() -> TestApp.texts(page).contains("当前定位：深圳"));
        View list = page.findViewById(R.id.city_list);
        System.out.println(TestApp.texts(list));
        assertTrue(TestApp.texts(list).containsAll(java.util.Arrays.asList("广东", "深圳", "浙江")));
        tap(list, "浙江");
        System.out.println(TestApp.texts(list));
        tap(list, "杭州");
        assertTrue(page.isFinishing());
        shadowOf(home).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        TestApp.settle();
        assertEquals("已切换到杭州", ShadowToast.getTextOfLatestToast());
        assertEquals("杭州", ((TextView) home.findViewById(R.id.toolbar_city)).getText().toString());
        assertEquals(321, CitySelectionStore.getInstance().getCityId());
        home.findViewById(R.id.tab_mine).performClick();
        TestApp.settle();
        assertEquals("杭州", ((TextView) home.findViewById(R.id.toolbar_city)).getText().toString());
    }
}
