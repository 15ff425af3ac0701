/*
 * Builds the partner list view: a pull-to-refresh list backed by an adapter of LoginPartner rows.
 * Page requests from the list go to the fragment's loadPage. PartnerListResult events come back
 * through dispatchEvent to fill the adapter and set the list's loading state. A tapped row hands
 * its partner to the fragment's selectPartner.
 */
package com.learn.touch.login.partner.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.lib.glide.GlideImageView;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartnerListPresenterImpl extends PartnerListContract.PartnerListPresenter implements PTRListView.OnRefreshListener {

    private PTRListView partnerList;

    private PartnerAdapter adapter;

    public PartnerListPresenterImpl(PartnerListContract.PartnerListView view) {
        super(view);
    }

    @Override
    public void hideSoftKeyboard() {
        //do nothing
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.login_partner_list_fragment, null);
        // The adapter inflates rows using the owning fragment's activity as its context.
        adapter = new PartnerAdapter(getPresenter().getActivity());
        partnerList = (PTRListView) view.findViewById(R.id.partner_list);
        partnerList.setOnRefreshListener(this);
        partnerList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh(int page) {
        getPresenter().loadPage(page);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof PartnerListParams.PartnerListResult) {
            LoginPartnerListBean.LoginPartnerListData data = ((PartnerListParams.PartnerListResult) event).data;
            // Null data marks a failed request. A missing page also counts as a failure, because
            // the paging fields decide the list state.
            if (data == null || data.page == null) {
                partnerList.onLoadFailed();
            } else {
                // Page 1 replaces the rows, so reloading page 1 does not duplicate entries; any
                // later page is appended.
                adapter.addPartners(data.list, data.page.curPage == 1);
                // For example, with totalPage 3, curPage 2 calls onLoadComplete and curPage 3
                // calls onLoadFinished; a totalPage of 0 also finishes at curPage 1.
                if (data.page.curPage >= data.page.totalPage) {
                    partnerList.onLoadFinished();
                } else {
                    partnerList.onLoadComplete();
                }
            }
        }
    }

    private class PartnerAdapter extends BaseAdapter implements View.OnClickListener {

        private List<LoginPartnerListBean.LoginPartner> partners = new ArrayList<>();

        private LayoutInflater inflater;

        /**
         * Holds the row currently being bound and is reassigned in each getView call.
         */
        private ViewHolder holder;


        private PartnerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void addPartners(LoginPartnerListBean.LoginPartner[] partners, boolean isFirstPage) {
            // A null list leaves the current rows in place and skips the change notice, even for
            // page 1.
            if (partners != null) {
                if (isFirstPage) {
                    this.partners.clear();
                }
                Collections.addAll(this.partners, partners);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return partners.size();
        }

        @Override
        public Object getItem(int i) {
            return partners.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids change when the row order changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows reuse the ViewHolder stored in the row's tag; new rows inflate the
            // layout and store a fresh holder.
            if (view == null) {
                view = inflater.inflate(R.layout.login_partner_list_item, null);
                holder = new ViewHolder();
                holder.itemView = view.findViewById(R.id.partner_list_item);
                holder.nameView = (TextView) view.findViewById(R.id.partner_list_name);
                holder.logoView = (GlideImageView) view.findViewById(R.id.partner_list_logo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The listener and the partner tag are set on every bind, because a recycled row may
            // now show a different partner.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(partners.get(i));
            holder.nameView.setText(partners.get(i).name);
            holder.logoView.loadUrl(partners.get(i).logo);
            return view;
        }

        @Override
        public void onClick(View v) {
            // Only the item view carries a LoginPartner tag, so this check filters out clicks from
            // any other view.
            if (v.getId() == R.id.partner_list_item && v.getTag() != null
                    && v.getTag() instanceof LoginPartnerListBean.LoginPartner) {
                PartnerListPresenterImpl.this.getPresenter().selectPartner((LoginPartnerListBean.LoginPartner) v.getTag());
            }
        }

        private class ViewHolder {
            private View itemView;

            private TextView nameView;

            private GlideImageView logoView;
        }
    }
}
