/*
 * Serializable record of one member's request to join a group; the approval list shows it and
 * changes its status locally after an approve or reject call.
 */
package com.learn.touch.cluster.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterApply implements KeepAttr, Serializable {
    public String memberId;
    public String nickName;
    public int groupId;
    public String groupName;
    public int status; // 1 已同意；2 已拒绝 其他为待处理
    public String reason;
    public String addTime;
}
