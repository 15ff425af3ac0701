/*
 * Base activity that routes outgoing intents through RouterApplication, gives one registered
 * EventListener first refusal on input events, and reports lifecycle changes to the application
 * and to StatService. onCreate registers the page with RouterApplication's counters and
 * ActivityTracker, and onDestroy undoes both, so subclasses must call through to super. A "_popup"
 * boolean extra read at creation picks the close animation in finish. The same extra on outgoing
 * intents, usually set by RouterApplication.resolveIntent, picks the open animation.
 */
package com.learn.lib.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.learn.lib.R;
import com.learn.lib.util.ActivityTracker;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.EventListener;

import java.util.Map;

public class BaseActivity extends AppCompatActivity implements ActivityTracker.Callback
{
    /**
     * Holds at most one listener; a later setEventListener call replaces the earlier one, and null
     * restores plain activity handling.
     */
    private EventListener eventListener;
    private boolean popupMode = false;

    protected Uri buildUri(String host)
    {
        return RouterApplication.getInstance().buildUri(host);
    }

    protected Uri buildUriWithParams(String host, Map<String, Object> params)
    {
        return RouterApplication.getInstance().buildUriWithParams(host, params);
    }

    public void setEventListener(EventListener listener)
    {
        eventListener = listener;
    }

    public Intent routeIntent(Intent intent)
    {
        Uri uri = intent.getData();

        if (uri != null && !uri.isOpaque())
        {
            Application app = getApplication();
            if (app instanceof RouterApplication)
            {
                intent = ((RouterApplication)app).resolveIntent(intent);
            }
        }

        return intent;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        // Parsed as (listener present && listener consumed) || super: when the listener returns
        // true the activity's own handling is skipped, otherwise the event reaches the default
        // dispatch; the other dispatch overrides and onKeyDown follow the same rule.
        return eventListener != null && eventListener.dispatchGenericMotionEvent(ev) || super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return eventListener != null && eventListener.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        return eventListener != null && eventListener.dispatchKeyShortcutEvent(event) || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return eventListener != null && eventListener.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        return eventListener != null && eventListener.dispatchTrackballEvent(ev) || super.dispatchTrackballEvent(ev);
    }

    public void hideSoftKeyboard()
    {
        // The window token comes from the focused view, so with nothing focused or the activity no
        // longer alive this does nothing.
        if (AndroidUtils.isActivityAlive(this) && getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish so this exit animation replaces the default one for pages opened
        // as popups.
        if (popupMode)
        {
            overridePendingTransition(0, R.anim.activity_close);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each call here is matched by onActivityDestroyed and ActivityTracker.detach in
        // onDestroy; skipping either side leaves the application's activity count off by one.
        RouterApplication.getInstance().onActivityCreated(this);
        ActivityTracker.attach();
        ActivityTracker.setCallback(this, !RouterApplication.isDebuggable());
        popupMode = getIntent().getBooleanExtra("_popup", false);
    }

    @Override
    protected void onDestroy()
    {
        RouterApplication.getInstance().onActivityDestroyed(this);
        ActivityTracker.detach();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return eventListener != null && eventListener.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        // The application hears of the pause before super.onPause and of the resume after
        // super.onResume, so its resumed count brackets the whole visible period.
        RouterApplication.getInstance().onActivityPaused(this);
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume(this);
        RouterApplication.getInstance().onActivityResumed(this);
    }

    public void showSoftKeyboard(View inputView)
    {
        if (inputView != null)
        {
            inputView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        try
        {
            // Routing happens before the launch so a router URI resolves to its explicit target;
            // any exception, including a failed launch, is printed and swallowed, and the caller
            // stays on this page.
            intent = routeIntent(intent);
            super.startActivityForResult(intent, requestCode);

            if (intent.getBooleanExtra("_popup", false))
            {
                overridePendingTransition(R.anim.activity_open, 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options)
    {
        try
        {
            intent = routeIntent(intent);
            super.startActivityFromFragment(fragment, intent, requestCode, options);

            if (intent.getBooleanExtra("_popup", false))
            {
                overridePendingTransition(R.anim.activity_open, 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // ActivityTracker callback: reopens the router's "home" page with CLEAR_TOP so activities
        // above an existing instance are dropped, then shows a long toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("home"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Toast creation can throw, for instance on a thread without a Looper, so it is guarded
        // and the home launch above stands either way.
        try
        {
            Toast.makeText(getApplicationContext(), "对不起，程序发生了一点小问题", Toast.LENGTH_LONG).show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
