/*
 * Sets the contract between the captcha view and its page: the view shows the phone and whether
 * the user is new, and the page exposes the actions the view triggers: sending the SMS, logging in
 * with a code and opening the protocol.
 */
package com.learn.touch.login.captcha;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class CaptchaContract {
    abstract static class CaptchaViewBase extends BaseView<CaptchaFragmentBase> {
        public CaptchaViewBase(CaptchaFragmentBase fragment) {
            super(fragment);
        }

        public abstract void showPhone(String phone, int isNew);
    }

    abstract static class CaptchaFragmentBase extends PresenterActivity<CaptchaViewBase, CaptchaArguments> {
        public abstract void sendSms();
        public abstract void login(String code);
        public abstract void showProtocol();
    }
}
