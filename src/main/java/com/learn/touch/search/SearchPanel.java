/*
 * Builds the search screen's views and relays user actions to the page. Edits in the search box
 * trigger a keyword search and Enter repeats it. The list footer loads later pages, and each row's
 * button starts a cluster application. Results come back as events through dispatchEvent, where
 * each page either replaces or extends the adapter's list, depending on its page number. Here
 * getPresenter() returns the SearchView page, not the network task.
 */
package com.learn.touch.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchPanel extends SearchContract.SearchPresenter implements TextWatcher, View.OnClickListener, View.OnKeyListener, PTRListView.OnRefreshListener {
    private EditText searchEdit;
    private ImageView clearButton;
    private PTRListView listView;
    private SearchResultAdapter adapter;

    public SearchPanel(SearchContract.SearchView mPageView) {
        super(mPageView);
    }

    /**
     * Backs the result ListView with an in-memory cluster list; each row's apply button carries
     * its position as a tag, so onClick can find the cluster it belongs to.
     */
    private class SearchResultAdapter extends BaseAdapter implements View.OnClickListener {
        private List<Cluster> clusters = new ArrayList<Cluster>();
        private LayoutInflater inflater;
        private ViewHolder holder;

        private SearchResultAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        private void clear() {
            clusters.clear();
            notifyDataSetChanged();
        }

        /**
         * A null array changes nothing; first is true for page 1, which replaces the list instead
         * of appending to it.
         */
        private void addClusters(Cluster[] cls, boolean first){
            if(cls != null){
                if(first){
                    clusters.clear();
                }
                Collections.addAll(clusters, cls);
                notifyDataSetChanged();
            }
        }

        /**
         * Position of the row whose apply button was last clicked; markApplied reads it when the
         * apply result arrives.
         */
        private int applyingPosition;

        private void markApplied(){
            // The bound check keeps a list that was emptied in the meantime from throwing; status
            // 1 is the value that getView renders as applied.
            if(applyingPosition < clusters.size()){
                clusters.get(applyingPosition).status = 1;
                notifyDataSetChanged();
            }
        }

        public Cluster getCluster(int position){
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
            // Row ids are just positions, so they change whenever the list is cleared or replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.search_cluster_list_item, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.search_cluster_name);
                holder.idView = (TextView) convertView.findViewById(R.id.search_cluster_id);
                holder.applyView = (TextView) convertView.findViewById(R.id.search_cluster_apply);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so text, listener, tag and enabled state are set on every call
            // and not only when the row is inflated.
            holder.nameView.setText(clusters.get(position).groupName);
            holder.idView.setText(getString2(R.string.search_cluster_id, clusters.get(position).groupId));
            holder.applyView.setOnClickListener(this);
            holder.applyView.setTag(position);
            // Status 1 shows the status text and disables the button, so that row takes no further
            // apply clicks.
            if(clusters.get(position).status == 1){
                holder.applyView.setText(getStringById(R.string.search_cluster_status));
                holder.applyView.setEnabled(false);
            } else {
                holder.applyView.setText(getStringById(R.string.search_cluster_apply));
                holder.applyView.setEnabled(true);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.search_cluster_apply){
                // The tag was set to the row position in getView; the page then shows the reason
                // dialog for that cluster.
                applyingPosition = (int) (v.getTag());
                Cluster cluster = clusters.get(applyingPosition);
                getPresenter().applyCluster(cluster.groupId, cluster.groupName);
            }
        }

        private  class ViewHolder{
            private TextView nameView;
            private TextView idView;
            private TextView applyView;
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.search_fragment, null);
        searchEdit = (EditText) view.findViewById(R.id.toolbar_search_edit);
        // Opens the keyboard 100 ms after the view is created, so the search box is ready for
        // typing.
        searchEdit.postDelayed(new Runnable(){
            @Override
            public void run() {
                ((SearchContract.SearchView)getPresenter()).showSoftKeyboard(searchEdit);
            }
        }, 100);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnKeyListener(this);
        clearButton = (ImageView) view.findViewById(R.id.toolbar_search_clear);
        clearButton.setOnClickListener(this);
        view.findViewById(R.id.toolbar_search_cancel).setOnClickListener(this);

        adapter = new SearchResultAdapter(getPresenter().getActivity());
        listView = (PTRListView) view.findViewById(R.id.search_list);
        // Only the footer refresh is enabled, so onRefresh is used solely to fetch later pages of
        // the current keyword.
        listView.setMode(PTRListView.RefreshMode.REFRESH_ONLY_FOOTER);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh(int currentPage) {
        // Uses the current box text, trimmed the same way as in dispatchEvent, so the requested
        // page passes that method's keyword check.
        if(searchEdit.getText() != null){
            getPresenter().searchPage(currentPage, searchEdit.getText().toString().trim());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(s != null && searchEdit != null){
            // Every edit that leaves visible text starts a new search at page 1. For example,
            // typing "ab" searches "a" and then "ab", and the "a" request is cancelled in
            // SearchTask.searchPage.
            if(s.toString().trim().length() > 0){
                clearButton.setVisibility(View.VISIBLE);
                getPresenter().searchKeyword(s.toString().trim());
            } else {
                // Empty or whitespace-only text hides the clear button and empties the list
                // without sending a request.
                clearButton.setVisibility(View.GONE);
                adapter.clear();
            }
        }
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if(event instanceof SearchModel.SearchResultEvent){
            SearchClusterBean.SearchClusterData data = ((SearchModel.SearchResultEvent) event).clusterData;
            // Null data comes from a failed search and leaves the list as it was.
            if(data != null){
                // Ignore results for a keyword that no longer matches the input
                if(data.keyword != null && searchEdit.getText() != null && data.keyword.equals(searchEdit.getText().toString().trim())){
                    adapter.addClusters(data.list, data.page.curPage == 1);
                    // With totalPage 3, curPage 2 calls onLoadComplete so the footer can load page
                    // 3, while curPage 3 calls onLoadFinished to stop further footer loads.
                    if(data.page.curPage >= data.page.totalPage){
                        listView.onLoadFinished();
                    } else {
                        listView.onLoadComplete();
                    }
                }
            }
        } else if(event instanceof SearchModel.ApplyResultEvent){
            // Any apply result, success or not, ends the loading indicator that
            // SearchFragment.applyCluster showed.
            LoadingHelper.dismiss();
            SearchModel.ApplyResultEvent applyEvent = (SearchModel.ApplyResultEvent) event;
            // Only errno 0 marks the row as applied; other codes leave its button enabled so the
            // user can try again.
            if(applyEvent.resultCode == 0){
                AndroidUtils.showToastById(R.string.search_cluster_status);
                adapter.markApplied();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_search_clear){
            // Setting empty text fires afterTextChanged, which hides this button and empties the
            // list.
            searchEdit.setText("");
        } else if(v.getId() == R.id.toolbar_search_cancel){
            getPresenter().finishSearch();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter triggers a search, and returning true consumes it; every
        // other key event returns false and is passed on.
        if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
            if(searchEdit.getText() != null){
                String searchText = searchEdit.getText().toString().trim();
                // Blank text sends nothing, just as afterTextChanged does not search on blank
                // text.
                if(!TextUtils.isEmpty(searchText)){
                    getPresenter().searchKeyword(searchText);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void hideSoftKeyboard() {

    }
}
