/*
 * Holds the decoded member-list response. data carries the exam id, a finished flag, paging info
 * and one page of members, each with the id, name, image, subtitle and needMark value that are
 * passed on when a member is opened.
 */
package com.learn.touch.clusterexammark.member;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class MarkMemberBean extends BaseNetBean {

    public MarkMemberData data;

    public static class MarkMemberData implements KeepAttr, Serializable {

        public int isFinished;

        public String examId;

        public TopicPage page;

        public MarkMember[] list;
    }

    public static class MarkMember implements KeepAttr, Serializable {
        public String memberId;

        public String nickName;

        public String headImage;

        public String subtitle;

        public int needMark;
    }
}
