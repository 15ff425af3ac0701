/*
 * Shared helpers for the home tests: the test server's topic endpoints, and a check that a text is
 * among an activity's shown texts, matched whole through TestApp.texts.
 */
package com.learn.touch.home;

import android.app.Activity;

import com.learn.server.TopicEndpoints;
import com.learn.touch.TestApp;

/** Taps of the home area's tests: a shown text, as a user's finger finds it. */
final class Ui {
    private Ui() {
    }

    static TopicEndpoints topics() {
        return TestApp.server().area(TopicEndpoints.class);
    }

    static boolean shows(Activity activity, String text) {
        return TestApp.texts(activity).contains(text);
    }
}
