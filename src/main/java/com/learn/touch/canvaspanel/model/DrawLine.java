/*
 * Serializable stroke, which SimpleCanvasView fills with a random id, a path string of M and L
 * commands in dp, a width in dp and an uppercase hex color.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class DrawLine implements KeepAttr, Serializable {

    public String id;

    //path值
    public String path;

    //画笔的宽度 线条的宽度
    public float width;

    //画笔的颜色值  线条的颜色值
    public String color;

}
