/*
 * Holds the response body of the user-info request. UserInfoManager keeps its data both in memory
 * and as JSON under USER_INFO. MineView reads isValidate (0 to 4) and isSetName from it.
 */
package com.learn.touch.mine;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

/**
 * 用户信息
 */

public class UserInfoBean extends BaseNetBean {
    /**
     * Serializable and KeepAttr, and stored whole through Gson whenever a setter changes a field.
     */
    public static class UserInfoData implements KeepAttr, Serializable {
        public String username;
        public String phone;
        public int isValidate;
        public String headImage;
        public int isCooperation;
        public String addTime;
        public int loginCount;
        public String loginIp;
        public int isPasswordSet;
        public int isBindQQ;
        public int isBindWeChat;
        public String lastLoginTime;
        public int isEmail;
        public String email;
        public int isSetName;//已设置过为1，未设置为0
    }
    public UserInfoData data;
}
