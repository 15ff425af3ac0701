/*
 * Response wrapper for an enjoy request. data.enjoyNum is copied into EnjoyResult when the request
 * succeeds.
 */
package com.learn.touch.topicdetail;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class TopicEnjoyBean extends BaseNetBean {

    public static class TopicEnjoyData implements KeepAttr, Serializable {
        public int enjoyNum;
    }

    public TopicEnjoyData data;

}
