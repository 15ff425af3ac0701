/*
 * Topic list page that adds a toolbar menu action for opening an answer page about the current
 * cluster exam question. The action reads the group, exam and question number from the model,
 * which it treats as TopicListParams. It opens the page for a result, and a successful return
 * reloads the list through the presenter. The menu is inflated and wired in onActivityCreated,
 * after the base fragment has built the toolbar.
 */
package com.learn.touch.clusterexam2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.learn.touch.R;
import com.learn.touch.topiclist.TopicListFragment;
import com.learn.touch.topiclist.TopicListParams;

import java.util.HashMap;
import java.util.Map;

public class ClusterExamExplainFragment extends TopicListFragment implements Toolbar.OnMenuItemClickListener {

    @Override
    public String getPageName() {
        return "cluster_exam_explain";
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_cluster_exam_explain) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The answer page receives type 4 plus the model's group, exam and question number as
            // URI parameters. Request code 6261 matches the check in onActivityResult.
            params.put("type", 4);
            params.put("groupId", ((TopicListParams) getModel()).groupId);
            params.put("examId", ((TopicListParams) getModel()).examId);
            params.put("questionNo", ((TopicListParams) getModel()).questionNo);
            startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("answer", params)),
                    6261);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the base class has created the toolbar in onCreateView, so getToolbar() is
        // non-null here.
        getToolbar().inflateMenu(R.menu.menu_cluster_exam_expain);
        getToolbar().setOnMenuItemClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the answer page triggers load again.
        if (requestCode == 6261 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        }
    }
}
