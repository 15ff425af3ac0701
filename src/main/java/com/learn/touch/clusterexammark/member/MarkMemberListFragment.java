/*
 * Shows the exam's members in a pull-to-refresh list and turns taps into member selection. The
 * list's paging callback asks the host view to load a page. Each MarkMemberLoadedEvent then
 * replaces or appends adapter rows and tells the list whether more pages remain or the load
 * failed. The inner adapter keeps the gathered rows and stores each row's member in its view tag,
 * so onClick can pass that member to the host's onMemberSelected.
 */
package com.learn.touch.clusterexammark.member;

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

public class MarkMemberListFragment extends MarkMemberContract.MarkMemberPresenter implements PTRListView.OnRefreshListener {

    private MarkMemberAdapter adapter;
    private PTRListView listView;

    public MarkMemberListFragment(MarkMemberContract.MarkMemberView view) {
        super(view);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.cluster_exam_mark_tab_fragment, null);
        adapter = new MarkMemberAdapter(getPresenter().getActivity());
        listView = (PTRListView) contentView.findViewById(R.id.cluster_exam_mark_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void onRefresh(int pageIdx) {
        getPresenter().onLoadPage(pageIdx);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof MarkMemberModel.MarkMemberLoadedEvent) {
            MarkMemberBean.MarkMemberData data = ((MarkMemberModel.MarkMemberLoadedEvent) event).data;
            // Data, list and page must all be present. Anything else, including the null data sent
            // after a failed request, marks the load as failed.
            if (data != null && data.list != null && data.page != null) {
                // Page 1 replaces the rows and later pages append. For example, with totalPage 3,
                // page 1 clears, adds and calls onLoadComplete, while page 3 calls onLoadFinished.
                // Using >= also ends paging when totalPage is 0.
                adapter.setMembers(data.list, data.page.curPage == 1);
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

    private class MarkMemberAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        /**
         * Rows gathered across pages, in arrival order.
         */
        private List<MarkMemberBean.MarkMember> members = new ArrayList<>();

        private MarkMemberAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Shared across getView calls and reassigned on each one, so it is only valid inside the
         * current call.
         */
        private ItemHolder holder;

        /**
         * newMembers must be non-null, which dispatchEvent checks; refresh clears the old rows
         * first.
         */
        private void setMembers(MarkMemberBean.MarkMember[] newMembers, boolean refresh) {
            if (refresh) {
                members.clear();
            }
            Collections.addAll(members, newMembers);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates its layout and caches its views in a holder set as the view's
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cluster_exam_mark_list_item, null);
                holder = new ItemHolder();
                holder.itemView = convertView.findViewById(R.id.cluster_exam_mark_list_item);
                holder.titleView = (TextView) convertView.findViewById(R.id.mark_item_title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.mark_item_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            MarkMemberBean.MarkMember member = members.get(position);
            // Null entries are not bound, so the row keeps whatever it showed before.
            if (member != null) {
                // The member rides on the clicked view's tag for onClick to read.
                holder.itemView.setOnClickListener(this);
                holder.itemView.setTag(member);
                holder.titleView.setText(member.nickName);
                holder.subtitleView.setText(member.subtitle);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The id and tag type are checked before the cast, so other views or tags are ignored.
            if (v.getId() == R.id.cluster_exam_mark_list_item && v.getTag() != null && v.getTag() instanceof MarkMemberBean.MarkMember) {
                MarkMemberListFragment.this.getPresenter().onMemberSelected((MarkMemberBean.MarkMember) v.getTag());
            }
        }

        private class ItemHolder {

            private View itemView;

            private TextView titleView;

            private TextView subtitleView;
        }
    }
}
