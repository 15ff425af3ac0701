/*
 * Serializable record of one canvas operation: a type code, start and end times, and string
 * content.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class CanvasOperation implements KeepAttr, Serializable {
    public int type;

    public long startTime;

    public long endTime;

    public String content;
}
