package com.learn.lib;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.learn.lib.app.DataProviderFactory;
import com.learn.lib.app.FragmentHostActivity;
import com.learn.lib.app.RouteConfig;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.app.binding.ClassBinding;
import com.learn.lib.app.binding.FieldBinding;
import com.learn.lib.data.ParamsProvider;
import com.learn.lib.data.bean.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The lib layer's application for tests: scheme "libtest", route "page" to PageFragment, two common params. */
public class LibTestApp extends RouterApplication {
    public static class PageFragment extends Fragment {
    }

    @Override
    protected RouteConfig createRouteConfig() {
        return new RouteConfig() {
            @Override
            protected ClassBinding createRouteTable() {
                HashMap<String, FieldBinding> routes = new HashMap<>();
                routes.put("page", new FieldBinding("page", PageFragment.class, null, false, false));
                return new ClassBinding(FragmentHostActivity.class, routes);
            }

            @Override
            protected String getScheme() {
                return "libtest";
            }
        };
    }

    @Override
    protected DataProviderFactory createProviderFactory() {
        return new DataProviderFactory(this) {
            @Override
            protected ParamsProvider getDataSource() {
                return new ParamsProvider() {
                    @Override
                    public List<NameValuePair> getParams() {
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new NameValuePair("app", "Tutorly"));
                        params.add(new NameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
                        return params;
                    }
                };
            }
        };
    }

    /** Runs the main looper until done (background tasks post their results to it), at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
