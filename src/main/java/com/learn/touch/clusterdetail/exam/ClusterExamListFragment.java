/*
 * Exam page inside the cluster detail pager. It builds a ClusterExamLoader from either a URI or a
 * saved ClusterExamState, pairs it with a ClusterExamListView, and starts loading page one once
 * the activity exists. The view calls loadPage and openFile. Opening a file starts the groupExam
 * screen for a result, and an OK result reloads the list from page one.
 */
package com.learn.touch.clusterdetail.exam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;

import java.util.HashMap;
import java.util.Map;

public class ClusterExamListFragment extends ClusterExamContract.ClusterExamPresenter {

    @Override
    protected BasePresenter<ClusterExamState> createPresenter(Uri uri) {
        return new ClusterExamState.ClusterExamLoader(uri);
    }

    @Override
    protected BasePresenter<ClusterExamState> createPresenter(ClusterExamState state) {
        return new ClusterExamState.ClusterExamLoader(state);
    }

    @Override
    public String getPageName() {
        return "cluster_exam_list";
    }

    @Override
    protected ClusterExamContract.ClusterExamViewBase createPresenter() {
        return createListView();
    }

    @Override
    public void loadPage(int page) {
        ((ClusterExamState.ClusterExamLoader) getPresenter2()).loadPage(page);
    }

    @Override
    public void openFile(ClusterExamListBean.ClusterExamFile file) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", file.examId);
        params.put("title", file.fileName);
        // 9031 is the request code that onActivityResult checks to know the exam screen returned.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExam", params)), 9031);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setVisibility(View.GONE);
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the exam screen triggers a reload, which restarts at page one.
        if (requestCode == 9031 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        }
    }

    protected ClusterExamContract.ClusterExamViewBase createListView() {
        return new ClusterExamListView(this);
    }
}
