/*
 * Response shape of the upgrade check. Its data carries the offered version's name, notes,
 * download URL and expected MD5, all read by ApkUpdateManager.
 */
package com.learn.touch.mine.update;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ApkUpdateBean extends BaseNetBean {

    public ApkUpdateData data;

    public static class ApkUpdateData implements KeepAttr, Serializable {
        public String versionName;
        public String versionInfo;
        public String versionUrl;
        public String versionMD5;
    }
}
