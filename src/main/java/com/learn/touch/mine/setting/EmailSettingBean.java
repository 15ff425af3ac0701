/*
 * Response bean for email validation; onSuccess in the profile presenter saves the email read from
 * data.
 */
package com.learn.touch.mine.setting;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

/**
 * 邮箱验证信息.
 */
public class EmailSettingBean extends BaseNetBean {

    public EmailSettingData data;

    public static class EmailSettingData implements KeepAttr, Serializable {
        public String email;
    }
}
