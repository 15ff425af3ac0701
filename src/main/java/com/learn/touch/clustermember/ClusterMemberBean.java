/*
 * Holds the parsed member-list response: one page of group members, the total member count shown
 * in the title, and the paging info used to decide whether more pages remain.
 */
package com.learn.touch.clustermember;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.cluster.model.ClusterMember;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ClusterMemberBean extends BaseNetBean {

    public ClusterMemberData data;

    public static class ClusterMemberData implements KeepAttr, Serializable {
        public ClusterMember[] list;
        public int memberNum;
        public TopicPage page;
    }
}
