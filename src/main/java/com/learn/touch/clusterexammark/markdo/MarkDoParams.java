/*
 * Holds the marking parameters parsed from the launching URI (exam, group, member and question
 * number) plus the question data last returned by the server. The nested MarkDoModel issues three
 * GET requests (load question, submit score, unlock question) and keeps the latest of each. Its
 * callbacks route responses by request identity and report them as timed events dispatched through
 * this object, along with state codes. An empty memberId means batch marking, where a submit
 * response can carry the next answer. A set memberId marks a single member's answer.
 */
package com.learn.touch.clusterexammark.markdo;

import android.net.Uri;
import android.text.TextUtils;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;

import java.util.HashMap;

public class MarkDoParams extends BaseModel {

	/**
	 * data is null when the submit request failed.
	 */
	static class ScoreSubmittedEvent extends TimedEvent {

		public MarkQuestionBean.MarkQuestionData data;

		protected ScoreSubmittedEvent(MarkQuestionBean.MarkQuestionData data) {
			super(System.currentTimeMillis());
			this.data = data;
		}
	}

	/**
	 * data is null when the load failed or the response had no question.
	 */
	static class QuestionLoadedEvent extends TimedEvent {

		public MarkQuestionBean.MarkQuestionData data;

		protected QuestionLoadedEvent(MarkQuestionBean.MarkQuestionData data) {
			super(System.currentTimeMillis());
			this.data = data;
		}
	}

	/**
	 * Each request field is the most recent request of its kind. Issuing a new one cancels the
	 * previous one of that kind, and callbacks compare against these fields to decide which
	 * handler runs.
	 */
	static class MarkDoModel extends BasePresenter<MarkDoParams> implements RequestExecutor {

		private Request loadRequest;
		private Request submitRequest;
		private Request unlockRequest;

		protected MarkDoModel(Uri uri) {
			super(new MarkDoParams(uri));
		}

		protected MarkDoModel(MarkDoParams model) {
			super(model);
		}

		@Override
		public void onSuccess(Request req, Response rst) {
			if (req == loadRequest) {
				MarkQuestionBean markBean = (MarkQuestionBean) rst.getData();
				if (markBean != null && markBean.data != null && markBean.data.question != null) {
					getModel().setState(2);
					// The event is dispatched before questionData is assigned, so listeners must
					// read the question from the event rather than from the model.
					getModel().dispatchEvent(new QuestionLoadedEvent(markBean.data));
					getModel().questionData = markBean.data;

				} else {
					getModel().setState(13);
					getModel().dispatchEvent(new QuestionLoadedEvent(null));
				}

			} else if (req == submitRequest) {
				MarkQuestionBean bean = (MarkQuestionBean) rst.getData();
				// If the response has no data, no event is dispatched and questionData keeps the
				// previous answer.
				if (bean != null && bean.data != null) {
					getModel().dispatchEvent(new ScoreSubmittedEvent(bean.data));
					// In batch mode this replaces the marked answer with the next one, and later
					// submit and unlock calls use its examId, memberId and questionNo.
					getModel().questionData = bean.data;
				}

			}
		}

		@Override
		public void onFailure(Request req, Response rst) {
			if (req == loadRequest) {
				getModel().setState(13);
				getModel().dispatchEvent(new QuestionLoadedEvent(null));

				AndroidUtils.showToast(rst.getErrmsg());

			} else if (req == submitRequest) {
				// A null-data event lets the view dismiss its loading dialog.
				getModel().dispatchEvent(new ScoreSubmittedEvent(null));

				AndroidUtils.showToast(rst.getErrmsg());

			} else if (req == unlockRequest) {
				// A failed unlock is only logged.
				AndroidUtils.debugPrint("---> unlock fail");
			}
		}

		@Override
		public void load() {
			if (loadRequest != null) {
				LTApp.initInstance().getHttpService().cancel(loadRequest, this, true);
			}

			String baseUrl = ApiConfig.getInstance().getBaseUrl();
			HashMap<String, Object> params = new HashMap<>();

			params.put("examId", getModel().examId);
			params.put("questionNo", getModel().questionNo);
			// memberId is sent only in single-member mode, where it is non-empty.
			if (!TextUtils.isEmpty(getModel().memberId)) {
				params.put("memberId", getModel().memberId);
			}
			loadRequest = HttpRequest.newGet(baseUrl + "/group/mark/question", params, MarkQuestionBean.class);
			LTApp.initInstance().getHttpService().execute(loadRequest, this);
		}

		@Override
		public void release() {
			if (loadRequest != null) {
				LTApp.initInstance().getHttpService().cancel(loadRequest, this, true);
			}

			if (submitRequest != null) {
				LTApp.initInstance().getHttpService().cancel(submitRequest, this, true);
			}
		}

		/**
		 * Requires a loaded question, because it dereferences questionData.question directly. The
		 * ids come from the loaded answer, not the URI, since in batch mode it may belong to
		 * another member.
		 */
		public void submitScore(int score) {
			if (submitRequest != null) {
				LTApp.initInstance().getHttpService().cancel(submitRequest, this, true);
			}

			String baseUrl = ApiConfig.getInstance().getBaseUrl();
			HashMap<String, Object> params = new HashMap<>();

			params.put("examId", getModel().questionData.question.examId);
			params.put("memberId", getModel().questionData.question.memberId);
			params.put("questionNo", getModel().questionData.question.questionNo);
			params.put("score", score);

			// isAutoNext is 1 only in batch mode (empty memberId) while the last response's
			// isNoMore is not 1. For example, batch with isNoMore 0 sends 1; a single member, or
			// isNoMore 1, sends 0.
			if (TextUtils.isEmpty(getModel().memberId) && getModel().questionData.isNoMore != 1) {
				params.put("isAutoNext", 1);
			} else {
				params.put("isAutoNext", 0);
			}

			submitRequest = HttpRequest.newGet(baseUrl + "/group/mark/questiondo", params, MarkQuestionBean.class);
			LTApp.initInstance().getHttpService().execute(submitRequest, this);
		}

		public void unlockQuestion() {
			// Does nothing if no question has been loaded.
			if (getModel().questionData != null && getModel().questionData.question != null) {
				if (unlockRequest != null) {
					LTApp.initInstance().getHttpService().cancel(unlockRequest, this, true);
				}

				String baseUrl = ApiConfig.getInstance().getBaseUrl();
				HashMap<String, Object> params = new HashMap<>();

				params.put("examId", getModel().questionData.question.examId);
				params.put("memberId", getModel().questionData.question.memberId);
				params.put("questionNo", getModel().questionData.question.questionNo);

				unlockRequest = HttpRequest.newGet(baseUrl + "/group/mark/unlock", params, BaseNetBean.class);
				LTApp.initInstance().getHttpService().execute(unlockRequest, this);
			}
		}

	}

	public String examId;
	public String groupId;
	/**
	 * Empty or absent means batch marking, both for the load parameters and for the isAutoNext
	 * choice.
	 */
	public String memberId;
	public int questionNo;
	/**
	 * Null until the first successful load. It is replaced by each successful load and by each
	 * submit response that has data.
	 */
	public MarkQuestionBean.MarkQuestionData questionData;

	/**
	 * uri must be non-null. Missing query parameters leave the string fields null.
	 */
	public MarkDoParams(Uri uri) {
		this.groupId = uri.getQueryParameter("groupId");
		this.examId = uri.getQueryParameter("examId");
		this.memberId = uri.getQueryParameter("memberId");
		String parameter = uri.getQueryParameter("questionNo");
		// 0 is passed as the fallback for a missing or unreadable questionNo.
		this.questionNo = CommonUtils.parseInt(parameter, 0);

		setState(12);
	}
}
