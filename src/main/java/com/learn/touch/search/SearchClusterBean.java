/*
 * Response shape for a cluster search: data holds one page of Cluster results, its TopicPage
 * paging state, and the keyword those results answer.
 */
package com.learn.touch.search;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class SearchClusterBean extends BaseNetBean {
    public SearchClusterData data;

    public static class SearchClusterData implements KeepAttr, Serializable {
        public Cluster[] list;
        public TopicPage page;
        public String keyword;
    }
}
