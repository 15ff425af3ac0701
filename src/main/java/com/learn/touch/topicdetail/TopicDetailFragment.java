/*
 * Shows a topic's detail screen and drives the actions on its toolbar: paging, reply, collect and
 * starting a live interaction call. TopicListPresenter renders the list, while
 * TopicDetailState.DetailRequester sends the requests and posts TimedEvents back to dispatchEvent.
 * dispatchEvent then updates the toolbar, shows toasts and dismisses the loading dialog. A live
 * answer runs as a chain: the interact action calls loadLookBack, and a QuickInteractResult starts
 * the call through RongCloudManager. The call-state callbacks then open the canvas or cancel the
 * interaction. The fragment is registered as a call-state listener from onCreate until onDestroy.
 */
package com.learn.touch.topicdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.rongcloud.RongCloudManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.Topic;

import io.rong.calllib.RongCallCommon;

import java.util.HashMap;
import java.util.Map;

public class TopicDetailFragment extends TopicDetailContract.DetailView
        implements DialogInterface.OnCancelListener,
        Toolbar.OnMenuItemClickListener, RongCloudManager.CallStateListener {

    /**
     * Supplies the presenter that renders the list; createPresenter() delegates here.
     */
    protected TopicDetailContract.DetailPresenter createDetailPresenter() {
        return new TopicListPresenter(this);
    }

    /**
     * Both Uri and state overloads build the DetailRequester, and the casts of getPresenter2()
     * throughout this class rely on that.
     */
    @Override
    protected BasePresenter<TopicDetailState> createPresenter(Uri forUri) {
        return new TopicDetailState.DetailRequester(forUri);
    }

    @Override
    protected BasePresenter<TopicDetailState> createPresenter(TopicDetailState fromPageName) {
        return new TopicDetailState.DetailRequester(fromPageName);
    }

    @Override
    protected TopicDetailContract.DetailPresenter createPresenter() {
        return createDetailPresenter();
    }

    @Override
    public String getPageName() {
        return "topic_detail";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // The detail event updates the toolbar and is then also passed to super.dispatchEvent. The
        // result events below are handled only here and are not forwarded.
        if (event instanceof TopicDetailState.DetailLoaded) {
            TopicDetailBean.TopicDetailData data = ((TopicDetailState.DetailLoaded) event).detailData;
            // A null detail from a failed load, or a page without a topic, leaves the toolbar as
            // it is.
            if (data != null && data.topic != null) {
                if (!TextUtils.isEmpty(data.title)) {
                    getTitleView().setText(data.title);
                }
                // item 0 (live answer): on someone else's question that takes interaction
                getToolbar().getMenu().getItem(0).setVisible(data.topic.interact > 0 && data.topic.isSelf == 0);
                // Reply and more stay hidden from onActivityCreated until a topic arrives.
                getToolbar().getMenu().getItem(1).setVisible(true);
                getToolbar().getMenu().getItem(2).setVisible(true);
            }
            super.dispatchEvent(event);
        } else if (event instanceof TopicDetailState.QuickInteractResult) {
            // A null quickInfo comes only from onFailure of the look-back or quick request, so
            // only the loading dialog needs closing.
            if (((TopicDetailState.QuickInteractResult) event).quickInfo != null) {
                // The call uses the quick interaction and the cached look-back list, both stored
                // on the model by DetailRequester.onSuccess. If the call cannot start, the
                // interaction is cancelled on the server and the loading dialog is closed.
                if (RongCloudManager.getInstance().startInteractCall(getModel().quickInteract, getModel().topicList)) {
                    AndroidUtils.showToastById(R.string.answer_live_connecting);
                } else {
                    ((TopicDetailState.DetailRequester) getPresenter2()).cancelInteract();
                    AndroidUtils.showToastById(R.string.com_error_text);
                    LoadingHelper.dismiss();
                }
            } else {
                LoadingHelper.dismiss();
            }
        } else if (event instanceof TopicDetailState.CollectResult) {
            LoadingHelper.dismiss();
            // Code 0 means the toggle succeeded, so the local flag is flipped to match. For
            // example, isCollection 1 shows the cancel toast and becomes 0, and 0 shows the
            // success toast and becomes 1. Any other code keeps the flag, so the next toggle picks
            // the same endpoint again.
            if (((TopicDetailState.CollectResult) event).code == 0L) {
                if (getModel().topic.isCollection > 0) {
                    AndroidUtils.showToastById(R.string.topic_detail_collect_cancel);
                    getModel().topic.isCollection = 0;
                } else {
                    AndroidUtils.showToastById(R.string.topic_detail_collect_success);
                    getModel().topic.isCollection = 1;
                }
            }
        } else if (event instanceof TopicDetailState.RewardResult) {
            LoadingHelper.dismiss();
            if (((TopicDetailState.RewardResult) event).code == 0L) {
                AndroidUtils.showToastById(R.string.topic_detail_reward_success);
            }
        } else if (event instanceof TopicDetailState.EnjoyResult) {
            LoadingHelper.dismiss();
            if (((TopicDetailState.EnjoyResult) event).code == 0L) {
                AndroidUtils.showToastById(R.string.topic_detail_enjoy_success);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    /**
     * Forwards the page number requested by TopicListPresenter's refresh to the requester.
     */
    @Override
    public void loadPage(int page) {
        ((TopicDetailState.DetailRequester)getPresenter2()).loadPage(page);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three items start hidden and are shown by dispatchEvent once a topic loads. The
        // indexes 0 to 2 depend on the item order in menu_topic_detail.
        getToolbar().inflateMenu(R.menu.menu_topic_detail);
        getToolbar().getMenu().getItem(0).setVisible(false);
        getToolbar().getMenu().getItem(1).setVisible(false);
        getToolbar().getMenu().getItem(2).setVisible(false);
        getToolbar().setOnMenuItemClickListener(this);
        getTitleView().setText(R.string.topic_detail_title);
        // load() requests page 1.
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6141 is the request code the reply action starts with. A successful return reloads the
        // detail from page 1.
        if (requestCode == 6141 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        }
    }

    /**
     * Runs when the loading dialog, shown with this fragment as its listener, is cancelled. The
     * pending interaction is cancelled first, and then release() stops the other requests.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((TopicDetailState.DetailRequester)getPresenter2()).cancelInteract();
        getPresenter2().release();
    }

    @Override
    public void onCallOutgoing2() {

    }

    @Override
    public void onCallConnected2() {
        // The loading dialog from the interact action closes once the call connects. The canvas
        // opens only when the call manager holds a pending command. horizontal is true when the
        // canvas is wider than tall: 1920 by 1080 gives true, and 1080 by 1920 gives false.
        LoadingHelper.dismiss();
        IMInteractionCommand command = RongCloudManager.getInstance().getPendingCommand();
        if (command != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("callCanvas", map));
            intent.putExtra("horizontal", command.canvasWidth > command.canvasHeight);
            startActivity(intent);
        }
    }

    @Override
    public void onCallDisconnected2(RongCallCommon.CallDisconnectedReason reason) {
        // Only no-response and reject are handled. Each hangs up, cancels the interaction on the
        // server, shows its own toast and closes the loading dialog. Any other reason does nothing
        // here.
        if (reason == RongCallCommon.CallDisconnectedReason.REMOTE_NO_RESPONSE) {
            RongCloudManager.getInstance().hangUpCall2();
            ((TopicDetailState.DetailRequester)getPresenter2()).cancelInteract();
            AndroidUtils.showToastById(R.string.answer_live_no_response);
            LoadingHelper.dismiss();
        } else if (reason == RongCallCommon.CallDisconnectedReason.REMOTE_REJECT) {
            RongCloudManager.getInstance().hangUpCall2();
            ((TopicDetailState.DetailRequester)getPresenter2()).cancelInteract();
            AndroidUtils.showToastById(R.string.answer_live_reject);
            LoadingHelper.dismiss();
        }
    }

    @Override
    public void onRemoteUserJoined2() {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The interact action only starts the chain. The loading dialog stays up until a
        // QuickInteractResult or a call callback dismisses it, and cancelling the dialog runs
        // onCancel.
        if (item.getItemId() == R.id.action_topic_interact) {
            ((TopicDetailState.DetailRequester)getPresenter2()).loadLookBack();
            LoadingHelper.show(getActivity(), this);
            AndroidUtils.showToastById(R.string.answer_live_connecting);
        } else if (item.getItemId() == R.id.action_topic_reply) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", 2);
            // The reply screen opens with this topic as parentTopic and with request code 6141,
            // which onActivityResult checks.
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("answer", map));
            intent.putExtra("parentTopic", getModel().topic);
            startActivityForResult(intent, 6141);
        } else if (item.getItemId() == R.id.action_topic_more) {
            showMoreMenu(getModel().topic);
        }
        // Every click is reported as handled, including items with other ids.
        return true;
    }

    private void showMoreMenu(Topic topic) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomPhotoDialog);
        LinearLayout root = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.topic_detail_menu_more, null);
        // A minimum width larger than the screen makes the sheet stretch across the dialog window.
        root.setMinimumWidth(10000);
        TextView collect = (TextView) root.findViewById(R.id.select_menu_collect);
        // The label follows the current flag. A null topic, before the detail loads, shows the
        // collect label.
        if (topic != null && topic.isCollection > 0) {
            collect.setText(R.string.topic_detail_more_uncollect);
        } else {
            collect.setText(R.string.topic_detail_more_collect);
        }
        collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outcome arrives later as a CollectResult, which dismisses this loading
                // dialog and flips isCollection.
                LoadingHelper.show(getActivity(), TopicDetailFragment.this);
                ((TopicDetailState.DetailRequester)getPresenter2()).toggleCollection();
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.select_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        final Window window = dialog.getWindow();
        // Without a window the dialog is never shown. The attributes pin the dialog to the bottom
        // edge with no horizontal offset before the content is set.
        if (window != null) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.x = 0;
            attributes.y = -1000;
            attributes.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(attributes);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(root);
            dialog.show();
        }
    }

    @Override
    public boolean onBackPressed2() {
        // The back press is consumed only when a loaded topic is not collected and the activity is
        // alive: the topic id is returned with RESULT_OK and the activity finishes. Otherwise,
        // false leaves back handling to the caller.
        if (getModel().topic != null && getModel().topic.isCollection == 0 && AndroidUtils.isActivityAlive(getActivity())) {
            Intent intent = new Intent();
            intent.putExtra("topicId", getModel().topicId);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is matched by the removal in onDestroy, so the manager stops calling
        // back into a destroyed fragment.
        RongCloudManager.getInstance().addCallStateListener(this);
    }

    @Override
    public void onDestroy() {
        RongCloudManager.getInstance().removeCallStateListener(this);
        super.onDestroy();
    }
}
