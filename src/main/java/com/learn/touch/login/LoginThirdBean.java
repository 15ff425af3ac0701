/*
 * Reply to a WeChat or QQ login: isBindPhone 1 with a token completes login, while openId is
 * passed on to the phone pages.
 */
package com.learn.touch.login;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class LoginThirdBean extends BaseNetBean {


    public LoginThirdData data;
    public static class LoginThirdData implements KeepAttr,Serializable {
        public int isBindPhone;
        public String openId;
        public String token;
    }



}
