/*
 * Extends BaseNetBean with nested data holding a QuickInteract record of two hash strings; both
 * nested classes are serializable and marked with KeepAttr.
 */
package com.learn.touch.answer;

import com.learn.lib.http.bean.BaseNetBean;
import com.learn.lib.http.bean.KeepAttr;

import java.io.Serializable;

public class QuickInteractBean extends BaseNetBean {

    public QuickInteractData data;

    public static class QuickInteractData implements KeepAttr, Serializable {
        public QuickInteract quickInfo;
    }

    public static class QuickInteract implements KeepAttr, Serializable {
        public String hashId;
        public String questionUserHash;
    }
}
