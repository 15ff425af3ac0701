/*
 * Screen for marking one answer. It asks the model to load the question, titles itself with the
 * question number and nickname, and offers a toolbar with a comment action and a submit action.
 * Submitting sends the score read from the score presenter. The ScoreSubmittedEvent then either
 * finishes the activity (single-member mode, memberId set) or moves on to the next answer in batch
 * mode. Leaving the screen with back first asks the model to unlock the current question.
 * getPresenter() is the score dialog and getPresenter2() is the MarkDoModel that does the network
 * work.
 */
package com.learn.touch.clusterexammark.markdo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class MarkDoFragment extends MarkDoContract.MarkDoView implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

	/**
	 * Becomes true once batch marking has moved on to another answer. Back then finishes with
	 * RESULT_OK instead of the default handling.
	 */
	private boolean hasNextQuestion = false;

	/**
	 * The model can be built from the launching URI or from an existing MarkDoParams.
	 */
	@Override
	protected BasePresenter<MarkDoParams> createPresenter(Uri uri) {
		return new MarkDoParams.MarkDoModel(uri);
	}

	@Override
	protected BasePresenter<MarkDoParams> createPresenter(MarkDoParams model) {
		return new MarkDoParams.MarkDoModel(model);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getToolbar().inflateMenu(R.menu.menu_mark_do);
		getToolbar().setOnMenuItemClickListener(this);
		// The second menu item stays hidden until showNextAction reveals it, and is hidden again
		// whenever a new question arrives.
		getToolbar().getMenu().getItem(1).setVisible(false);

		// Starts the question load. Results come back through dispatchEvent as
		// QuestionLoadedEvent.
		getPresenter2().load();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.action_mark_comment) {
			if (getModel().questionData == null || getModel().questionData.question == null) {
				return true;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("type", 5);
			params.put("groupId", getModel().groupId);
			params.put("examId", getModel().examId);
			params.put("questionNo", getModel().questionNo);
			// Requires a loaded question; the action does nothing until one is present.
			params.put("memberId", getModel().questionData.question.memberId);

			// Request code 6271 is matched in onActivityResult, where a RESULT_OK answer reloads
			// the question.
			startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("answer", params)), 6271);

		} else if (item.getItemId() == R.id.action_mark_do) {
			((MarkDoParams.MarkDoModel) getPresenter2()).submitScore(getPresenter().getScore());

			// This fragment is the loading dialog's cancel listener, so cancelling it calls
			// onCancel, which releases the pending requests.
			LoadingHelper.show(getActivity(), this);
		}
		return true;
	}

	/**
	 * The score dialog serves as this screen's presenter. createPresenter delegates here.
	 */
	protected MarkDoContract.MarkDoPresenter newPresenter() {
		return new MarkScoreDialog(this);
	}

	@Override
	public boolean onBackPressed2() {
		// An open score picker is closed, and this returns true without unlocking the question.
		if (getPresenter().closeScorePicker()) {
			return true;
		}

		((MarkDoParams.MarkDoModel) getPresenter2()).unlockQuestion();

		// This only applies in batch mode after at least one submit has moved on to the next
		// answer.
		if (hasNextQuestion && AndroidUtils.isActivityAlive(getActivity())) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			return true;
		}

		// false means back was not handled here.
		return false;
	}

	@Override
	protected MarkDoContract.MarkDoPresenter createPresenter() {
		return newPresenter();
	}

	@Override
	public String getPageName() {
		return "cluster_exam_mark_do";
	}

	@Override
	public void dispatchEvent(BaseModel.TimedEvent event) {
		// The title comes from the event's data, because the model assigns questionData only after
		// this event is dispatched.
		if (event instanceof MarkDoParams.QuestionLoadedEvent) {
			MarkQuestionBean.MarkQuestionData data = ((MarkDoParams.QuestionLoadedEvent) event).data;
			if (data != null && data.question != null) {
				getTitleView().setText(getString(R.string.cluster_exam_mark_do_title, data.question.questionNo, data.question.nickName));
			}

			super.dispatchEvent(event);

		} else if (event instanceof MarkDoParams.ScoreSubmittedEvent) {
			LoadingHelper.dismiss(); // 提交完成则清除loading状态

			// Data is null when the submit failed. Only the loading dialog is dismissed then, and
			// the screen stays open.
			MarkQuestionBean.MarkQuestionData data = ((MarkDoParams.ScoreSubmittedEvent) event).data;
			if (data != null) {
				if (!TextUtils.isEmpty(getModel().memberId)) { // 单体标阅
					AndroidUtils.showToastById(R.string.cluster_exam_mark_do_success);

					Intent intent = new Intent();
					// The caller receives the score read from the picker presenter.
					intent.putExtra("score", getPresenter().getScore());
					if (AndroidUtils.isActivityAlive(getActivity())) {
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}

				} else { // 批量标阅
					if (data.question != null && data.isNoMore != 1) { // 后面还有要批阅的题目
						hasNextQuestion = true;
						// The next answer may be another member's: the title follows it.
						getTitleView().setText(getString(R.string.cluster_exam_mark_do_title, data.question.questionNo, data.question.nickName));

						AndroidUtils.showToastById(R.string.cluster_exam_mark_do_success_next);
						// The new answer needs showNextAction again before the second menu item
						// reappears.
						getToolbar().getMenu().getItem(1).setVisible(false);

						super.dispatchEvent(event);

					} else {
						AndroidUtils.showToastById(R.string.cluster_exam_mark_do_success);

						if (AndroidUtils.isActivityAlive(getActivity())) {
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
					}
				}
			}

		} else {
			super.dispatchEvent(event);
		}
	}

	@Override
	public void showNextAction() {
		// Reveals the second toolbar item that onActivityCreated and batch advance hide.
		getToolbar().getMenu().getItem(1).setVisible(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads only after the comment screen started with request code 6271 returns RESULT_OK.
		if (requestCode == 6271 && resultCode == Activity.RESULT_OK) {
			getPresenter2().load();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Releases the load and submit requests. A pending unlock request is left running.
		getPresenter2().release();
	}
}
