/*
 * Response wrapper for the quick interaction request. data.quickInfo supplies the hashId that
 * cancelInteract sends as quickId, and quickInfo is handed to startInteractCall.
 */
package com.learn.touch.topicdetail;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class QuickInteractBean extends BaseNetBean {

    public static class QuickInteractData implements KeepAttr, Serializable {
        public QuickInteract quickInfo;
    }

    public static class QuickInteract implements KeepAttr, Serializable {
        /**
         * 微聊id
         */
        public String hashId;
        /**
         * 用户hashId
         */
        public String questionUserHash;
    }

    public QuickInteractData data;
}
