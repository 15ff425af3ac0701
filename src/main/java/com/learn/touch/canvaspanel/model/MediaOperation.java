/*
 * Serializable pairing of an operation type code with the media object it acts on.
 */
package com.learn.touch.canvaspanel.model;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class MediaOperation implements KeepAttr, Serializable {

    public int type;

    //媒体对象信息
    public DrawMedia media;
}
