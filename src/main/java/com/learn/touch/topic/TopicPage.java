/*
 * Paging state: current page, page size and total page count.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicPage implements KeepAttr,Serializable {
    public int curPage;
    public int pageSize;
    public int totalPage;
}
