/*
 * Helpers for the exam tests. They give the seeded phones and their server ids, the fake server's
 * ExamEndpoints, the answer-card row at a position, the toolbar and an editor that types and
 * submits an answer. A launcher resolves a tutorly route the way TestApp.open does but hands back
 * the Robolectric controller, so a test can drive the page's lifecycle later.
 */
package com.learn.touch.exam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.learn.lib.app.RouterApplication;
import com.learn.server.ExamEndpoints;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Taps of the exam area's tests, as a user's finger finds a shown text. */
final class Exam {
    /** Seeded (seed_cluster.json): the group's owner and its member. */
    static final String TEACHER = "13900000001";
    static final String STUDENT = "13900000002";

    private Exam() {
    }

    static ExamEndpoints exams() {
        return TestApp.server().area(ExamEndpoints.class);
    }

    static String userId(String phone) {
        // Routes and roles use server ids while the tests know phones, so the id is looked up by
        // phone.
        return TestApp.server().area(com.learn.server.AccountEndpoints.class).byPhone(phone).id;
    }

    /** The answer card's row of the question at the position, scrolled into view. */
    static View row(Activity exam, int position) {
        RecyclerView card = (RecyclerView) exam.findViewById(R.id.exam_input_list);
        // A RecyclerView only has holders for laid-out positions; scrolling and then measuring and
        // laying out at the current size creates the holder, otherwise the lookup can return null
        // and the call fails.
        card.scrollToPosition(position);
        card.measure(View.MeasureSpec.makeMeasureSpec(card.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(card.getHeight(), View.MeasureSpec.EXACTLY));
        card.layout(card.getLeft(), card.getTop(), card.getRight(), card.getBottom());
        return card.findViewHolderForAdapterPosition(position).itemView;
    }

    static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** The answer page the activity opened: types the text and submits it. */
    static Activity write(Activity from, String text) {
        // Follows the answer page the caller started, types and submits, and returns only once the
        // editor is finishing, so its result can be handed back.
        Activity editor = TestApp.follow(from);
        ((EditText) editor.findViewById(R.id.question_edit)).setText(text);
        TestApp.menu(editor, R.id.action_question_submit);
        TestApp.await(editor::isFinishing);
        return editor;
    }

    /** Opens the route as TestApp.open does, keeping the activity's controller (to end the page). */
    static ActivityController<? extends Activity> launch(String uri) throws ClassNotFoundException {
        // The router maps the view intent to a component whose class is loaded by name and must be
        // an Activity.
        Intent intent = ((RouterApplication) RuntimeEnvironment.getApplication())
                .resolveIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        TestApp.settle();
        return page;
    }
}
