/*
 * Second page of the home pager, built on AnswerPresenterBase. createPresenter() returns an
 * AnswerPresenter bound to this fragment, and the two createPresenter overloads wrap a Uri or an
 * existing model in AnswerModelHolder. After the activity is created it hides its toolbar and
 * calls load on getPresenter2().
 */
package com.learn.touch.home.answer;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;

public class AnswerFragment extends AnswerContract.AnswerPresenterBase{

    @Override
    public String getPageName() {
        return "tab_answer";
    }

    @Override
    protected AnswerContract.AnswerViewBase createPresenter() {
        return createPresenter3();
    }

    @Override
    protected BasePresenter<AnswerModel> createPresenter(Uri uri) {
        return new AnswerModel.AnswerModelHolder(uri);
    }

    @Override
    protected BasePresenter<AnswerModel> createPresenter(AnswerModel model) {
        return new AnswerModel.AnswerModelHolder(model);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar is hidden because HomeFragment shows its own tabs above this page.
        getToolbar().setVisibility(View.GONE);
        getPresenter2().load();

    }

    protected AnswerContract.AnswerViewBase createPresenter3() {
        // This fragment is passed in as the AnswerPresenterBase the view needs.
        return new AnswerPresenter(this);

    }
}
