/*
 * Describes the exam response sent by the server. data holds the exam's details, and its examInfo
 * splits the questions into pages. Each question lists its option count, submitted and answer
 * options, score and marking flags, plus an optional submitted topic.
 */
package com.learn.touch.clusterexam;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class ClusterExamBean extends BaseNetBean {

    public ClusterExamData data;

    public static class ClusterExamData implements KeepAttr, Serializable {

        public long groupId;
        public String examId;
        public String examName;
        public String subtitle;
        /**
         * Download URL for the exam's resource file; the model fetches it to a local path keyed by
         * examId when that path does not exist.
         */
        public String resource;
        public String groupName;
        public String nickName;
        public int manager;
        public int status;
        public int examScore;
        public int isExam;
        public int timeType;
        public int version;
        public int needMark;
        public ClusterExamPage[] examInfo;

    }

    public static class ClusterExamPage implements KeepAttr, Serializable {

        public int pageNo;
        public ClusterExamQuestion[] question;

    }

    public static class ClusterExamQuestion implements KeepAttr, Serializable {

        public int questionNo;
        public int type;
        public int optionNum;
        public int[] submitOption;
        public int[] optionAnswer;
        public int score;
        public int isMarked;
        public int markedScore;
        public int hasExplanation;
        public int hasComment;
        public Topic submitTopic;

    }

}
