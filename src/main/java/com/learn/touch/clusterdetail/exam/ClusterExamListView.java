/*
 * Pull-to-refresh list of a cluster's exam files. The list's refresh callback, onRefresh, asks the
 * presenter for a page. The loader's answer comes back as a ClusterExamResult through
 * dispatchEvent, which fills the adapter and tells the list whether more pages remain or the load
 * failed. Row taps reach the adapter's onClick, which passes the tapped row's file to the
 * presenter's openFile.
 */
package com.learn.touch.clusterdetail.exam;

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

public class ClusterExamListView extends ClusterExamContract.ClusterExamViewBase implements PTRListView.OnRefreshListener {
    private ClusterExamAdapter adapter;
    private PTRListView listView;

    public ClusterExamListView(ClusterExamContract.ClusterExamPresenter pageName) {
        super(pageName);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.cluster_exam_list_fragment, null);
        // The adapter inflates rows using the presenter's activity as context.
        adapter = new ClusterExamAdapter(getPresenter().getActivity());
        listView = (PTRListView) v.findViewById(R.id.cluster_exam_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onRefresh(int page) {
        getPresenter().loadPage(page);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterExamState.ClusterExamResult) {
            ClusterExamListBean.ClusterExamListData data = ((ClusterExamState.ClusterExamResult) event).data;
            // A null data, list or page, which the loader sends on failure, marks the load failed
            // and leaves the rows unchanged.
            if (data != null && data.list != null && data.page != null) {
                // Page 1 replaces the rows, so a refresh starts a new list; later pages append.
                adapter.addFiles(data.list, data.page.curPage == 1);
                // Example with totalPage 3: curPage 2 reports more to come through onLoadComplete,
                // and curPage 3 reports the end through onLoadFinished. A totalPage of 0 with
                // curPage 1 also counts as the end.
                if (data.page.curPage >= data.page.totalPage) {
                    listView.onLoadFinished();
                } else {
                    listView.onLoadComplete();
                }
            } else {
                listView.onLoadFailed();
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
    }

    private class ClusterExamAdapter extends BaseAdapter implements View.OnClickListener {
        private List<ClusterExamListBean.ClusterExamFile> files = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * One holder shared by all getView calls; it is reassigned on each call, so it only ever
         * refers to the row being bound.
         */
        private ViewHolder holder;

        private ClusterExamAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * With clear set, all rows are dropped first. data must be non-null, which dispatchEvent
         * checks before calling.
         */
        private void addFiles(ClusterExamListBean.ClusterExamFile[] data, boolean clear) {
            if (clear) {
                files.clear();
            }
            Collections.addAll(files, data);
            notifyDataSetChanged();
        }

        public ClusterExamListBean.ClusterExamFile getFile(int position) {
            return files.get(position);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return getFile(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when rows are replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; the ViewHolder kept in its tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cluster_exam_list_item, null);
                holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.cluster_exam_list_item);
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_exam_name);
                holder.statusView = (TextView) convertView.findViewById(R.id.cluster_exam_status);
                holder.timeView = (TextView) convertView.findViewById(R.id.cluster_exam_time);
                convertView.setTag(holder);
            } else {
                holder = ((ViewHolder) convertView.getTag());
            }
            ClusterExamListBean.ClusterExamFile file = files.get(position);
            // A null entry in the server's array leaves the recycled row's old text and click tag
            // in place.
            if (file != null) {
                holder.itemView.setOnClickListener(this);
                // The file rides on the view's tag, so onClick knows which row was tapped without
                // needing its position.
                holder.itemView.setTag(file);
                holder.nameView.setText(file.fileName);
                holder.timeView.setText(file.description);
                holder.statusView.setText(file.state);
                // status 1 shows the state text in colorPrimary, and any other value shows it in
                // colorSecondary.
                if (file.status == 1) {
                    holder.statusView.setTextColor(LTApp.initInstance().getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.statusView.setTextColor(LTApp.initInstance().getResources().getColor(R.color.colorSecondary));
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cluster_exam_list_item) {
                // Checks both the id and the tag type, since every row's item view shares this one
                // listener.
                if (v.getTag() != null && v.getTag() instanceof ClusterExamListBean.ClusterExamFile) {
                    getPresenter().openFile((ClusterExamListBean.ClusterExamFile) v.getTag());
                }
            }
        }

        private class ViewHolder {
            private TextView nameView;
            private TextView timeView;
            private TextView statusView;
            private View itemView;
        }
    }
}
