/*
 * Serializable board setting: a type code with a background color string, a width and a height.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class SetCanvas implements KeepAttr, Serializable {

    public int type;

    //画板的背景颜色
    public String color;

    //画板宽度
    public int width;

    //画板高度
    public int height;
}
