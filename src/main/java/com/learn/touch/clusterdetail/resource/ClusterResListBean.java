/*
 * Holds the parsed reply of the resource list request: a data object with one page of files and
 * its paging info. Each file's type decides what a tap does.
 */
package com.learn.touch.clusterdetail.resource;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ClusterResListBean extends BaseNetBean {
    public ClusterResListData data;

    public static class ClusterResListData implements KeepAttr, Serializable {
        public ClusterResFile[] list;
        public TopicPage page;
    }

    public static class ClusterResFile implements KeepAttr, Serializable {
        public String addTime;
        public String fileId;
        public String fileName;
        public String fileUrl;
        public long groupId;
        public String groupName;
        public String author;
        public String subName;
        /**
         * onFileClick acts only on the values 0, 1, 2 and 3.
         */
        public int type;
    }
}
