/*
 * Response body for the load and submit requests: data wraps the answer to mark together with
 * flags. Callers read isNoMore == 1 as meaning no further answer follows. The nested types
 * implement KeepAttr and Serializable.
 */
package com.learn.touch.clusterexammark.markdo;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.Topic;

import java.io.Serializable;

public class MarkQuestionBean extends BaseNetBean {

	public static class MarkQuestionData implements KeepAttr, Serializable {
		/**
		 * A null question is treated as meaning no answer was returned.
		 */
		public MarkQuestion question;
		public int isFinished;
		/**
		 * Compared only against 1: when it is 1, batch marking finishes and isAutoNext is sent as
		 * 0.
		 */
		public int isNoMore;
	}

	public static class MarkQuestion implements KeepAttr, Serializable {
		public String examId;
		public int questionNo;
		public String memberId;
		public String nickName;
		public int score;
		public int markedScore;
		public int isMarked;
		public Topic[] list;
	}

	public MarkQuestionData data;
}
