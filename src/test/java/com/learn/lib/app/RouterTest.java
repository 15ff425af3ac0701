/*
 * Robolectric tests of routing. One opens a route URI and checks the host activity and its
 * fragment. The other starts the host with a fragment class that does not exist and checks the
 * error text shown.
 */
package com.learn.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;
import com.learn.touch.app.LTLoaderActivity;
import com.learn.touch.input.TextInputFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class RouterTest {
    @Test
    public void routeUriResolvesToHostWithFragment() {
        Activity page = TestApp.open("tutorly://TextInput");
        assertTrue(page instanceof LTLoaderActivity);
        // The routed fragment is expected in the host's android.R.id.primary container.
        assertTrue(((FragmentActivity) page).getSupportFragmentManager().findFragmentById(android.R.id.primary) instanceof TextInputFragment);
    }

    @Test
    public void unknownFragmentShowsLoadPageError() {
        // The _fragment extra names a class that is not on the classpath, so the host cannot
        // create the fragment.
        Activity page = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tutorly://gone"))
                .setClass(RuntimeEnvironment.getApplication(), LTLoaderActivity.class)
                .putExtra("_fragment", "com.learn.touch.NoSuchFragment"));
        assertEquals(Collections.singletonList("load page error 211"), TestApp.texts(page));
    }
}
