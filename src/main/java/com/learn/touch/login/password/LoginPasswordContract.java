/*
 * Pairs an abstract screen presenter offering password login and registration with an abstract
 * view delegate bound to it, so the fragment and view reach each other through these types.
 */
package com.learn.touch.login.password;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class LoginPasswordContract {

    static abstract class PasswordPresenter extends PresenterActivity<PasswordViewDelegate, LoginPasswordArgs> {

        public abstract void login(String password);

        public abstract void openRegister();
    }

    static abstract class PasswordViewDelegate extends BaseView<PasswordPresenter> {

        public PasswordViewDelegate(PasswordPresenter presenter) {
            super(presenter);
        }
    }
}
