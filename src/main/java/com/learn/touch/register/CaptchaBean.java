/*
 * Extends BaseNetBean's common fields with one CaptchaData payload.
 */
package com.learn.touch.register;

import com.learn.lib.http.bean.BaseNetBean;
import com.learn.touch.register.model.CaptchaData;

public class CaptchaBean extends BaseNetBean {
    public CaptchaData data;
}
