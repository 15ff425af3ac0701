/*
 * Hosts one fragment whose class name arrives in the "_fragment" extra, as set by
 * RouterApplication.resolveIntent, building it by reflection and placing it in a full-screen
 * FrameLayout. An empty name shows error 202, and a class that fails to load or instantiate shows
 * error 211 instead of the fragment.
 */
package com.learn.lib.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FragmentHostActivity extends BaseActivity
{
    private int errorCode = 0;
    private Fragment fragment;

    /**
     * Runs after instantiation and before the fragment is committed, so arguments can still be set
     * on it here.
     */
    protected void onFragmentLoaded(Fragment fragment)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fragmentKey = intent.getStringExtra("_fragment");

        if (TextUtils.isEmpty(fragmentKey))
        {
            errorCode = 202;
        }

        else try
        {
            // Needs a public no-argument constructor; a class that is missing or not a Fragment
            // ends in the catch.
            fragment = (Fragment) getClassLoader().loadClass(fragmentKey).newInstance();
            onFragmentLoaded(fragment);
        } catch (Exception e)
        {
            e.printStackTrace();
            errorCode = 211;
        }

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setId(android.R.id.primary);
        setContentView(layout);

        if (errorCode != 0)
        {
            TextView tv = new TextView(FragmentHostActivity.this);
            tv.setText("load page error " + errorCode);
            tv.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            layout.addView(tv);
        } else if (!isFinishing() && savedInstanceState == null)
        {
            // After recreation the FragmentManager restores the earlier fragment into the same
            // container id, so replacing again would add a second copy.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.primary, fragment);
            ft.commitAllowingStateLoss();
        }
    }
}
