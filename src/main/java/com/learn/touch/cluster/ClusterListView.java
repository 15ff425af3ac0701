/*
 * Renders the cluster list: a pull-to-refresh list with an approval header, filled from ListEvent
 * pages that the model dispatches here. Paging requests and clicks go back through getPresenter to
 * the owning ClusterView, which loads pages, opens a cluster or opens approvals. Page 1 replaces
 * the rows and decides whether the header shows, and later pages are appended.
 */
package com.learn.touch.cluster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.mine.UserInfoBean;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterListView extends ClusterContract.ClusterPresenter implements View.OnClickListener, PTRListView.OnRefreshListener {

    private View rootView;
    /**
     * Clickable view inside the header layout; it is visible only when the first page reports
     * hasNewApply 1.
     */
    private View headView;
    private PTRListView listView;
    private ClusterAdapter adapter;

    public ClusterListView(ClusterContract.ClusterView clusterView) {
        super(clusterView);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Returns the cached root on later calls, so the list, header and adapter are built once
        // per instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.cluster_fragment, null);
        // The header layout is inflated on its own and attached through setHeaderView, while
        // headView is the inner view that gets the click listener and visibility changes.
        View headRoot = inflater.inflate(R.layout.cluster_list_head, null);
        headView = headRoot.findViewById(R.id.cluster_list_head);
        headView.setOnClickListener(this);
        adapter = new ClusterAdapter(getPresenter().getActivity());
        listView = (PTRListView) rootView.findViewById(R.id.cluster_list);
        listView.setHeaderView(headRoot);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Passes the list's page number to the fragment, which turns it into a loadOwnClusters
     * request.
     */
    @Override
    public void onRefresh(int curPage) {
        getPresenter().loadPage(curPage);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Only ListEvent is handled. A null data or page, as sent by ClusterLoader.onFailure,
        // marks the load failed.
        if (event instanceof ClusterModel.ListEvent) {
            ClusterBean.ClusterData data = ((ClusterModel.ListEvent) event).data;
            if (data != null && data.page != null) {
                if (data.page.curPage == 1) {
                    if (data.hasNewApply == 1) {
                        headView.setVisibility(View.VISIBLE);
                    } else {
                        headView.setVisibility(View.GONE);
                    }
                }
                // Page 1 clears the old rows before adding. For example, curPage 2 of totalPage 2
                // appends and then calls onLoadFinished, while curPage 1 of 3 replaces the rows
                // and calls onLoadComplete.
                adapter.appendClusters(data.list, data.page.curPage == 1);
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

    /**
     * A click on the header opens the approval page through the fragment.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cluster_list_head) {
            getPresenter().openApproval();
        }
    }

    private class ClusterAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Rows in page order, appended across pages and cleared when page 1 arrives.
         */
        private List<Cluster> clusters = new ArrayList<>();
        private LayoutInflater inflater;
        private ClusterViewHolder holder;

        private ClusterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void appendClusters(Cluster[] clusters, boolean refresh) {
            // A null array is ignored even when refresh is true, so the old rows stay and no
            // redraw is requested.
            if (clusters != null) {
                if (refresh) {
                    this.clusters.clear();
                }
                Collections.addAll(this.clusters, clusters);
                notifyDataSetChanged();
            }
        }

        public Cluster getCluster(int position) {
            return clusters.get(position);
        }

        @Override
        public int getCount() {
            return clusters.size();
        }

        @Override
        public Object getItem(int position) {
            return getCluster(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay attached to a cluster across
            // refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows build a ViewHolder kept in the view tag and recycled rows read it back, so
            // the findViewById calls run once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cluster_list_item, null);
                holder = new ClusterViewHolder();
                holder.itemView = convertView.findViewById(R.id.cluster_list_item);
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_name);
                holder.idView = (TextView) convertView.findViewById(R.id.cluster_id);
                holder.statusView = (TextView) convertView.findViewById(R.id.cluster_status);
                convertView.setTag(holder);
            } else {
                holder = (ClusterViewHolder) convertView.getTag();
            }
            holder.itemView.setOnClickListener(this);
            // The row's Cluster is stored in the item view tag for onClick to read.
            holder.itemView.setTag(clusters.get(position));
            holder.nameView.setText(clusters.get(position).groupName);
            holder.idView.setText(getString2(R.string.cluster_id, clusters.get(position).groupId));
            // Status 1 hides the status label. Any other status shows it. For a managed cluster,
            // the label and the id line reflect the current user's isValidate (2, 1, or
            // other/null), which replaces the group id text set above. Otherwise the status_0 text
            // is shown.
            if (clusters.get(position).status == 1) {
                holder.statusView.setVisibility(View.GONE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
                if (clusters.get(position).manager == 1) {
                    UserInfoBean.UserInfoData data = UserInfoManager.getInstance().getUserInfo();
                    if (data != null && data.isValidate == 2) {
                        holder.statusView.setText(getStringById(R.string.cluster_status_2));
                        holder.idView.setText(R.string.cluster_status_2_waiting);
                    } else if (data != null && data.isValidate == 1) {
                        holder.statusView.setText(getStringById(R.string.cluster_status_1));
                        holder.idView.setText(R.string.cluster_status_1_waiting);
                    } else {
                        holder.statusView.setText(getStringById(R.string.cluster_status_3));
                        holder.idView.setText(R.string.cluster_status_3_waiting);
                    }
                } else {
                    holder.statusView.setText(getStringById(R.string.cluster_status_0));
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag check skips clicks on rows whose tag is not a Cluster.
            if (v.getId() == R.id.cluster_list_item) {
                if (v.getTag() != null && v.getTag() instanceof Cluster) {
                    getPresenter().openCluster((Cluster) v.getTag());
                }
            }
        }

        private class ClusterViewHolder {
            private View itemView;
            private TextView nameView;
            private TextView idView;
            private TextView statusView;
        }

    }

}
