/*
 * Response shape for verification details. The data object holds the real name, certificate number
 * and type, plus a numeric status and a reason text.
 */
package com.learn.touch.mine.validate;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class ValidateDetailBean extends BaseNetBean {

    public ValidateDetailData data;

    /**
     * 认证数据
     */
    public static class ValidateDetailData implements KeepAttr, Serializable {

        /**
         * 真实姓名
         */
        public String realName;

        /**
         * 证件号码
         */
        public String certNo;

        /**
         * 证件类型
         */
        public int certType;

        public int status;

        public String reason;
    }
}
