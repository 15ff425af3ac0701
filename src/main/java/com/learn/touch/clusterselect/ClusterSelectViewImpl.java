/*
 * List view for the cluster selection page. It inflates a pull-to-refresh list whose page requests
 * go to the presenter's dispatchIndex. When a ClusterResult event arrives, the adapter is reset on
 * page 1 or extended on later pages, and the list is told whether more pages remain or the load
 * failed. The adapter keeps only clusters whose status is 1, and a tap on a row hands that cluster
 * back to the presenter.
 */
package com.learn.touch.clusterselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.ClusterBean;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.List;

public class ClusterSelectViewImpl extends ClusterSelectContract.ClusterSelectView implements PTRListView.OnRefreshListener {

    private PTRListView listView;

    private ClusterAdapter adapter;

    public ClusterSelectViewImpl(ClusterSelectContract.ClusterSelectPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View fragmentView = inflater.inflate(R.layout.cluster_fragment, null);

        // The adapter's inflater comes from the presenter fragment's activity, so it must be
        // attached when createView runs.
        adapter = new ClusterAdapter(getPresenter().getActivity());

        listView = (PTRListView) fragmentView.findViewById(R.id.cluster_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);

        return fragmentView;
    }

    @Override
    public void onRefresh(int page) {
        getPresenter().dispatchIndex(page);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent timedEvent) {
        if (timedEvent instanceof ClusterSelectModel.ClusterResult) {
            ClusterBean.ClusterData data = ((ClusterSelectModel.ClusterResult) timedEvent).data;
            // A missing payload or page info counts as a failed load; this is how the requester
            // reports failures.
            if (data != null && data.page != null) {
                // Page 1 replaces the list and later pages append to it. Once curPage reaches
                // totalPage, for example page 3 of 3, the list is told there is nothing more to
                // load.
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

    private class ClusterAdapter extends BaseAdapter implements View.OnClickListener {

        private List<Cluster> clusters = new ArrayList<Cluster>();

        private LayoutInflater inflater;

        private ClusterItemHolder holder;

        private ClusterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Nothing changes when uploads is null, not even the clear. Only clusters with status 1
         * are added. For example, statuses 1, 0, 1 add two rows.
         */
        private void appendClusters(Cluster[] uploads, boolean clearAll) {
            if (uploads != null) {
                if (clearAll) {
                    clusters.clear();
                }

                for (Cluster cluster : uploads) {
                    if (cluster.status == 1) {
                        clusters.add(cluster);
                    }
                }
                this.notifyDataSetChanged();
            }
        }

        public Cluster getClusterAt(int location) {
            return clusters.get(location);
        }

        @Override
        public int getCount() {
            return clusters.size();
        }

        @Override
        public Object getItem(int position) {
            return getClusterAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, since clusters carry no separate numeric id here.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused: a new row inflates the layout and stores its holder as a tag, and a
            // recycled row reads the holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cluster_list_item, null);
                holder = new ClusterItemHolder();
                holder.itemRoot = convertView.findViewById(R.id.cluster_list_item);
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_name);
                holder.idView = (TextView) convertView.findViewById(R.id.cluster_id);
                holder.statusView = (TextView) convertView.findViewById(R.id.cluster_status);
                convertView.setTag(holder);
            } else {
                holder = (ClusterItemHolder) convertView.getTag();
            }

            // Each row stores its cluster as a tag so the shared click listener can tell which one
            // was tapped.
            holder.itemRoot.setOnClickListener(this);
            holder.itemRoot.setTag(clusters.get(position));

            holder.nameView.setText(clusters.get(position).groupName);
            // The id text is the cluster_id string resource formatted with the group id.
            holder.idView.setText(getString2(R.string.cluster_id, clusters.get(position).groupId));

            // Status text is hidden on every row.
            holder.statusView.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cluster_list_item) {
                // Acts only on taps whose view carries a Cluster tag, as set in getView.
                if (v.getTag() != null && v.getTag() instanceof Cluster) {
                    getPresenter().onClusterSelected((Cluster) v.getTag());
                }
            }
        }

        private class ClusterItemHolder {

            private View itemRoot;

            private TextView nameView;

            private TextView idView;

            private TextView statusView;
        }
    }
}
