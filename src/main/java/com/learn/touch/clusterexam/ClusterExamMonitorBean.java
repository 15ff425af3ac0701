/*
 * Describes the exam monitor response, carrying the exam's id and name, two counts, a status and a
 * message.
 */
package com.learn.touch.clusterexam;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterExamMonitorBean extends BaseNetBean {

    public ClusterExamMonitor data;

    public static class ClusterExamMonitor implements KeepAttr, Serializable {

        public String examId;
        public String examName;
        public int examNumber;
        public int totalNumber;
        public int status;
        public String message;

    }

}
