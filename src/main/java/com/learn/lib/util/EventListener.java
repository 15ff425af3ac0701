/*
 * Callback interface mirroring the Activity dispatch methods of the same names, so a page can
 * catch each kind of input; each returns whether it consumed the event.
 */
package com.learn.lib.util;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Input events a BaseActivity hands to its registered page before handling them itself; returning
 * true consumes the event.
 */
public interface EventListener {
    boolean dispatchGenericMotionEvent(MotionEvent event);

    boolean dispatchKeyEvent(KeyEvent event);

    boolean dispatchKeyShortcutEvent(KeyEvent event);

    boolean dispatchTouchEvent(MotionEvent event);

    boolean dispatchTrackballEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);
}
