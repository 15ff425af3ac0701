/*
 * Exercises HomeActivity through Robolectric's ActivityController: the update prompt after start,
 * the centre button, a session the server rejects, the double back press to exit, and recreation.
 * The controller is kept so that a later intent can be delivered with newIntent and the activity
 * recreated in place. TestApp.settle runs pending work between steps. Both tests choose a city
 * first, so the launch lands on home rather than on the city page.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;
import com.learn.touch.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HomeScreenTest {
    @Test
    public void updateCheckCentreButtonSessionEndAndBackTwice() {
        TestApp.cityChosen();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        HomeActivity home = controller.get();
        // settle lets the update check finish before the dialog is read.
        TestApp.settle();
        // the silent update check found the seeded newer version
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        home.findViewById(R.id.tab_canvas_quest).performClick();
        // On the home tab the centre button opens the question editor.
        Activity editor = TestApp.follow(home);
        assertTrue(TestApp.texts(editor).contains(editor.getString(R.string.question_new_title)));

        // a session the server no longer knows: the cluster tab's call ends it, home gets the code
        LoginManager.getInstance().login("10001");
        TestApp.tap(home, home.getString(R.string.home_tab_cluster));
        // The ended session starts an activity from the application context;
        // getNextStartedActivity takes that intent off the queue, and it carries code 20000001.
        Intent ended = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(20000001L, ended.getLongExtra("code", 0));
        // Until the intent reaches home, the cluster tab still shows its signed-in menu.
        assertTrue(Ui.shows(home, home.getString(R.string.cluster_menu_search)));
        // newIntent delivers the intent to the same activity instance instead of starting another.
        controller.newIntent(ended);
        TestApp.settle();
        // the cluster tab took the code: its signed-in menu goes
        assertFalse(Ui.shows(home, home.getString(R.string.cluster_menu_search)));

        // Back from the home tab: the first press only warns with a toast, and the second
        // finishes.
        TestApp.tap(home, home.getString(R.string.home_tab_home));
        home.onBackPressed();
        assertEquals(home.getString(R.string.want_exit_app_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void recreatedHomeReusesItsRestoredPage() {
        TestApp.cityChosen();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        TestApp.settle();
        // as after a rotation: the manager restores the home page, which the activity takes up again
        controller.recreate();
        TestApp.settle();
        HomeActivity home = controller.get();
        // The count shows the activity added no second HomeFragment next to the restored one.
        int homePages = 0;
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            homePages += page instanceof HomeFragment ? 1 : 0;
        }
        assertEquals(1, homePages);
        // the restored page still tells the activity its tab: the centre button answers on the answer tab
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        TestApp.settle();
        // The centre button's tag follows the current tab, so response here means the restored
        // page's tab change reached the activity.
        assertEquals("response", home.findViewById(R.id.tab_canvas_quest).getTag());
    }
}
