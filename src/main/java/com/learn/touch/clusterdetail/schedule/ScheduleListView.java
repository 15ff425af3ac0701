/*
 * Shows a paged, pull-to-refresh list of schedules and keeps it in step with results from the
 * presenter. createView inflates the layout and wires the create button, the list and an inner
 * adapter. Refreshes ask the presenter for a page, and dispatchEvent applies the list, status and
 * delete results to the adapter. Tapping a row stores it as the adapter's selected schedule before
 * the presenter hears of it. Later status or delete results act on that stored schedule, so the
 * tap has to come before those events.
 */
package com.learn.touch.clusterdetail.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.LTApp;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the schedule screen's view for a ScheduleListPresenter and handles both the create
 * button click and the list's refresh callback.
 */
public class ScheduleListView extends ScheduleContract.ScheduleHost implements View.OnClickListener, PTRListView.OnRefreshListener {

    /**
     * Created in createView, so dispatchEvent relies on createView having run first.
     */
    private ScheduleAdapter adapter;

    private PTRListView listView;

    public ScheduleListView(ScheduleContract.ScheduleListPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated with a null parent, so no container supplies layout params for the root.
        View rootView = inflater.inflate(R.layout.schedule_list_fragment, null);
        rootView.findViewById(R.id.schedule_create).setOnClickListener(this);
        // The adapter uses the presenter's activity as its context for inflating rows.
        adapter = new ScheduleAdapter(getPresenter().getActivity());
        listView = (PTRListView) rootView.findViewById(R.id.schedule_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onRefresh(int i) {
        // The page number from the list is passed on unchanged, and the reply comes back later as
        // a ScheduleListResult in dispatchEvent.
        getPresenter().loadPage(i);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Events are matched by type, and any other event type is ignored.
        if (event instanceof ScheduleModel.ScheduleListResult) {
            ScheduleListBean.ScheduleListData data = ((ScheduleModel.ScheduleListResult) event).data;
            // A result that lacks data, list or page info is reported to the list as a failed
            // load.
            if (data != null && data.list != null && data.page != null) {
                // Page 1 replaces the current rows and later pages are appended: curPage 1 clears
                // the list and then adds, while curPage 3 adds to whatever pages 1 and 2 left.
                adapter.updateSchedules(data.list, data.page.curPage == 1);
                // When the current page reaches or passes the total, as with curPage 4 of
                // totalPage 4, the list is told no pages remain; otherwise it may ask for the next
                // one.
                if (data.page.curPage >= data.page.totalPage) {
                    listView.onLoadFinished();
                } else {
                    listView.onLoadComplete();
                }
            } else {
                listView.onLoadFailed();
            }
        } else if (event instanceof ScheduleModel.StatusResult) {
            // Only a zero code flips the selected schedule's status locally, without reloading the
            // page.
            if (((ScheduleModel.StatusResult) event).code == 0) {
                adapter.toggleStatus();
            }
        } else if (event instanceof ScheduleModel.DeleteResult) {
            // A zero code removes the selected schedule from the adapter, and any other code
            // leaves the list as it is.
            if (((ScheduleModel.DeleteResult) event).code == 0) {
                adapter.removeSelected();
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void onClick(View v) {
        // Only the create button is handled here, since row taps go to the adapter's own listener.
        switch (v.getId()) {
            case R.id.schedule_create:
                getPresenter().onCreateClick();
                break;
        }
    }

    /**
     * Backs the list with an in-memory list of schedules and remembers the last tapped one in
     * selected. toggleStatus and removeSelected find their target row by that schedule's taskId.
     */
    private class ScheduleAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        private List<ScheduleListBean.Schedule> schedules = new ArrayList<>();

        /**
         * Scratch field that getView overwrites for every row before using it.
         */
        private ViewHolder holder;

        /**
         * Set in onClick and left in place after status or delete changes, until another row is
         * tapped.
         */
        private ScheduleListBean.Schedule selected;

        private ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Flips the matching row's status with 0 becoming 1 and any other value becoming 0, so a
         * status of 2 becomes 0. Does nothing when no row was selected.
         */
        private void toggleStatus() {
            if (selected == null) {
                return;
            }
            for (ScheduleListBean.Schedule schedule: schedules) {
                // Matching on taskId rather than object identity lets a row from a reloaded page
                // still match the stored selection.
                if (schedule.taskId.equals(selected.taskId)) {
                    schedule.status = schedule.status == 0 ? 1 : 0;
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        /**
         * Appends the page's array in order after clearing existing rows for a first page.
         * Duplicates across pages are kept.
         */
        private void updateSchedules(ScheduleListBean.Schedule[] schedules, boolean isFirstPage) {
            if (isFirstPage) {
                this.schedules.clear();
            }
            Collections.addAll(this.schedules,schedules);
            notifyDataSetChanged();
        }

        /**
         * Removes the first row whose taskId matches the selected schedule. No refresh is
         * requested when nothing was selected or no row matches.
         */
        private void removeSelected() {
            if (selected == null) {
                return;
            }
            ScheduleListBean.Schedule scheduleToRemove = null;
            for (ScheduleListBean.Schedule schedule: schedules) {
                if (schedule.taskId.equals(selected.taskId)) {
                    scheduleToRemove = schedule;
                    break;
                }
            }
            if (scheduleToRemove != null) {
                schedules.remove(scheduleToRemove);
                notifyDataSetChanged();
            }
        }

        public ScheduleListBean.Schedule getSchedule(int position) {
            return schedules.get(position);
        }

        @Override
        public int getCount() {
            return schedules.size();
        }

        @Override
        public Object getItem(int position) {
            return getSchedule(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id changes whenever rows are inserted or
            // removed above it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view builds a ViewHolder once and stores it as its tag, and
            // a reused view gets it back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.schedule_list_item, null);
                holder = new ViewHolder();
                holder.container = convertView.findViewById(R.id.schedule_list_item);
                holder.nameText = (TextView) convertView.findViewById(R.id.schedule_name);
                holder.statusText = (TextView) convertView.findViewById(R.id.schedule_status);
                holder.timeText = (TextView) convertView.findViewById(R.id.schedule_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ScheduleListBean.Schedule schedule = schedules.get(position);
            if (schedule != null) {
                // Each bind re-tags the container with the schedule it now shows, so a recycled
                // row reports its current schedule when tapped.
                holder.container.setOnClickListener(this);
                holder.container.setTag(schedule);
                holder.nameText.setText(schedule.taskContent);
                holder.timeText.setText(schedule.descript);
                // Status 0 is shown as not finished in the primary color, and any other value is
                // shown as finished in the secondary color.
                if (schedule.status == 0) {
                    holder.statusText.setTextColor(LTApp.initInstance().getResources().getColor(R.color.colorPrimary));
                    holder.statusText.setText(getStringById(R.string.schedule_not_finish));
                } else {
                    holder.statusText.setTextColor(LTApp.initInstance().getResources().getColor(R.color.colorSecondary));
                    holder.statusText.setText(getStringById(R.string.schedule_finished));
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.schedule_list_item:
                    // Stores the tapped schedule before telling the presenter, so a later
                    // StatusResult or DeleteResult applies to this row.
                    if (v.getTag() != null && v.getTag() instanceof ScheduleListBean.Schedule) {
                        selected = (ScheduleListBean.Schedule) v.getTag();
                        ((ScheduleContract.ScheduleListPresenter) getPresenter()).onScheduleClick(selected);
                    }
                    break;
            }
        }

        private class ViewHolder {
            private View container;
            private TextView nameText, statusText, timeText;
        }
    }

}
