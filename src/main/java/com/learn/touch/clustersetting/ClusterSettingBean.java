/*
 * Holds the response of the group detail request: the base response fields plus a nested data
 * object that the settings loader hands to the page, which reads its name, member count, manager
 * flag and apply scheme.
 */
package com.learn.touch.clustersetting;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterSettingBean extends BaseNetBean {
    /**
     * Group details. The loader only accepts a response in which this is non-null.
     */
    public ClusterSettingData data;

    /**
     * A manager value of 1 lets the page edit every field and turns quit into dissolve. A manager
     * value of 0 limits editing to the nickname.
     */
    public static class ClusterSettingData implements KeepAttr, Serializable {
        // 群组id
        public long groupId;
        // 群名称
        public String groupName;
        // 创建时间
        public String addTime;
        public int status;
        // 组织名称
        public String organization;
        // 群主
        public String owner;
        // 班级名称
        public String classname;
        // 课程名称
        public String subject;
        // 我在群里的昵称
        public String nickName;
        // 1：群主，0不是
        public int manager;
        // 申请入群的schema
        public String applyScheme;
        // 群人数
        public int memberNum;
        // 群公告
        public String notice;
    }
}
