/*
 * Pairs the upload page view with its host screen, which works over DocsUploadState and exposes
 * submitUpload for the page to call.
 */
package com.learn.touch.question.docsupload;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class DocsUploadContract {

    abstract static class DocsUploadPageBase extends BaseView<DocsUploadFragmentBase> {

        public DocsUploadPageBase(DocsUploadFragmentBase view) {
            super(view);
        }

    }

    abstract static class DocsUploadFragmentBase extends PresenterActivity<DocsUploadPageBase, DocsUploadState> {

        public abstract void submitUpload();

    }

}
