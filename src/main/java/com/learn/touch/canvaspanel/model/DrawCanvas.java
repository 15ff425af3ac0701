/*
 * Serializable snapshot of a drawing board for recording: its version, the media and lines present
 * before recording began, every recorded operation, and the board's initial and final size.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class DrawCanvas implements KeepAttr, Serializable {

    public String version;

    //开始录制前的媒体对象信息
    public DrawMedia[] mediasBeforeRecord;

    //开始录制前的线段信息
    public DrawLine[] linesBeforeRecord;

    //所有的操作记录
    public CanvasOperation[] recordedOperations;

    //画板的初始宽度
    public int initialWidth;

    //画板的初始高度
    public int initialHeight;

    //画板的最后宽度
    public int finalWidth;

    //画板的最后高度
    public int finalHeight;
}
