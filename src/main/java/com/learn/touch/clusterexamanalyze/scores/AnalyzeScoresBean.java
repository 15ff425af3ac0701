/*
 * Response shape for one page of exam member scores.
 */
package com.learn.touch.clusterexamanalyze.scores;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class AnalyzeScoresBean extends BaseNetBean {

    public AnalyzeScoresData data;
    /**
     * page supplies curPage and totalPage, which decide whether the list is replaced or appended
     * and when paging ends.
     */
    public static class AnalyzeScoresData implements KeepAttr, Serializable{
        public TopicPage page;
        public AnalyzeScore[] list;
    }

    public static class AnalyzeScore implements KeepAttr, Serializable{
        public String nickName;
        public String memberId;
        public String addTime;
        public String headImage;
        public int isExam;
        public int score;
        public String subtitle;
    }

}
