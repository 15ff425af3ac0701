/*
 * Pairs the answer page's two abstract bases: AnswerPresenterBase is a PresenterActivity over
 * AnswerViewBase and AnswerModel, and AnswerViewBase is a BaseView holding an AnswerPresenterBase.
 */
package com.learn.touch.home.answer;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class AnswerContract {

    abstract static class AnswerPresenterBase extends PresenterActivity<AnswerContract.AnswerViewBase, AnswerModel>{

    }

    abstract static class AnswerViewBase extends BaseView<AnswerPresenterBase>{

        public AnswerViewBase(AnswerPresenterBase presenter) {
            super(presenter);
        }
    }

}
