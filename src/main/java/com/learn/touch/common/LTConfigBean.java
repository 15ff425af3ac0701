/*
 * Network response model for the common configuration; ConfigManager also caches its data part as
 * JSON.
 */
package com.learn.touch.common;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

/**
 * 公用配置
 */

public class LTConfigBean extends BaseNetBean {
    public LTConfigData data;

    /**
     * Any field can be null, for example in the empty object ConfigManager creates when no cache
     * exists.
     */
    public static class LTConfigData implements KeepAttr, Serializable {
        // 通知文案
        public String notice;
        // 协议地址
        public String protocolUrl;
        // 画布帮助地址
        public String canvasHelp;
        // 通用帮助地址
        public String commonHelp;
    }
}
