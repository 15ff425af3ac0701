/*
 * Pairs the auth screen types: AuthView is the activity-side class holding AuthPresenter and
 * PartnerAuthParams, and AuthPresenter is the view class bound to an AuthView.
 */
package com.learn.touch.login.partner.auth;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class PartnerAuthContract {

    abstract static class AuthView extends PresenterActivity<AuthPresenter, PartnerAuthParams> {
        public abstract void submitEmail(String email);
    }

    abstract static class AuthPresenter extends BaseView<AuthView> {
        public abstract void showEmailHint(String hint, String emailSuffix);

        public AuthPresenter(AuthView view) {
            super(view);
        }
    }
}
