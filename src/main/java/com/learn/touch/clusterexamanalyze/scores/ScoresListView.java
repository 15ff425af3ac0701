/*
 * Shows the paged list of member scores for one exam in a pull-to-refresh list. createView builds
 * the adapter and the list and registers this view for refresh requests, which go to the
 * presenter's loadPage. ScoresResult events from the model arrive in dispatchEvent, which fills
 * the adapter and tells the list whether more pages remain or the load failed. Row taps go back to
 * the presenter's onItemClick with the tapped score.
 */
package com.learn.touch.clusterexamanalyze.scores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel.TimedEvent;
import com.learn.touch.views.PTRListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoresListView extends ScoresContract.ScoresView implements PTRListView.OnRefreshListener {

    private PTRListView listView;
    private ScoresAdapter adapter;

    public ScoresListView(ScoresContract.ScoresPresenter presenter) {
        super(presenter);
    }

    /**
     * Holds the rows loaded so far; the position also serves as the item id.
     */
    private class ScoresAdapter extends BaseAdapter implements View.OnClickListener{

        private List<AnalyzeScoresBean.AnalyzeScore> scores = new ArrayList<AnalyzeScoresBean.AnalyzeScore>();
        private LayoutInflater inflater;

        private ScoresAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        /**
         * isClearOld true replaces the held rows and false appends to them; the list redraws in
         * both cases. A null array would throw in Collections.addAll, so dispatchEvent rules that
         * out first.
         */
        private void addScores(AnalyzeScoresBean.AnalyzeScore[] scoreItems, boolean isClearOld){
            if(isClearOld){
                scores.clear();
            }
            Collections.addAll(scores, scoreItems);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return scores.size();
        }

        @Override
        public Object getItem(int position) {
            return scores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder kept as the tag of a recycled view, so the lookups by id run only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.cluster_exam_scores_list_item, null);
                holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.cluster_exam_scores_list_item);
                holder.nickNameView = (TextView) convertView.findViewById(R.id.scores_username);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.scores_username_subtitle);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            AnalyzeScoresBean.AnalyzeScore data = scores.get(position);
            // A null entry is skipped, so that row keeps the texts and tag it already had.
            if(data != null){
                holder.itemView.setOnClickListener(this);
                // The score is stored as the item view's tag, so onClick gets it back without a
                // position lookup.
                holder.itemView.setTag(data);
                holder.nickNameView.setText(data.nickName);
                holder.subtitleView.setText(data.subtitle);
            }

            return convertView;
        }

        /**
         * Ignores clicks on other views and on item views without a score tag; any other click
         * passes the score to the presenter, which opens the member's exam page.
         */
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.cluster_exam_scores_list_item){
                if(v.getTag() == null || !(v.getTag() instanceof AnalyzeScoresBean.AnalyzeScore)){
                    return;
                }
                ((ScoresContract.ScoresPresenter)getPresenter()).onItemClick((AnalyzeScoresBean.AnalyzeScore) v.getTag());
            }
        }

        private class ViewHolder{
            private View itemView;
            private TextView nickNameView;
            private TextView subtitleView;
        }
    }

    /**
     * Inflates with no parent; the adapter uses the presenter's activity as its context.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.cluster_exam_scores_fragment, null);
        adapter = new ScoresAdapter(getPresenter().getActivity());
        listView = (PTRListView) view.findViewById(R.id.cluster_exam_scores_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    /**
     * The pull-to-refresh list passes the page number it wants; the presenter forwards it to the
     * loader.
     */
    @Override
    public void onRefresh(int curPage) {
        getPresenter().loadPage(curPage);
    }

    @Override
    public void dispatchEvent(TimedEvent event) {
        if(event instanceof ScoresModel.ScoresResult){
            AnalyzeScoresBean.AnalyzeScoresData scoresData = ((ScoresModel.ScoresResult) event).data;
            // A null result comes from the loader's onFailure; a missing list or page is handled
            // the same way and ends in onLoadFailed.
            if(scoresData == null || scoresData.list == null || scoresData.page == null){
                listView.onLoadFailed();
                return;
            }
            // the first page replaces the list, later pages append to it
            adapter.addScores(scoresData.list, scoresData.page.curPage == 1);
            // With totalPage 3, curPage 2 calls onLoadComplete so more pages can be pulled, and
            // curPage 3 calls onLoadFinished to end paging.
            if(scoresData.page.curPage >= scoresData.page.totalPage){
                listView.onLoadFinished();
            }else{
                listView.onLoadComplete();
            }
        }
    }
}
