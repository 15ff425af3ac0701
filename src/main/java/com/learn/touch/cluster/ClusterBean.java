/*
 * Response body of the own-cluster list request, which ClusterModel parses. Its nested data
 * carries one page of clusters, the paging info and a new-apply flag.
 */
package com.learn.touch.cluster;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ClusterBean extends BaseNetBean {

    public ClusterData data;

    public static class ClusterData implements KeepAttr, Serializable {

        /**
         * ClusterListView shows the approval header only when this is 1 on the first page.
         */
        public int hasNewApply;
        public Cluster[] list;
        public TopicPage page;

    }

}
