/*
 * Shows group members in a pull-to-refresh list. A refresh asks the presenter for a page. Each
 * ClusterMemberLoaded event updates the adapter, replacing rows when curPage is 1 and appending
 * them otherwise, and then tells the list whether more pages remain. Each row shows the member's
 * nickname and a role badge. Tapping the name hands the member stored in its tag back to the
 * presenter.
 */
package com.learn.touch.clustermember;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.model.ClusterMember;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterMemberListView extends ClusterMemberContract.ClusterMemberViewBase
		implements PTRListView.OnRefreshListener {

    private PTRListView listView;
    private ClusterMemberAdapter adapter;

    public ClusterMemberListView(ClusterMemberContract.ClusterMemberPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.cluster_member_fragment, null);
        // The adapter inflates rows with the activity's context, so the presenter must already be
        // attached to an activity when createView runs.
        adapter = new ClusterMemberAdapter(getPresenter().getActivity());
        listView = (PTRListView) root.findViewById(R.id.cluster_member_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void hideSoftKeyboard() {
    }

    @Override
    public void onRefresh(int pageIndex) {
        // The list supplies the page index, and the presenter passes it on to the loader's
        // loadPage.
        getPresenter().loadPage(pageIndex);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterMemberModel.ClusterMemberLoaded) {
            ClusterMemberBean.ClusterMemberData data = ((ClusterMemberModel.ClusterMemberLoaded) event).data;
            // Unlike the subject list, only data and page are checked here. A null list is passed
            // on, and updateMembers ignores it.
            if (data != null && data.page != null) {
                adapter.updateMembers(data.list, data.page.curPage == 1);
                // For example, curPage 3 with totalPage 3 calls onLoadFinished and stops paging.
                // curPage 1 with totalPage 2 calls onLoadComplete so that page 2 can be requested.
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

    private class ClusterMemberAdapter extends BaseAdapter implements View.OnClickListener {

        private List<ClusterMember> members = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * A single holder field is reassigned on every getView call, either to a new holder or to
         * the one stored in the recycled row's tag.
         */
        private ClusterMemberViewHolder holder;

        private ClusterMemberAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void updateMembers(ClusterMember[] subs, boolean reset) {
            // With a null array nothing changes, not even a reset, so the rows already shown stay
            // in place.
            if (subs != null) {
                if (reset) {
                    this.members.clear();
                }
                // reset clears earlier pages first, so page 1 replaces the list while later pages
                // append after the current rows.
                Collections.addAll(this.members, subs);
                notifyDataSetChanged();
            }
        }

        public ClusterMember getMember(int position) {
            return members.get(position);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.cluster_member_list_item, null);
                holder = new ClusterMemberViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_member_name);
                holder.managerView = (TextView) convertView.findViewById(R.id.cluster_member_manager);
                convertView.setTag(holder);
            } else {
                holder = (ClusterMemberViewHolder) convertView.getTag();
            }
            // The name view carries both the text and the member tag, so that this view is the one
            // that reacts to clicks.
            holder.nameView.setText(members.get(position).nickName);
            holder.nameView.setTag(members.get(position));
            holder.nameView.setOnClickListener(this);
            // Every branch sets the badge's visibility, because a recycled row may still show the
            // badge from its previous member. manager 1 uses the master label and manager 2 the
            // manager label, each with a self variant when isSelf is 1.
            if (members.get(position).manager == 1) {
                holder.managerView.setVisibility(View.VISIBLE);
                if (members.get(position).isSelf == 1) {
                    holder.managerView.setText(R.string.cluster_member_master_self);
                } else {
                    holder.managerView.setText(R.string.cluster_member_master);
                }
            } else if (members.get(position).manager == 2) {
                holder.managerView.setVisibility(View.VISIBLE);
                if (members.get(position).isSelf == 1) {
                    holder.managerView.setText(R.string.cluster_member_manager_self);
                } else {
                    holder.managerView.setText(R.string.cluster_member_manager);
                }
            } else if (members.get(position).isSelf == 1) {
                holder.managerView.setVisibility(View.VISIBLE);
                holder.managerView.setText(R.string.cluster_member_self);
            } else {
                holder.managerView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ClusterMemberViewHolder {
            private TextView nameView;
            private TextView managerView;

        }

        @Override
        public void onClick(View v) {

            // Only the name view with a ClusterMember tag opens a member, and the member passed on
            // is the one bound to that row in getView.
            if (v.getId() == R.id.cluster_member_name && v.getTag() != null &&
                    (v.getTag() instanceof ClusterMember)) {
                getPresenter().openMember((ClusterMember) v.getTag());
            }
        }
    }
}
