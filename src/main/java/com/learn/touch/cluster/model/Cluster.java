/*
 * Serializable data holder for one group record, with its id, name, notice, add time, and two
 * integer fields: status and manager.
 */
package com.learn.touch.cluster.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class Cluster implements KeepAttr, Serializable {
    public long groupId;
    public String groupName;
    public String addTime;
    public String notice;
    public int status;
    public int manager;
}
