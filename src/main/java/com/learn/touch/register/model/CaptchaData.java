/*
 * Serializable, KeepAttr-marked holder for a single image string.
 */
package com.learn.touch.register.model;

import com.learn.lib.http.bean.KeepAttr;

import java.io.Serializable;

public class CaptchaData implements KeepAttr, Serializable {
    public String image;
}
