/*
 * Declares the view and presenter roles of the certificate verification screen. The view supplies
 * the entered name, certificate number and three photo paths and receives a photo path. The
 * presenter, a PresenterActivity over ValidateModel, is told when the upload and the verification
 * succeed.
 */
package com.learn.touch.mine.validate;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class ValidateContract {

    abstract static class ValidateView extends BaseView<ValidatePresenter> {

        public ValidateView(ValidatePresenter presenter) {
            super(presenter);
        }

        public abstract void setPhotoPath(String filePath);

        public abstract String getRealName();

        public abstract String getCertNo();

        public abstract String getFrontPath();

        public abstract String getBackPath();

        public abstract String getInhandPath();
    }

    abstract static class ValidatePresenter extends PresenterActivity
            <ValidateView, ValidateModel> {

        public abstract void onValidateSuccess();

        public abstract void onUploadSuccess();
    }
}
