/*
 * Shows the group's files in a PTRListView. The list asks for a page through onRefresh, which
 * reaches the loader through the presenter. The loader's ResListResult comes back through
 * dispatchEvent. There, a first page replaces the adapter's items and later pages are appended,
 * and the list is told whether more pages remain or the load failed. A tap on a row hands that
 * row's file to the presenter's onFileClick.
 */
package com.learn.touch.clusterdetail.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterResView extends ClusterResContract.ResListHost implements PTRListView.OnRefreshListener {
    private PTRListView listView;
    private ResListAdapter adapter;

    public ClusterResView(ClusterResContract.ResListPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View content = inflater.inflate(R.layout.cluster_res_list_fragment, null);
        // Rows are inflated with the presenter's activity as context. The adapter is built before
        // it is attached to the list.
        adapter = new ResListAdapter(getPresenter().getActivity());
        listView = (PTRListView) content.findViewById(R.id.cluster_res_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return content;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void onRefresh(int index) {
        // The list's index becomes the curPage request parameter. Only a reply whose curPage is 1
        // clears the adapter.
        getPresenter().loadPage(index);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterResModel.ResListResult) {
            ClusterResListBean.ClusterResListData t = ((ClusterResModel.ResListResult) event).data;
            // Null data or a missing page marks the load failed. This is how onFailure reaches the
            // list.
            if (t != null && t.page != null) {
                // The first page replaces the list, later pages are appended
                adapter.setItems(t.list, t.page.curPage == 1);
                // Example: curPage 3 of totalPage 3 finishes the list. CurPage 2 of 3 only
                // completes this load, so more pages can follow.
                if (t.page.curPage >= t.page.totalPage) {
                    listView.onLoadFinished();
                } else {
                    listView.onLoadComplete();
                }
            } else {
                listView.onLoadFailed();
            }
        }
    }

    private class ResListAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater;
        /**
         * Collects items across pages and is cleared only by a first-page reply.
         */
        private List<ClusterResListBean.ClusterResFile> files = new ArrayList<ClusterResListBean.ClusterResFile>();
        private ResItemHolder holder;

        private ResListAdapter(Context context){
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * A null array leaves the items and the list untouched, even when clear is true. Otherwise
         * the new items are appended after an optional clear, and the list is refreshed.
         */
        private void setItems(ClusterResListBean.ClusterResFile files[], boolean clear) {
            if (files != null) {
                if (clear) this.files.clear();
                Collections.addAll(this.files, files);
                notifyDataSetChanged();
            }
        }

        public ClusterResListBean.ClusterResFile getItemAt(int index) {
            return files.get(index);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when the items are
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated, and its child views stored in a holder
            // tag, only when there is no view to reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cluster_res_list_item, null);
                holder = new ResItemHolder();
                holder.itemView = convertView.findViewById(R.id.cluster_res_list_item);
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_res_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.cluster_res_add_time);
                convertView.setTag(holder);
            } else {
                holder = (ResItemHolder) convertView.getTag();
            }

            ClusterResListBean.ClusterResFile file = files.get(position);
            // The file is stored as the row's tag so that onClick can recover it. Each bind
            // overwrites the tag left by a recycled row.
            if (file != null) {
                holder.itemView.setOnClickListener(this);
                holder.itemView.setTag(file);
                holder.nameView.setText(file.fileName);
                holder.timeView.setText(file.subName);
            }

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // Only a click on a row whose tag is a ClusterResFile reaches onFileClick.
            if (view.getId() == R.id.cluster_res_list_item && view.getTag() != null &&
                    view.getTag() instanceof ClusterResListBean.ClusterResFile) {
                getPresenter().onFileClick((ClusterResListBean.ClusterResFile) view.getTag());
            }
        }

        private class ResItemHolder {
            private View itemView;
            private TextView nameView;
            private TextView timeView;
        }
    }
}
