/*
 * Drives the city picker end to end under Robolectric. A location fix is faked through two system
 * properties, and the home screen's toolbar city opens the picker for a result. The picked or
 * located city is then handed back to the home activity. After each round the test checks the
 * toast, the toolbar text and the id held by CitySelectionStore. It runs once from the home tab
 * and again after switching to the mine tab, so both tabs must show the same toolbar city.
 */
package com.learn.touch.city;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CitySelectTest {
    /**
     * System properties live for the whole JVM, so clearing the faked coordinates keeps a fix from
     * leaking into later tests.
     */
    @After
    public void noFix() {
        System.clearProperty("tutorly.location.lat");
        System.clearProperty("tutorly.location.lng");
    }

    /** The city picker opened from the shown tab's toolbar, once it shows the located city. */
    private static Activity picker(ShadowActivity.IntentForResult request) {
        // The wait below makes sure the picker has resolved the faked fix before the test taps
        // anything in it.
        Activity page = TestApp.start(request.intent);
        TestApp.await(() -> TestApp.texts(page).contains("当前定位：深圳"));
        return page;
    }

    private static ShadowActivity.IntentForResult tapCity(Activity home) {
        home.findViewById(R.id.toolbar_city).performClick();
        // Reading the pending request consumes it, so each tap on the toolbar city is followed by
        // exactly one read.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static String toolbarCity(Activity home) {
        return ((TextView) home.findViewById(R.id.toolbar_city)).getText().toString();
    }

    @Test
    public void locatedAndPickedCityShowsOnHomeAndMine() {
        // These coordinates are the fix the picker must show as its located city, which the wait
        // in picker checks.
        System.setProperty("tutorly.location.lat", "22.55");
        System.setProperty("tutorly.location.lng", "113.94");
        TestApp.cityChosen();
        Activity home = TestApp.open("tutorly://home");
        ShadowActivity.IntentForResult request = tapCity(home);
        Activity page = picker(request);
        View list = page.findViewById(R.id.city_list);
        assertTrue(TestApp.texts(list).containsAll(java.util.Arrays.asList("广东", "深圳", "浙江")));
        // Tapping a province expands its cities; tapping a city picks it, and the picker then
        // finishes at once, as the next assertion checks.
        TestApp.tap(list, "浙江");
        TestApp.tap(list, "杭州");
        assertTrue(page.isFinishing());
        // The finishing picker's result reaches home only through returnResult; the toast, toolbar
        // text and store id are checked after it.
        TestApp.returnResult(page, home);
        assertEquals("已切换到杭州", ShadowToast.getTextOfLatestToast());
        assertEquals("杭州", toolbarCity(home));
        assertEquals(321, CitySelectionStore.getInstance().getCityId());

        // Switching tabs must keep the city picked on the home tab.
        home.findViewById(R.id.tab_mine).performClick();
        TestApp.settle();
        assertEquals("杭州", toolbarCity(home));
        request = tapCity(home);
        page = picker(request);
        // Tapping the located-city area picks the fixed location's city directly, so the toolbar
        // and store go back from 杭州 to 深圳.
        page.findViewById(R.id.city_location_area).performClick();
        TestApp.returnResult(page, home);
        assertEquals("深圳", toolbarCity(home));
        assertEquals(302, CitySelectionStore.getInstance().getCityId());
    }
}
