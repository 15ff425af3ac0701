/*
 * Binds the exam tab's view and presenter types to each other: the view base is typed on the
 * presenter, and the presenter declares loadPage and openFile for the view to call.
 */
package com.learn.touch.clusterdetail.exam;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ClusterExamContract {
    abstract static class ClusterExamViewBase extends BaseView<ClusterExamPresenter> {

        public ClusterExamViewBase(ClusterExamPresenter pageName) {
            super(pageName);
        }
    }

    abstract static class ClusterExamPresenter extends PresenterActivity<ClusterExamViewBase, ClusterExamState> {

        public abstract void loadPage(int page);
        public abstract void openFile(ClusterExamListBean.ClusterExamFile file);
    }
}
