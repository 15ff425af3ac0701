/*
 * Serializable data holder for one group member, with nickname, head image, note, join time and
 * integer manager and self flags.
 */
package com.learn.touch.cluster.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ClusterMember implements KeepAttr,Serializable {
    public String memberId;
    public String nickName;
    public String headImage;
    public String addTime;
    public String note;
    public int manager;
    public int isSelf;
}
