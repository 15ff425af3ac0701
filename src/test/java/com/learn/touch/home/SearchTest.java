/*
 * Tests the cluster search page: results follow the typed keyword, and a reply for an earlier
 * keyword is dropped. Further pages load as the list is scrolled to its end, and blank input
 * clears the list. Applying to a cluster through a dialog records the application on the server.
 * In this test the list has one row beyond the results, so counts are results plus one. Cancelling
 * at the end finishes the page with RESULT_OK.
 */
package com.learn.touch.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.learn.server.AccountEndpoints;
import com.learn.server.ClusterEndpoints;
import com.learn.touch.AppTestRunner;
import com.learn.touch.R;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SearchTest {
    @Test
    public void searchAsYouTypePageOnApplyAndReturnOk() {
        AccountEndpoints.User me = TestApp.signIn("13800000041");
        ClusterEndpoints clusters = TestApp.server().area(ClusterEndpoints.class);
        String teacher = TestApp.server().area(AccountEndpoints.class).byPhone("13900000001").id;
        // Twenty-one clusters are named with suffixes 0 to 20, so the last one is 物理竞赛班20.
        for (int i = 0; i < 21; i++) {
            clusters.create(teacher, "物理竞赛班" + i);
        }
        Activity search = TestApp.open("tutorly://search?type=1");
        EditText edit = search.findViewById(R.id.toolbar_search_edit);
        ListView rows = search.findViewById(R.id.search_list);
        // the reply for the first keyword no longer counts once the second is typed
        edit.setText("初二");
        edit.setText("物理竞赛");
        TestApp.await(() -> rows.getAdapter().getCount() > 1);
        assertFalse(Ui.shows(search, "初二数学互助圈"));
        // Selecting the last row reaches the list's end, which requests more; a count of 1 + 21
        // means every cluster has arrived.
        rows.setSelection(rows.getCount() - 1);
        TestApp.await(() -> rows.getAdapter().getCount() == 1 + 21);
        // The list is scrolled to the end again so the last cluster's row is laid out and its text
        // can be found.
        rows.setSelection(rows.getCount() - 1);
        TestApp.settle();
        assertTrue(Ui.shows(search, "物理竞赛班20"));
        // blank input searches nothing and empties the list
        edit.setText(" ");
        TestApp.settle();
        // Only the extra row is left, with no results.
        assertEquals(1, rows.getCount());

        edit.setText("初二");
        TestApp.await(() -> Ui.shows(search, "初二数学互助圈"));
        TestApp.tap(search, search.getString(R.string.search_cluster_apply));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(dialog.getWindow().getDecorView())
                .contains(search.getString(R.string.search_cluster_apply_title, "初二数学互助圈")));
        ((EditText) dialog.findViewById(R.id.search_cluster_apply_edit)).setText("我是新同学");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> Ui.shows(search, search.getString(R.string.search_cluster_status)));
        // Index 1, because the cluster already holds an application at index 0.
        assertEquals("我是新同学", clusters.applies(20001).get(1).reason);
        assertEquals(me.id, clusters.applies(20001).get(1).userId);
        TestApp.tap(search, search.getString(R.string.search_cluster_cancel));
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
    }
}
