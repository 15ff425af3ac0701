package com.learn.lib.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.learn.lib.LibTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibTestApp.class)
public class RouterTest {
    private FragmentHostActivity host(Intent intent) {
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class, intent);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    @Test
    public void routeUriResolvesToHostWithFragment() {
        Intent intent = RouterApplication.getInstance().resolveIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("libtest://Page?login=1")));
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LibTestApp.PageFragment.class.getName(), intent.getStringExtra("_fragment"));
        assertTrue(intent.getBooleanExtra("_login", false));
        FragmentHostActivity activity = host(intent);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.primary) instanceof LibTestApp.PageFragment);
    }

    @Test
    public void unknownFragmentShowsLoadPageError() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("libtest://gone")).putExtra("_fragment", "com.learn.lib.NoSuchFragment");
        FragmentHostActivity activity = host(intent);
        TextView error = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.primary)).getChildAt(0);
        assertEquals("load page error 211", error.getText().toString());
    }
}
