/*
 * Screen for the topic list. It builds TopicListPresenter for the view and a TopicListController
 * as its second presenter, from either a Uri or a ready TopicListParams. Once the activity exists
 * it sets the title and the create button from the list type and loads page 1. Selecting a topic
 * opens its detail page for a result, except for type 5, and the create button opens the question
 * page for a result. onActivityResult reloads after a create and drops a topic from the list when
 * the detail page reports a removal.
 */
package com.learn.touch.topiclist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.tools.ClusterHistory;
import com.learn.touch.topic.Topic;

import java.util.HashMap;
import java.util.Map;

public class TopicListFragment extends TopicListContract.TopicListView {
    protected TopicListContract.TopicListPresenterBase createListPresenter() {
        return new TopicListPresenter(this);
    }

    @Override
    protected BasePresenter<TopicListParams> createPresenter(Uri uri) {
        return new TopicListParams.TopicListController(uri);
    }

    @Override
    protected BasePresenter<TopicListParams> createPresenter(TopicListParams model) {
        return new TopicListParams.TopicListController(model);
    }

    @Override
    public String getPageName() {
        return "topic_list";
    }

    @Override
    public void onTopicSelected(Topic topic) {
        // Per the type comment in TopicListParams, type 5 is the exam explanation list, and its
        // topics open no detail page.
        if (getModel().type != 5) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", topic.topicId);
            // The detail page's title is the name ClusterHistory returns for this list's groupId.
            params.put("title", ClusterHistory.getName(getModel().groupId));
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                    buildUriWithParams("topicDetail", params)), 11291);
        }
    }

    @Override
    public void onCreateClicked() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", getModel().groupId);
        startActivityForResult(new Intent(Intent.ACTION_VIEW,
                buildUriWithParams("question", params)), 11211);
    }

    /**
     * The cast holds because both createPresenter overloads return a TopicListController.
     */
    @Override
    public void loadPage(int pageNum) {
        ((TopicListParams.TopicListController) getPresenter2()).loadPage(pageNum);
    }

    @Override
    protected TopicListContract.TopicListPresenterBase createPresenter() {
        return createListPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These run after super.onActivityCreated, since they need the model, the title view and
        // the presenter's view; load then fetches page 1.
        getTitleView().setText(getModel().getTitleResId());
        getPresenter().setCreateVisible(getModel().type);
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful create reloads from page 1, which replaces the whole list.
        if (requestCode == 11211 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        } else if (requestCode == 11291 && resultCode == Activity.RESULT_OK &&
                data != null && getModel().type == 4) {
            // a topic that was removed from the collection in the detail page
            String topicId = data.getStringExtra("topicId");
            if (!TextUtils.isEmpty(topicId)) {
                // The adapter removes its last tapped row only when its id matches, so this relies
                // on the detail page having been opened from that row.
                getPresenter().removeTopic(topicId);
            }
        }
    }
}
