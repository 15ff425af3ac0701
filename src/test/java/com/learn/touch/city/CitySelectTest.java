package com.learn.touch.city;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.mine.SettingTest;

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

    /** The city picker opened from the shown tab's toolbar, once it shows the located city. */
    private static Activity picker(ShadowActivity.IntentForResult request) {
        Activity page = TestApp.start(request.intent);
        TestApp.await(() -> TestApp.texts(page).contains("当前定位：深圳"));
        return page;
    }

    private static ShadowActivity.IntentForResult tapCity(Activity home) {
        home.findViewById(R.id.toolbar_city).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static String toolbarCity(Activity home) {
        return ((TextView) home.findViewById(R.id.toolbar_city)).getText().toString();
    }

    @Test
    public void locatedAndPickedCityShowsOnHomeAndMine() {
        System.setProperty("tutorly.location.lat", "22.55");
        System.setProperty("tutorly.location.lng", "113.94");
        TestApp.cityChosen();
        Activity home = TestApp.open("tutorly://home");
        ShadowActivity.IntentForResult request = tapCity(home);
        Activity page = picker(request);
        View list = page.findViewById(R.id.city_list);
        assertTrue(TestApp.texts(list).containsAll(java.util.Arrays.asList("广东", "深圳", "浙江")));
        tap(list, "浙江");
        tap(list, "杭州");
        assertTrue(page.isFinishing());
        SettingTest.returnResult(page, home, request);
        assertEquals("已切换到杭州", ShadowToast.getTextOfLatestToast());
        assertEquals("杭州", toolbarCity(home));
        assertEquals(321, CitySelectionStore.getInstance().getCityId());

        home.findViewById(R.id.tab_mine).performClick();
        TestApp.settle();
        assertEquals("杭州", toolbarCity(home));
        request = tapCity(home);
        page = picker(request);
        page.findViewById(R.id.city_location_area).performClick();
        SettingTest.returnResult(page, home, request);
        assertEquals("深圳", toolbarCity(home));
        assertEquals(302, CitySelectionStore.getInstance().getCityId());
    }
}
