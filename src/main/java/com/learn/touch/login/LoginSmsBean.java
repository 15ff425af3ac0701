/*
 * Response of the SMS send request; LoginHomeFragment reads isSuccess, isPasswordSet and isNew to
 * pick the password or captcha page.
 */
package com.learn.touch.login;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class LoginSmsBean extends BaseNetBean {
    public LoginSmsData data;

    public static class LoginSmsData implements KeepAttr,Serializable {
        public int isNew;
        public int isPasswordSet;
        public int isSuccess;
    }
}
