/*
 * One media item of a post. url is opened as a local path when uploading and fetched as the
 * address when downloading; type 2 items use a shared resource path.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicMedia implements KeepAttr,Serializable {
    /**
     * id
     */
    public String id;
    /**
     * 名称
     */
    public String name;
    /**
     * 多媒体地址
     */
    public String url;
    /**
     * 多媒体宽度
     */
    public int width;
    /**
     * 多媒体高度
     */
    public int height;
    /**
     * 多媒体大小
     */
    public String size;
    /**
     * 多媒体缩略图
     */
    public String thumb;
    /**
     * 多媒体类型
     */
    public int type;
    /**
     * 资源地址
     */
    public String URL;
}
