/*
 * Response bean whose data carries the login token; LoginManager stores LoginData as JSON and
 * restores it on startup.
 */
package com.learn.touch.login;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class LoginBean extends BaseNetBean {
    public LoginData data;
    public static class LoginData implements KeepAttr,Serializable {
        public String token;

        public LoginData(String token) {
            this.token = token;

        }
    }
}
