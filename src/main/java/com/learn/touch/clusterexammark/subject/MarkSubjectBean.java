/*
 * Holds the parsed subject-list response: one page of subjects for an exam, the paging info, and
 * an isFinished flag that the fragment reads to decide whether to enable submitting.
 */
package com.learn.touch.clusterexammark.subject;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicPage;

import java.io.Serializable;

public class MarkSubjectBean extends BaseNetBean {

	public MarkSubjectData data;

	public static class MarkSubjectData implements KeepAttr, Serializable {

		public String examId;
		public int isFinished;
		public TopicPage page;
		public MarkSubject[] list;
	}

	public static class MarkSubject implements KeepAttr, Serializable {

		public String title;
		public String examId;
		public String subtitle;
		public int questionNo;
		public int isNoMore;
	}
}
