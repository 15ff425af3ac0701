/*
 * Pairs two abstract types for the marking screen: a presenter bound to a MarkDoView, which closes
 * the score picker and reports the chosen score, and a view that can reveal its next action.
 */
package com.learn.touch.clusterexammark.markdo;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class MarkDoContract {

	abstract static class MarkDoPresenter extends BaseView<MarkDoView> {

		public MarkDoPresenter(MarkDoView view) {
			super(view);
		}


		/**
		 * MarkDoFragment treats true as meaning that a picker was open and the back press was
		 * consumed.
		 */
		public abstract boolean closeScorePicker();

		public abstract int getScore();

	}

	abstract static class MarkDoView extends PresenterActivity<MarkDoPresenter, MarkDoParams> {
		public abstract void showNextAction();
	}

}
