/*
 * Holds the parsed schedule list reply: one page of schedules and its paging info. Each entry's
 * status, type and isSelf decide the dialog's buttons and the status value sent.
 */
package com.learn.touch.clusterdetail.schedule;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class ScheduleListBean extends BaseNetBean {
    public ScheduleListData data;

    public static class ScheduleListData implements KeepAttr, Serializable {
        public Schedule[] list;
        public TopicPage page;
    }

    public static class Schedule implements KeepAttr, Serializable {
        public int type;
        public String taskId;
        public String taskContent;
        public String descript;
        public long startTime;
        public long endTime;
        public int status;
        /**
         * A positive value allows deletion even for someone who is not a manager.
         */
        public int isSelf;
    }
}
