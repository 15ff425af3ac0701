/*
 * Base fragment that registers itself as its BaseActivity's EventListener, turns a back-key press
 * into an onBackPressed2 call, reports page start and end to StatService under getPageName, and
 * drops navigation requests once the host activity is no longer alive. Since the host keeps one
 * listener, the fragment created last receives events unless it opts out through
 * isRegisterEnabled.
 */
package com.learn.lib.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mobstat.StatService;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.EventListener;

import java.util.Map;

public abstract class BaseFragment extends Fragment implements EventListener
{
    /**
     * Set on a back-key down and cleared on the matching up, so an up whose down arrived before
     * this fragment was listening is ignored.
     */
    private boolean backPressed = false;

    protected Uri buildUri(String host)
    {
        return RouterApplication.getInstance().buildUri(host);
    }

    protected Uri buildUriWithParams(String host, Map<String, Object> params)
    {
        return RouterApplication.getInstance().buildUriWithParams(host, params);
    }

    public void hideSoftKeyboard()
    {
        if (AndroidUtils.isActivityAlive(getActivity()) && getView() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the keyboard while the view and activity are still alive, then finishes the whole host
     * activity rather than just removing this fragment.
     */
    protected void closePage()
    {
        hideSoftKeyboard();
        finishIfAllowed();
    }

    protected AppCompatActivity getHostActivity()
    {
        // Returns null when detached; a host that is not an AppCompatActivity makes the cast
        // throw.
        return (AppCompatActivity) getActivity();
    }

    public abstract String getPageName();

    /**
     * Subclasses return false to keep the host's current listener, for example so a nested
     * fragment does not take events from the page fragment.
     */
    protected boolean isRegisterEnabled()
    {
        return true;
    }

    public void showSoftKeyboard(View inputView)
    {
        if (inputView != null)
        {
            inputView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void finishIfAllowed()
    {
        if (AndroidUtils.isActivityAlive(getActivity()))
        {
            getActivity().finish();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean flag = false;

        if (event != null)
        {
            // Returning true on the up consumes it before the activity's default back handling,
            // while the down always returns false and still reaches the activity. Example: down
            // sets the flag, up clears it and calls onBackPressed2, whose true result stops the
            // activity going back.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backPressed)
            {
                backPressed = false;
                flag = onBackPressed2();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                backPressed = true;
            }
        }

        return flag;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return false;
    }

    /**
     * The default lets back proceed normally; override and return true to consume the press.
     */
    public boolean onBackPressed2()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof BaseActivity && isRegisterEnabled())
        {
            ((BaseActivity) getActivity()).setEventListener(BaseFragment.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onPause()
    {
        // Paired with onPageStart in onResume, so getPageName should return the same value both
        // times.
        StatService.onPageEnd(getActivity(), getPageName());
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        StatService.onPageStart(getActivity(), getPageName());
    }

    @Override
    public void startActivity(Intent intent)
    {
        // When the host is finishing or gone the launch is silently dropped instead of failing.
        if (AndroidUtils.isActivityAlive(getActivity()))
        {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (AndroidUtils.isActivityAlive(getActivity()))
        {
            super.startActivityForResult(intent, requestCode);
        }
    }
}
