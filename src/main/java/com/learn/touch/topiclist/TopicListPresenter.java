/*
 * Builds the topic list's view: a pull-to-refresh list backed by TopicListAdapter and a create
 * button. It sends page requests, topic taps and create taps to the screen. dispatchEvent applies
 * TopicListResult events to the adapter: page 1 replaces the rows, later pages append to them, and
 * the list's load state comes from the page counters. The screen calls setCreateVisible and
 * removeTopic.
 */
package com.learn.touch.topiclist;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.topic.Topic;
import com.learn.touch.views.PTRListView;

public class TopicListPresenter extends TopicListContract.TopicListPresenterBase implements View.OnClickListener,
        TopicListAdapter.OnTopicSelectedListener, PTRListView.OnRefreshListener {
    private TopicListAdapter adapter;
    private TextView createButton;
    private PTRListView listView;

    public TopicListPresenter(TopicListContract.TopicListView fragment) {
        super(fragment);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.topic_list_fragment, null);
        createButton = (TextView) view.findViewById(R.id.topic_list_create);
        createButton.setOnClickListener(this);
        // The host activity is the adapter's context, which its openTopic needs because it casts
        // that context to Activity.
        adapter = new TopicListAdapter(getPresenter().getActivity(), this);
        listView = (PTRListView) view.findViewById(R.id.topic_list);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onRefresh(int pageNum) {
        // The list reports which page it wants, and the screen forwards that to the controller.
        getPresenter().loadPage(pageNum);
    }

    @Override
    public void hideSoftKeyboard() {}

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof TopicListParams.TopicListResult) {
            TopicListBean.TopicListData data = ((TopicListParams.TopicListResult) event).data;

            // A usable result needs both the topics and the paging info; anything else, including
            // the null data sent on failure, marks the load as failed.
            if (data != null && data.list != null && data.page != null) {
                adapter.updateTopics(null, data.list, data.page.curPage == 1);

                // When the current page has reached the last page the list stops offering more,
                // otherwise it stays ready for the next one; for example, page 3 of 3 finishes and
                // page 2 of 3 completes.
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
    public void setCreateVisible(int type) {
        // Only type 0 shows the create button.
        createButton.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void removeTopic(String topicId) {
        adapter.removeTopic(topicId);
    }

    @Override
    public void onTopicSelected(Topic topic) {
        getPresenter().onTopicSelected(topic);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topic_list_create) {
            getPresenter().onCreateClicked();
        }
    }
}
