/*
 * Serializable holder for a single token string, marked with KeepAttr.
 */
package com.learn.touch.login.model;

import com.learn.lib.http.bean.KeepAttr;

import java.io.Serializable;

public class LoginData implements KeepAttr, Serializable  {

    public String token;
}
