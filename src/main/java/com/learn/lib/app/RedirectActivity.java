/*
 * Entry activity that forwards its launching intent to the routed target and then closes itself.
 * onCreate builds an empty container. redirectIntent copies action, data and extras into a new
 * intent, strips the routing extras and routes it. It checks that the result would not resolve
 * back to this same activity, then starts it and finishes; any failure shows an error in the
 * container instead.
 */
package com.learn.lib.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public class RedirectActivity extends BaseActivity
{
    private FrameLayout container;

    private void showLoadError(int code, Exception e)
    {
        // Non-positive codes show as -1; the exception text is appended only in debuggable builds.
        container.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText("load page error " + (code > 0 ? code : -1));
        if (RouterApplication.isDebuggable() && e != null)
        {
            tv.append("\n");
            tv.append(e.toString());
        }
        tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(tv);
    }

    protected void redirectIntent()
    {
        Intent src = getIntent();
        // A fresh intent drops the original component, which names this activity; only action,
        // data and extras carry over.
        Intent intent = new Intent(src.getAction(), src.getData());
        intent.putExtras(src);
        //routing extras are set by the route table only
        intent.removeExtra("_fragment");
        intent.removeExtra("_login");
        intent.removeExtra("_popup");

        //modify the intent here
        intent = routeIntent(intent);

        try
        {
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);

            // Example: data with the router scheme and a known host resolves to that host's class,
            // one match that is not this class, so it starts; a URI that routes back here throws
            // and shows error 402.
            if (activities.size() == 1)
            {
                //test if this is infinite loop (will try to start the entry activity again)
                if (getPackageName().equals(activities.get(0).activityInfo.packageName)
                        && getClass().getName().equals(activities.get(0).activityInfo.name))
                {
                    throw new Exception("infinite loop");
                }
            } else if (activities.size() > 1)
            {
                //if more than 1 matching activities, the system shows a chooser dialog
            }

            startActivity(intent);
            // Reached only when startActivity returned without throwing, so on failure the page
            // stays open with the error.
            finish();
        } catch (Exception e)
        {
            e.printStackTrace();
            showLoadError(402, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setId(android.R.id.primary);
        setContentView(container);

        // Routing needs RouterApplication; otherwise error 499 is shown and nothing is launched.
        if (getApplication() instanceof RouterApplication)
        {
            redirectIntent();
        } else
        {
            showLoadError(499, null);
        }
    }
}
