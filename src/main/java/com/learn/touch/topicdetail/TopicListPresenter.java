/*
 * Renders the detail screen's topic list with pull-to-refresh paging. createView builds the list
 * and its adapter, and refreshes go to the view's loadPage. DetailLoaded events feed the adapter
 * and tell the list whether more pages remain. createView must run before dispatchEvent, since the
 * adapter and list are only assigned there.
 */
package com.learn.touch.topicdetail;

import android.view.LayoutInflater;
import android.view.View;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.topiclist.TopicListAdapter;
import com.learn.touch.views.PTRListView;

public class TopicListPresenter extends TopicDetailContract.DetailPresenter implements PTRListView.OnRefreshListener {

    private TopicListAdapter adapter;
    private PTRListView listView;


    public TopicListPresenter(TopicDetailContract.DetailView pageName) {
        super(pageName);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.topic_list_fragment, null);
        // The create button in the shared list layout is hidden on this screen.
        view.findViewById(R.id.topic_list_create).setVisibility(View.GONE);
        adapter = new TopicListAdapter(getPresenter().getActivity(), null);
        listView = (PTRListView) view.findViewById(R.id.topic_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onRefresh(int curPage) {
        getPresenter().loadPage(curPage);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof TopicDetailState.DetailLoaded) {
            TopicDetailBean.TopicDetailData data = ((TopicDetailState.DetailLoaded) event).detailData;
            if (data == null || data.page == null) {
                listView.onLoadFailed();
                return;
            }
            // The third argument is true only when the event holds page 1.
            adapter.updateTopics(data.topic, data.list, data.page.curPage == 1);
            // For example, curPage 3 of 3 marks the list finished, while curPage 1 of 3 leaves it
            // open for another load.
            if (data.page.curPage >= data.page.totalPage) {
                listView.onLoadFinished();
            } else {
                listView.onLoadComplete();
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {

    }
}
