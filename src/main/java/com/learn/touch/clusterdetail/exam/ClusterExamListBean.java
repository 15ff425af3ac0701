/*
 * Response body of the exam-file list request, read by ClusterExamListView: data carries the
 * paging info and the array of files. The view shows fileName, description and state, and colors
 * state by whether status equals 1.
 */
package com.learn.touch.clusterdetail.exam;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ClusterExamListBean extends BaseNetBean {

    public static class ClusterExamListData implements KeepAttr, Serializable {
        public TopicPage page;
        public ClusterExamFile[] list;
    }

    public static class ClusterExamFile implements KeepAttr, Serializable {
        public String examId;
        public String fileName;
        public String description;
        public String addTime;
        public String author;
        public String state;        //状态
        public int isExam;
        public int examScore;
        public int status;
    }
    public ClusterExamListData data;
}
