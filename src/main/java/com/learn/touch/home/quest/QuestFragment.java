/*
 * Hosts the quest tab, using a QuestView as its view object and a QuestController over a
 * QuestModel as its data presenter, and starts both list loads once. Clicks forwarded from
 * QuestView either ask the controller to reload one list or open another screen through a VIEW
 * intent built by buildUriWithParams: the full topic list, the answer page or a topic's detail.
 * The cast in the refresh handlers holds only because both createPresenter overloads return a
 * QuestController.
 */
package com.learn.touch.home.quest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.topic.Topic;

import java.util.HashMap;
import java.util.Map;

public class QuestFragment extends QuestContract.QuestBaseFragment {

    /**
     * Created on first request by getQuestView and cleared in onDestroy, so a later request builds
     * a fresh QuestView.
     */
    private QuestView view = null;
    /**
     * Keeps onActivityCreated from reloading both lists when it runs again on the same fragment
     * instance.
     */
    private boolean initialized = false;

    @Override
    protected BasePresenter<QuestModel> createPresenter(Uri uri) {
        return new QuestModel.QuestController(uri);
    }

    @Override
    protected BasePresenter<QuestModel> createPresenter(QuestModel model) {
        return new QuestModel.QuestController(model);
    }

    @Override
    public String getPageName() {
        return "tab_quest";
    }

    @Override
    protected QuestContract.QuestPresenter createPresenter() {
        // Returns the same QuestView each time until onDestroy clears it.
        return getQuestView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        if (!initialized) {
            // Load both lists on first creation.
            getPresenter2().load();
            initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        if (view != null) {
            view.hideSoftKeyboard();
            view = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLatelyMore() {
        Map<String, Object> params = new HashMap<>();
        // Type 3 opens the topic list for the lately section; onGuessMore passes type 1 to the
        // same screen.
        params.put("type", 3);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(buildUriWithParams("topiclist", params));
        startActivity(intent);
    }

    @Override
    public void onLatelyRefresh() {
        QuestModel.QuestController controller = (QuestModel.QuestController) getPresenter2();
        controller.loadLately();
    }

    @Override
    public void onGuessMore() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(buildUriWithParams("topiclist", params));
        startActivity(intent);
    }

    @Override
    public void onGuessRefresh() {
        QuestModel.QuestController controller = (QuestModel.QuestController) getPresenter2();
        controller.loadGuess();
    }

    @Override
    public void onTopicClick(Topic item) {
        // A topic with no replies opens the answer page (type 2, "parentTopic"). Any other topic opens
        // topicDetail keyed by "id". A null item does nothing.
        if (item != null && item.replyNum == 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", 2);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(buildUriWithParams("answer", params));
            intent.putExtra("parentTopic", item);
            startActivity(intent);
        } else if (item != null) {
            Map<String, Object> params = new HashMap<>();
            // Topics that have replies are opened by id rather than passed whole as an extra.
            params.put("id", item.topicId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(buildUriWithParams("topicDetail", params));
            startActivity(intent);
        }
    }

    /**
     * Creates the view lazily.
     */
    protected QuestContract.QuestPresenter getQuestView() {
        if (view == null) {
            view = new QuestView(this);
        }
        return view;
    }
}
