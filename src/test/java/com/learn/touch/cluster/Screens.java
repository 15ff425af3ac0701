/*
 * Shared helpers for the cluster tests: the seeded phones, the fake server's ClusterEndpoints,
 * launching HomeActivity on its cluster tab, a full-lifecycle close, and a wait for a text on
 * screen or in the last dialog. Tests import it statically, open a page with clusterTab or
 * TestApp.open, then tap and call shows.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.learn.server.ClusterEndpoints;
import com.learn.touch.TestApp;
import com.learn.touch.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.learn.touch.TestApp.tap;
import static com.learn.touch.TestApp.find;

/** Taps of the cluster area's tests: a shown text, as a user's finger finds it. */
final class Screens {
    /** The seeded group of the seeded teacher 13900000001 (member 13900000002, a request of 13900000003). */
    static final long CLASS_GROUP = 20001;
    /**
     * Phones of the seeded accounts; PARTNER is the account whose new groups wait for verification
     * in ClusterCreateTest.
     */
    static final String TEACHER = "13900000001";
    static final String STUDENT = "13900000002";
    static final String APPLICANT = "13900000003";
    static final String PARTNER = "13900000004";

    private Screens() {
    }

    static ClusterEndpoints clusters() {
        return TestApp.server().area(ClusterEndpoints.class);
    }

    /** HomeActivity from the launcher, on its cluster tab. */
    static Activity clusterTab() {
        // The city is marked chosen before HomeActivity starts, as CitySelectTest also does before
        // opening home.
        TestApp.cityChosen();
        // setup runs create, start and resume; settling lets pending loads finish before the tab
        // is tapped.
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestApp.settle();
        tap(home, "班群");
        return home;
    }

    private static View dialog() {
        // The last dialog's decor view, so its texts can be searched like the activity's.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Leaves the page as the back key does: paused, stopped and destroyed. */
    static void close(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run in the order the back key causes; settling then runs work
        // posted during them.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        TestApp.settle();
    }

    /** Waits until the text shows on the activity's screen or in the dialog shown last. */
    static void shows(Activity activity, String text) {
        // && binds tighter than ||, so the dialog is searched only once one has been shown.
        TestApp.await(() -> find(activity.getWindow().getDecorView(), text) != null
                || ShadowDialog.getLatestDialog() != null && find(dialog(), text) != null);
    }
}
