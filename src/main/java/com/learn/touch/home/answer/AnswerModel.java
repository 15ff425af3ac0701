/*
 * Model for the answer page. AnswerModelHolder adapts it to BasePresenter, built either around an
 * existing model or around a new one made from a Uri.
 */
package com.learn.touch.home.answer;

import android.net.Uri;

import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;

public class AnswerModel extends BaseModel{

    public AnswerModel(Uri uri) {

    }

    /**
     * Wraps an AnswerModel as a BasePresenter. load and release do nothing here.
     */
    static class AnswerModelHolder extends BasePresenter<AnswerModel> {

        protected AnswerModelHolder(AnswerModel model) {
            super(model);
        }

        /**
         * Builds a fresh AnswerModel from the Uri, used by AnswerFragment.createPresenter(Uri).
         */
        protected AnswerModelHolder(Uri uri) {
            super(new AnswerModel(uri));
        }

        @Override
        public void load() {

        }

        @Override
        public void release() {

        }
    }
}
