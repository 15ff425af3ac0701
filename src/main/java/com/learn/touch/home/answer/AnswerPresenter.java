/*
 * AnswerViewBase subclass that AnswerFragment.createPresenter3 creates with the fragment as its
 * presenter, passing it to BaseView and overriding the view, keyboard and event hooks.
 */
package com.learn.touch.home.answer;

import android.view.LayoutInflater;
import android.view.View;

import com.learn.touch.app.BaseModel;

public class AnswerPresenter extends AnswerContract.AnswerViewBase{

    public AnswerPresenter(AnswerContract.AnswerPresenterBase presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater layoutInflater) {
        return null;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {

    }
}
