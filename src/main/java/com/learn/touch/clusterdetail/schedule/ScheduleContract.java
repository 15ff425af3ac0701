/*
 * Pairs an abstract presenter-activity for a group's schedule list with its host view. The view
 * calls onScheduleClick, loadPage and onCreateClick, and a subclass implements them to act on
 * taps, paging and creation.
 */
package com.learn.touch.clusterdetail.schedule;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ScheduleContract {
    static abstract class ScheduleListPresenter extends PresenterActivity<ScheduleHost, ScheduleModel> {
        public abstract void onScheduleClick(ScheduleListBean.Schedule schedule);
        public abstract void loadPage(int page);
        public abstract void onCreateClick();
    }

    static abstract class ScheduleHost extends BaseView<ScheduleListPresenter> {
        public ScheduleHost(ScheduleListPresenter presenter) {
            super(presenter);
        }
    }
}
