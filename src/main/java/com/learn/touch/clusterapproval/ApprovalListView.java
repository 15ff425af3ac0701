/*
 * Shows a pull-to-refresh, paged list of group join requests and lets the user agree to or reject
 * each pending one. The list widget asks the presenter for pages through onRefresh, and loaded
 * pages and approval results come back through dispatchEvent as timed events. The adapter keeps
 * the index of the last clicked row in a shared position field, and updateStatus marks that row
 * when an approval result arrives. A result is therefore applied to whichever row was clicked most
 * recently.
 */
package com.learn.touch.clusterapproval;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.model.ClusterApply;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApprovalListView extends ClusterApprovalContract.ApprovalView implements PTRListView.OnRefreshListener {
    private ApprovalAdapter adapter;
    private PTRListView listView;

    public ApprovalListView(ClusterApprovalContract.ApprovalPresenter approvalPresenter) {
        super(approvalPresenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.cluster_approval_fragment, null);
        // The adapter's inflater comes from the presenter's activity, so the presenter must
        // already be attached when the view is created.
        adapter = new ApprovalAdapter(getPresenter().getActivity());
        listView = (PTRListView) root.findViewById(R.id.approval_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onRefresh(int nextPage) {
        // The page number from the list widget is passed on unchanged as the curPage request
        // parameter.
        getPresenter().loadPage(nextPage);
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterApprovalRequest.ApprovalLoaded) {
            ClusterApprovalBean.ClusterApprovalData data = ((ClusterApprovalRequest.ApprovalLoaded) event).data;
            // A failed list load arrives as an ApprovalLoaded event with null data, which leads to
            // onLoadFailed.
            if (data != null && data.page != null) {
                // Page 1 replaces the current rows and later pages are appended; for example,
                // curPage 2 adds up to 20 more rows below the first 20.
                adapter.updateItems(data.list, data.page.curPage == 1);
                // With curPage 3 of totalPage 3 the list is told there is nothing more to load;
                // with 2 of 3 it can page again.
                if (data.page.curPage >= data.page.totalPage) {
                    listView.onLoadFinished();
                } else {
                    listView.onLoadComplete();
                }
            } else {
                listView.onLoadFailed();
            }
        } else if (event instanceof ClusterApprovalRequest.ApprovalResult) {
            // Dismisses the loading dialog that the fragment shows in approve, whether the call
            // succeeded or failed.
            LoadingHelper.dismiss();
            // The groupId field carries the response errno set by the request layer, so only an
            // errno of 0 changes a row.
            if (((ClusterApprovalRequest.ApprovalResult) event).groupId == 0) {
                adapter.updateStatus(((ClusterApprovalRequest.ApprovalResult) event).type);
            }
        }
    }

    /**
     * Holds the join requests shown in the list, binds them to row views, and forwards agree and
     * reject clicks to the presenter.
     */
    private class ApprovalAdapter extends BaseAdapter implements View.OnClickListener {
        private List<ClusterApply> items = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Reassigned on every getView call; it is only meaningful while a row is being bound.
         */
        private ApprovalViewHolder holder;
        /**
         * Index of the last row whose agree or reject button was clicked; it is set in onClick and
         * read by updateStatus.
         */
        private int position;

        private ApprovalAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        private class ApprovalViewHolder {
            private TextView nameView;
            private TextView timeView;
            private TextView agreeView;
            private TextView rejectView;
            private TextView statusView;
        }

        private void updateItems(ClusterApply[] arrays, boolean isRefresh) {
            // A null array leaves the existing rows untouched, even when the page is a refresh.
            if(arrays != null) {
                if (isRefresh) {
                    items.clear();
                }
                Collections.addAll(items, arrays);
                notifyDataSetChanged();
            }
        }

        private void updateStatus(int type) {
            // Guards against the index going past the end after the list was refreshed to fewer
            // rows.
            if (position < items.size()) {
                // Type 1 marks the row as agreed; any other type, including the 0 used for reject,
                // marks it as rejected.
                if (type == 1) {
                    items.get(position).status = 1;
                } else {
                    items.get(position).status = 2;
                }
                notifyDataSetChanged();
            }
        }

        public ClusterApply getApply(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getApply(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag, so the views are only looked up
            // once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cluster_approval_list_item, null);
                holder = new ApprovalViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.cluster_approval_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.cluster_approval_time);
                holder.agreeView = (TextView) convertView.findViewById(R.id.cluster_approval_agree);
                holder.rejectView = (TextView) convertView.findViewById(R.id.cluster_approval_reject);
                holder.statusView = (TextView) convertView.findViewById(R.id.cluster_approval_status);
                convertView.setTag(holder);
            } else {
                holder = (ApprovalViewHolder) convertView.getTag();
            }


            ClusterApply item = items.get(position);
            if (item != null) {
                // The title string is formatted with the applicant's nickname and the group name.
                holder.nameView.setText(getString2(R.string.cluster_approval_name, item.nickName, item.groupName));
                // A non-empty reason is shown in place of the add time.
                if (TextUtils.isEmpty(item.reason)) {
                    holder.timeView.setText(item.addTime);
                } else {
                    holder.timeView.setText(item.reason);
                }
                holder.agreeView.setOnClickListener(this);
                // Each bind re-tags the buttons with the current index, so a recycled row view
                // reports its new position when clicked.
                holder.agreeView.setTag(position);
                holder.rejectView.setOnClickListener(this);
                holder.rejectView.setTag(position);
                // Status 1 or 2 shows the final state text and hides both buttons; any other value
                // is treated as pending and shows the buttons.
                if (item.status == 1) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getStringById(R.string.cluster_approval_agree_ed));
                    holder.agreeView.setVisibility(View.GONE);
                    holder.rejectView.setVisibility(View.GONE);
                } else if (item.status == 2) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getStringById(R.string.cluster_approval_reject_ed));
                    holder.agreeView.setVisibility(View.GONE);
                    holder.rejectView.setVisibility(View.GONE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                    holder.agreeView.setVisibility(View.VISIBLE);
                    holder.rejectView.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads the row index that getView stored in the button's tag.
            position = (int) v.getTag();
            if (position < items.size()) {
                ClusterApply item = items.get(position);
                if (v.getId() == R.id.cluster_approval_agree) {
                    // Agree sends type 1 and reject sends type 0.
                    getPresenter().approve(item.groupId, item.memberId, 1);
                } else if (v.getId() == R.id.cluster_approval_reject) {
                    getPresenter().approve(item.groupId, item.memberId, 0);
                }
            }
        }
    }
}
