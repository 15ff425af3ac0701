/*
 * Scores tab of the exam analysis: a presenter-backed fragment whose model and loader come from
 * ScoresModel and whose view is ScoresListView. Tapping a score opens that member's group exam
 * page, and page requests from the list go straight to the loader.
 */
package com.learn.touch.clusterexamanalyze.scores;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;

import java.util.HashMap;
import java.util.Map;

public class ScoresFragment extends ScoresContract.ScoresPresenter {

    /**
     * Both overloads build a ScoresLoader, and the cast in loadPage relies on that.
     */
    @Override
    protected BasePresenter<ScoresModel> createPresenter(Uri uri) {
        return new ScoresModel.ScoresLoader(uri);
    }

    @Override
    protected BasePresenter<ScoresModel> createPresenter(ScoresModel model) {
        return new ScoresModel.ScoresLoader(model);
    }

    @Override
    public String getPageName() {
        return "cluster_exam_analyze_scores";
    }

    /**
     * The id parameter is the exam id from the model and memberId is the tapped row's member;
     * buildUriWithParams turns them into the groupExam address, which is opened with ACTION_VIEW.
     */
    @Override
    public void onItemClick(AnalyzeScoresBean.AnalyzeScore score) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", getModel().examId);
        params.put("memberId", score.memberId);
        Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExam", params));
        startActivity(intent);
    }

    @Override
    public void loadPage(int curPage){
        ((ScoresModel.ScoresLoader)getPresenter2()).loadPage(curPage);
    }


    /**
     * Supplies this screen's view; createListView lets a subclass swap in another list.
     */
    @Override
    protected ScoresContract.ScoresView createPresenter() {
        return createListView();
    }

    protected ScoresContract.ScoresView createListView(){
        return new ScoresListView(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        // Starts loading the first page once the activity exists. This tab's own toolbar is
        // hidden: the host page's toolbar and tabs stand above it.
        getPresenter2().load();
    }

}
