/*
 * Acts as the presenter for the exam subject list. It creates a MarkSubjectLoader from the launch
 * Uri or from an existing model, builds the list view, and loads page 1 once the activity exists.
 * Each loaded event passes through dispatchEvent, where a finished exam first enables submitting
 * through the listener, and then goes on to the base class. Opening a subject starts the marking
 * screen for a result, and an OK result reloads the list from page 1.
 */
package com.learn.touch.clusterexammark.subject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.clusterexammark.ClusterExamMarkFragment;

import java.util.HashMap;
import java.util.Map;

public class MarkSubjectFragment extends MarkSubjectContract.MarkSubjectPresenter {

	/**
	 * Request code that lets onActivityResult recognise results coming back from the marking
	 * screen.
	 */
	private static final int REQUEST_EXAM_DO = 2141;

	private ClusterExamMarkFragment.SubmitListener listener;

	@Override
	protected BasePresenter<MarkSubjectModel> createPresenter(Uri data) {
		return new MarkSubjectModel.MarkSubjectLoader(data);
	}

	@Override
	protected BasePresenter<MarkSubjectModel> createPresenter(MarkSubjectModel model) {
		return new MarkSubjectModel.MarkSubjectLoader(model);
	}

	/**
	 * Returns this so the call can be chained after construction. If no listener is set,
	 * dispatchEvent simply skips the enableSubmit step.
	 */
	public MarkSubjectFragment setListener(ClusterExamMarkFragment.SubmitListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public String getPageName() {
		return "cluster_exam_mark_subject";
	}

	@Override
	public void dispatchEvent(BaseModel.TimedEvent event) {
		if (event instanceof MarkSubjectModel.MarkSubjectLoaded) {
			MarkSubjectBean.MarkSubjectData data = ((MarkSubjectModel.MarkSubjectLoaded) event).data;
			// Only isFinished == 1 enables submitting. Failure events carry null data and are
			// skipped here, but they still reach super below.
			if (data != null && data.isFinished == 1 && listener != null) {
				listener.enableSubmit();
			}
		}
		super.dispatchEvent(event);
	}

	@Override
	public void openSubject(MarkSubjectBean.MarkSubject subject) {
		// A null subject, or one with isNoMore == 1, is ignored. Every other subject opens the
		// marking screen with group id, exam id and question number as Uri parameters.
		if (subject != null && subject.isNoMore != 1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("groupId", getModel().groupId);
			map.put("examId", getModel().examId);
			map.put("questionNo", subject.questionNo);
			startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExamMarkDo", map)),
					REQUEST_EXAM_DO);
		}
	}

	@Override
	public void loadPage(int page) {
		((MarkSubjectModel.MarkSubjectLoader) getPresenter2()).loadPage(page);
	}

	@Override
	protected MarkSubjectContract.MarkSubjectViewBase createPresenter() {
		return createListView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The toolbar is hidden and loading starts only after super has finished its setup.
		getToolbar().setVisibility(View.GONE);
		getPresenter2().load();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or any other request code leaves the list as it is. An OK result from
		// the marking screen reloads from page 1, which replaces the adapter contents.
		if (requestCode == REQUEST_EXAM_DO && resultCode == Activity.RESULT_OK) {
			getPresenter2().load();
		}
	}

	protected MarkSubjectContract.MarkSubjectViewBase createListView() {
		return new MarkSubjectListView(this);
	}
}
