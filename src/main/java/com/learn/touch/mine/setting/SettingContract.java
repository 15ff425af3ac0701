/*
 * Declares the abstract presenter and view bases of the settings screen. The presenter works with
 * ProfileTask, and the view keeps a reference to its fragment. All behaviour lives in concrete
 * subclasses.
 */
package com.learn.touch.mine.setting;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

/**
 * Pairs the settings screen with the view that draws it. The view forwards row and dialog choices
 * to the fragment; the fragment tells the view when the password or e-mail state came back.
 */
public class SettingContract {

    /**
     * The type arguments bind this presenter to BaseSettingView and ProfileTask.
     */
    abstract static class BaseFragment extends PresenterActivity<BaseSettingView, ProfileTask> {

        public abstract void openCamera();

        public abstract void openGallery();

        public abstract void onUsernameChanged(String username);

        public abstract void onEmailChanged(String email);

        public abstract void bindWeChat();

        public abstract void bindQq();

        public abstract void onEmailVerifyRequested();

        public abstract void onSelectionChanged(int pendingType);

        public abstract void openPasswordSetDialog();

        public abstract void setPasswordByOption1();

        public abstract void setPasswordByOption2();
    }

    abstract static class BaseSettingView extends BaseView<BaseFragment> {

        /**
         * Handing the fragment to BaseView is what lets the view pass row and dialog choices on to
         * it.
         */
        public BaseSettingView(BaseFragment fragment) {
            super(fragment);
        }

        public abstract void refreshPasswordStatus();

        public abstract void onEmailVerifyReturned();
    }
}
