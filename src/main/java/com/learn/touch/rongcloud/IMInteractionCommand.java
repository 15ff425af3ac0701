/*
 * Call setup data sent as JSON in the call's extra, giving the callee the sender's name, canvas
 * size and topic history.
 */
package com.learn.touch.rongcloud;

import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class IMInteractionCommand implements KeepAttr, Serializable {
    public String id; //交互的id

    public int canvasWidth; //画板宽度
    public int canvasHeight;// 画板高度
    public String senderUsername;
    public Topic[] historyTopics; //题目和回答信息
}
