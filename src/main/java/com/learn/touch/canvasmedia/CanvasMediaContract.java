/*
 * Declares the abstract pair behind the media picker: a presenter page that is told when a media
 * item is chosen, and a view that fills the selected and parent media grids and can append one
 * more item later.
 */
package com.learn.touch.canvasmedia;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.question.QuestionMedia;
import com.learn.touch.topic.TopicMedia;

import java.util.List;

public class CanvasMediaContract {

	abstract static class CanvasMediaPresenter extends PresenterActivity<CanvasMediaView, CanvasMediaState> {

        public abstract void onMediaSelected(TopicMedia media);
	}

	abstract static class CanvasMediaView extends BaseView<CanvasMediaPresenter>{

		public CanvasMediaView(CanvasMediaPresenter presenter) {
			super(presenter);
		}

		public abstract void showMedias(QuestionMedia selectMedias, List<TopicMedia> parentMedias);

		public abstract void showMedia(TopicMedia media);
	}

}
