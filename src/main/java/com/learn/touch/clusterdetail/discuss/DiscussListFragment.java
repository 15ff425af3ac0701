/*
 * Discussion page inside the cluster detail pager: reuses TopicListFragment's topic list, only
 * renaming the page and hiding the title view.
 */
package com.learn.touch.clusterdetail.discuss;

import android.os.Bundle;
import android.view.View;

import com.learn.touch.topiclist.TopicListFragment;

public class DiscussListFragment extends TopicListFragment {
    @Override
    public String getPageName() {
        return "discuss_list";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setVisibility(View.GONE);
    }

}
