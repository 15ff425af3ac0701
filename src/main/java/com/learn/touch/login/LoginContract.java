/*
 * Pairs the login screen's view and presenter types: the view is built around a LoginPresenter,
 * which exposes the three login actions the view's buttons invoke.
 */
package com.learn.touch.login;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class LoginContract {
    static abstract class LoginView extends BaseView<LoginContract.LoginPresenter> {

        public LoginView(LoginPresenter presenter) {
            super(presenter);
        }

        
    }

    static abstract class LoginPresenter extends PresenterActivity<LoginView,LoginState> {

        public abstract void sendSmsCode(String phone);
        public abstract void requestWxLogin();
        public abstract void requestQqLogin();
    }
}
