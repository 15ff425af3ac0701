/*
 * Canvas part of a post resource: addresses of the canvas file, its thumbnail and voice record,
 * attached media, final board size and version fields.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicCanvas implements KeepAttr,Serializable {
    /**
     * 画布文件地址
     */
    public String canvas;
    /**
     * 画布缩略图地址
     */
    public String thumb;
    /**
     * 语音文件
     */
    public String voiceRecord;
    /**
     * 多媒体
     */
    public TopicMedia[] media;
    /**
     * 画板最后宽度
     */
    public int finalWidth;
    /**
     * 画板最后高度
     */
    public int finalHeight;
    /**
     * 是否为新画布
     */
    public int isNewCanvas;
    /**
     * 画布版本号
     */
    public String canvasVersion;
}
