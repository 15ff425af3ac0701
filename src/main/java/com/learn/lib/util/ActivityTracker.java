/*
 * Counts attaching activities so that one shared handler is installed on the first attach, and the
 * handler found then is restored on the last detach. setCallback picks which callback runs and
 * whether it runs at all. Afterwards a crash always goes to the previous handler, or is printed if
 * there was none.
 */
package com.learn.lib.util;

/**
 * Crash handler shared by the live activities: the first attach installs it as the default
 * uncaught-exception handler, the last detach puts the previous one back. While enabled, a crash is
 * first handed to the callback set last (the newest activity), then to the previous handler.
 */
public class ActivityTracker implements Thread.UncaughtExceptionHandler {
    private static int attached;
    private static Thread.UncaughtExceptionHandler previous;
    private static Callback callback;
    private static boolean enabled;

    public static synchronized void attach() {
        // With two activities attached the count is 2 and the handler was installed once; one
        // detach leaves 1 and keeps it installed.
        if (attached++ == 0) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new ActivityTracker());
        }
    }

    public static synchronized void detach() {
        // The count check turns an extra detach into a no-op instead of driving the count below
        // zero.
        if (attached > 0 && --attached == 0) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            previous = null;
            callback = null;
        }
    }

    public static synchronized void setCallback(Callback cb, boolean enable) {
        callback = cb;
        enabled = enable;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Read once, so a concurrent setCallback cannot swap it between the null check and the
        // call.
        Callback cb = callback;
        if (enabled && cb != null) {
            // A failing callback is only printed, so the previous handler still gets the crash.
            try {
                cb.uncaughtException(thread, ex);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }

    public interface Callback {
        void uncaughtException(Thread thread, Throwable ex);
    }
}
