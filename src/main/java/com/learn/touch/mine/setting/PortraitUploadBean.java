/*
 * Response bean for the avatar upload; the presenter submits data.url as the new head image.
 */
package com.learn.touch.mine.setting;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

/**
 * 上传头像结果.
 */
public class PortraitUploadBean extends BaseNetBean {

    public PortraitUploadData data;

    public static class PortraitUploadData implements KeepAttr, Serializable {
        public String url;
    }
}
