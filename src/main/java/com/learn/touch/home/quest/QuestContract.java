/*
 * Declares the quest tab's two halves: QuestPresenter, a BaseView built around a
 * QuestBaseFragment, and QuestBaseFragment, a PresenterActivity over QuestPresenter and QuestModel
 * that must handle the view's more, refresh and topic-click actions.
 */
package com.learn.touch.home.quest;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.topic.Topic;

public class QuestContract {

    abstract static class QuestPresenter extends BaseView<QuestBaseFragment> {

        public QuestPresenter(QuestBaseFragment pageName) {
            super(pageName);
        }
    }

    abstract static class QuestBaseFragment
            extends PresenterActivity<QuestPresenter, QuestModel> {

        public abstract void onLatelyMore();

        public abstract void onLatelyRefresh();

        public abstract void onGuessMore();

        public abstract void onGuessRefresh();

        public abstract void onTopicClick(Topic item);
    }
}
