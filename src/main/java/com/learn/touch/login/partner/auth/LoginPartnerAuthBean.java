/*
 * Response body of the partner auth request; AuthFragment compares isNew and isSuccess against 1
 * to choose the next step.
 */
package com.learn.touch.login.partner.auth;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class LoginPartnerAuthBean extends BaseNetBean {

    public LoginPartnerAuthData data;


    public static class LoginPartnerAuthData implements KeepAttr, Serializable {

        public int isNew;

        public int isSuccess;
    }
}
