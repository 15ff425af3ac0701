/*
 * Pairs the abstract view and presenter types of the scores tab, so ScoresListView and
 * ScoresFragment can call each other.
 */
package com.learn.touch.clusterexamanalyze.scores;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ScoresContract {

    abstract static class ScoresView extends BaseView<ScoresPresenter> {

        public ScoresView(ScoresPresenter presenter) {
            super(presenter);
        }

    }

    /**
     * loadPage takes a page number; onItemClick receives the tapped row.
     */
    abstract static class ScoresPresenter extends PresenterActivity<ScoresView, ScoresModel>{

        public abstract  void onItemClick(AnalyzeScoresBean.AnalyzeScore score);

        public abstract void loadPage(int curPage);
    }


}
