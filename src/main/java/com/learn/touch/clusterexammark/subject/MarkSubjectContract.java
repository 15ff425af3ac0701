/*
 * Pairs the subject list view with its presenter. The view is built around a presenter, and the
 * presenter offers page loading and subject opening, which the view's refresh and click handlers
 * call.
 */
package com.learn.touch.clusterexammark.subject;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;

public class MarkSubjectContract {

	static abstract class MarkSubjectViewBase extends BaseView<MarkSubjectPresenter> {

		public MarkSubjectViewBase(MarkSubjectPresenter presenter) {
			super(presenter);
		}
	}

	static abstract class MarkSubjectPresenter extends
			PresenterActivity<MarkSubjectViewBase, MarkSubjectModel> {

		public abstract void loadPage(int page);

		public abstract void openSubject(MarkSubjectBean.MarkSubject subject);
	}
}
