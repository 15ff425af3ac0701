/*
 * Serializable placement of one media object on the board: its id, position, size, page number,
 * media type code and URL.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class DrawMedia implements KeepAttr, Serializable {

    //媒体对象的id
    public String id;

    //位置的坐标x
    public int positionX;

    //媒体对象的宽
    public int width;

    //媒体对象的高
    public int height;

    //位置的坐标y
    public int positionY;

    //操作的页数
    public int currentPage;

    //媒体数据类型
    public int type;

    //媒体对象的url
    public String URL;
}
