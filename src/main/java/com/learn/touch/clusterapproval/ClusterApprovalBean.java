/*
 * Response body for the join-request list, holding one page of ClusterApply records together with
 * its paging info.
 */
package com.learn.touch.clusterapproval;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.cluster.model.ClusterApply;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ClusterApprovalBean extends BaseNetBean {
    public ClusterApprovalData data;

    public static class ClusterApprovalData implements KeepAttr, Serializable {
        /**
         * The view compares curPage with totalPage to decide whether more pages can be loaded.
         */
        public TopicPage page;
        public ClusterApply[] list;
    }
}
