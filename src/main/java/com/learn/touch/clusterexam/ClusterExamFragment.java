/*
 * Runs the cluster exam screen. In onActivityCreated it loads the exam through the model presenter
 * (getPresenter2). It then reacts to the model's TimedEvents: it toggles five toolbar menu items,
 * shows toasts and finishes the activity with RESULT_OK. Menu clicks go through confirmation
 * dialogs to presenter2 requests for submitting, starting and ending. The contract presenter from
 * createExamPresenter (getPresenter) holds the answers and receives topics and scores from pages
 * opened for result. A loading dialog shown before a request is dismissed when the matching event
 * arrives, and cancelling it calls release() on presenter2.
 */
package com.learn.touch.clusterexam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClusterExamFragment extends ClusterExamContract.ClusterExamView implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {
    /**
     * Set only when the mark page returns a score of zero or more; onBackPressed2 then finishes
     * with RESULT_OK for an exam whose status is 4.
     */
    private boolean scored = false;
    @Override
    protected BasePresenter<ClusterExamModel> createPresenter(Uri uri) {
        // Builds the model-side presenter from the launching Uri; the overload below builds it
        // around an existing model instead.
        return new ClusterExamModel.ClusterExamPresenter(uri);
    }

    @Override
    protected BasePresenter<ClusterExamModel> createPresenter(ClusterExamModel clusterExamModel) {
        return new ClusterExamModel.ClusterExamPresenter(clusterExamModel);
    }

    @Override
    public String getPageName() {
        return "cluster_exam";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Code 0 means success: show a toast and finish with RESULT_OK. Code 20000005 only hides
        // menu item 0. Any other code just dismisses the loading dialog. Every finish in this
        // method is skipped when the activity is no longer alive.
        if (event instanceof ClusterExamModel.ErrorEvent) {
            LoadingHelper.dismiss();
            long code = ((ClusterExamModel.ErrorEvent) event).code;
            if (code == 0) {
                AndroidUtils.showToastById(R.string.cluster_exam_submit_success);
                if (AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            } else if (code == 20000005L) {
                getToolbar().getMenu().getItem(0).setVisible(false);
            }
        } else if (event instanceof ClusterExamModel.ResetEvent) {
            LoadingHelper.dismiss();
            long code = ((ClusterExamModel.ResetEvent) event).code;
            // Codes 0 and 20000008 both finish with RESULT_OK; only 0 shows the success toast, and
            // other codes leave the page open.
            if (code == 0 || code == 20000008L) {
                if (code == 0) {
                    AndroidUtils.showToastById(R.string.cluster_exam_start_success);
                }
                if (AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else if (event instanceof ClusterExamModel.ClearEvent) {
            LoadingHelper.dismiss();
            long code = ((ClusterExamModel.ClearEvent) event).code;
            // Same pattern as the reset branch, with 20000009 as the second code that finishes
            // without a toast.
            if (code == 0 || code == 20000009L) {
                if (code == 0) {
                    AndroidUtils.showToastById(R.string.cluster_exam_ended_success);
                }
                if (AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else if (event instanceof ClusterExamModel.ExamLoadedEvent) {
            ClusterExamBean.ClusterExamData data = ((ClusterExamModel.ExamLoadedEvent) event).data;
            // The menu changes only when data and its resource are present; otherwise every item
            // stays hidden as set in onActivityCreated.
            if (data != null && !TextUtils.isEmpty(data.resource)) {
                getTitleView().setText(data.examName);
                // With manager 0, items 1 to 4 are hidden and item 0 is shown only for isExam 0
                // and status 1. For example, isExam 0 with status 2 leaves every item hidden.
                if (data.manager == 0) {
                    getToolbar().getMenu().getItem(1).setVisible(false);
                    getToolbar().getMenu().getItem(2).setVisible(false);
                    getToolbar().getMenu().getItem(3).setVisible(false);
                    getToolbar().getMenu().getItem(4).setVisible(false);
                    if (data.isExam == 0 && data.status == 1) {
                        getToolbar().getMenu().getItem(0).setVisible(true);
                    } else {
                        getToolbar().getMenu().getItem(0).setVisible(false);
                    }
                } else {
                    // Otherwise item 0 is hidden and at most one of items 1 to 4 is shown. Status
                    // 2 shows item 3, status 4 shows item 4, status 0 with timeType 0 shows item
                    // 1, and status 1 with timeType 1 shows item 2. Any other combination leaves
                    // items 1 to 4 unchanged.
                    getToolbar().getMenu().getItem(0).setVisible(false);
                    if (data.status == 2) {
                        getToolbar().getMenu().getItem(1).setVisible(false);
                        getToolbar().getMenu().getItem(2).setVisible(false);
                        getToolbar().getMenu().getItem(3).setVisible(true);
                        getToolbar().getMenu().getItem(4).setVisible(false);
                    } else if (data.status == 4) {
                        getToolbar().getMenu().getItem(1).setVisible(false);
                        getToolbar().getMenu().getItem(2).setVisible(false);
                        getToolbar().getMenu().getItem(3).setVisible(false);
                        getToolbar().getMenu().getItem(4).setVisible(true);
                    } else if (data.status == 0 && data.timeType == 0) {
                        getToolbar().getMenu().getItem(1).setVisible(true);
                        getToolbar().getMenu().getItem(2).setVisible(false);
                        getToolbar().getMenu().getItem(3).setVisible(false);
                        getToolbar().getMenu().getItem(4).setVisible(false);
                    } else if (data.status == 1 && data.timeType == 1) {
                        getToolbar().getMenu().getItem(1).setVisible(false);
                        getToolbar().getMenu().getItem(2).setVisible(true);
                        getToolbar().getMenu().getItem(3).setVisible(false);
                        getToolbar().getMenu().getItem(4).setVisible(false);
                    }
                }
            }
            // The base handler still receives the loaded event after the menu update.
            super.dispatchEvent(event);
        } else if (event instanceof ClusterExamModel.TopicCheckEvent) {
            LoadingHelper.dismiss();
            // On a passed check, a topic without a canvas opens the album gallery with its
            // non-canvas media and the stored voice path. A topic with a canvas opens the canvas
            // page with type 1. A failed check shows a generic error toast.
            if (((ClusterExamModel.TopicCheckEvent) event).checked) {
                Topic topic = ((ClusterExamModel.TopicCheckEvent) event).topic;
                if (topic.resource.canvas == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("albumGallery"));
                    intent.putExtra("record", ConfigManager.getInstance().getNonCanvasVoicePath(topic.topicId));
                    intent.putExtra("albums", topic.resource.nonCanvas.media);
                    startActivity(intent);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("topicId", ((ClusterExamModel.TopicCheckEvent) event).topic.topicId);
                    map.put("type", 1);
                    startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvas", map)));
                }
            } else {
                AndroidUtils.showToastById(R.string.com_error_text);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public void openAnswer(ClusterExamBean.ClusterExamQuestion question) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", 3);
        map.put("groupId", getModel().examData.groupId);
        map.put("examId", getModel().examId);
        map.put("questionNo", question.questionNo);
        // Request code 6191 makes onActivityResult pass the returned topic to addAnswerTopic.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("answer", map)),
                6191);
    }

    @Override
    public void openTopic(Topic topic) {
        // When checkTopic returns false, a cancellable loading dialog is shown and the later
        // TopicCheckEvent dismisses it; a true result shows nothing here.
        if (!((ClusterExamModel.ClusterExamPresenter) getPresenter2()).checkTopic(topic)) {
            LoadingHelper.show(getActivity(), this);
        }
    }

    @Override
    public void previewMedia(TopicMedia[] media, int position) {
        // Null or empty media is ignored; position is forwarded unchecked.
        if (media != null && media.length !=0 ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUri("albumGallery"));
            intent.putExtra("albums", media);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each id maps to a dialog or a page; the click is reported as handled even when no id
        // matches.
        if (item.getItemId() == R.id.action_cluster_exam_submit) {
            confirmSubmit(getPresenter().getAnswers());
        } else if (item.getItemId() == R.id.action_cluster_exam_start) {
            confirmStart();
        } else if (item.getItemId() == R.id.action_cluster_exam_ended) {
            confirmEnd();
        } else if (item.getItemId() == R.id.action_cluster_exam_analyze) {
            Map<String, Object> map = new HashMap<>();
            map.put("examId", getModel().examId);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExamAnalyze", map)));
        } else if (item.getItemId() == R.id.action_cluster_exam_mark) {
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().examData.groupId);
            map.put("examId", getModel().examId);
            // Request code 1266: a RESULT_OK from the mark list finishes this page with RESULT_OK
            // too.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExamMark", map)),
                    1266);
        }
        return true;
    }

    @Override
    public void openMarkPage(ClusterExamBean.ClusterExamQuestion question) {
        // A null question opens nothing; request code 1265 brings back the score read in
        // onActivityResult.
        if (question != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().examData.groupId);
            map.put("examId", getModel().examId);
            map.put("memberId", getModel().memberId);
            map.put("questionNo", question.questionNo);
            startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExamMarkDo", map)),
                    1265);
        }
    }

    @Override
    public void openQuestionImage(String image) {
        // The image page opens only for a non-empty path that exists as a file.
        if (!TextUtils.isEmpty(image) && new File(image).exists()) {
            Map<String, Object> map = new HashMap<>();
            map.put("groupId", getModel().examData.groupId);
            map.put("image", image);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("question", map)));
        }
    }

    @Override
    public void openExplanation(ClusterExamBean.ClusterExamQuestion question) {
        // A question with an explanation or a comment (either count above 0) opens the explain
        // page with type 5 and expects no result. Otherwise the answer page opens with type 4 and
        // request code 6192, and its returned topic goes to addCommentTopic.
        if (question.hasExplanation > 0 || question.hasComment > 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", 5);
            map.put("groupId", getModel().examData.groupId);
            map.put("examId", getModel().examId);
            map.put("questionNo", question.questionNo);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("groupExamExplain", map)));
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("type", 4);
            map.put("groupId", getModel().examData.groupId);
            map.put("examId", getModel().examId);
            map.put("questionNo", question.questionNo);
            startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("answer", map)),
                    6192);
        }
    }

    @Override
    public void deleteTopic(String topicId) {
        ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).deleteExplain(topicId);
    }

    private void confirmSubmit(final ClusterExamAnswer[] answers) {
        StringBuilder builder = new StringBuilder();
        // Collects the numbers of answers with neither an option nor a topic, each followed by
        // "、". For example, blanks at questions 2 and 5 give "2、5、", and the trailing separator is
        // then removed to give "2、5".
        for (ClusterExamAnswer answer : answers) {
            if (answer.option == null && answer.topic == null) {
                builder.append(answer.questionNo).append("、");
            }
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Both branches submit the same answers after showing the loading dialog; only the message
        // and button text differ, depending on whether blanks were found.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            b.setMessage(LTApp.initInstance().getString(R.string.cluster_exam_blank_msg, builder.toString()));
            b.setPositiveButton(R.string.cluster_exam_blank_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ClusterExamFragment.this);
                    ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).submitAnswers(answers);
                }
            });
        } else {
            b.setMessage(R.string.cluster_exam_complete_msg);
            b.setPositiveButton(R.string.cluster_exam_complete_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ClusterExamFragment.this);
                    ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).submitAnswers(answers);
                }
            });
        }
        b.setNegativeButton(R.string.cluster_exam_submit_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = b.create();
        // Touching outside cannot close the dialog; only the buttons decide.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void confirmStart() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.cluster_exam_start_msg);
        b.setPositiveButton(R.string.cluster_exam_start_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog stays until an event reaches dispatchEvent; cancelling it
                // calls release() on presenter2.
                LoadingHelper.show(getActivity(), ClusterExamFragment.this);
                ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).requestStartTime();
            }
        });
        b.setNegativeButton(R.string.cluster_exam_start_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void confirmEnd() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.cluster_exam_ended_msg);
        b.setPositiveButton(R.string.cluster_exam_ended_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same flow as confirmStart, but asks presenter2 for the end time.
                LoadingHelper.show(getActivity(), ClusterExamFragment.this);
                ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).requestEndTime();
            }
        });
        b.setNegativeButton(R.string.cluster_exam_ended_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public boolean onBackPressed2() {
        // Back is handled only when the model state is 2; in any other state false is returned so
        // the default back handling runs.
        if (getModel().getState() == 2) {
            ClusterExamBean.ClusterExamData data = getModel().examData;
            // A participant (manager 0) in an exam with isExam 0 and status 1 gets a dialog. Its
            // negative button leaves with RESULT_OK, while its positive button only closes the
            // dialog and stays.
            if (data.isExam == 0 && data.status == 1 && data.manager == 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setMessage(R.string.cluster_exam_exit_msg);
                b.setNegativeButton(R.string.cluster_exam_exit_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AndroidUtils.isActivityAlive(getActivity())) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                });
                b.setPositiveButton(R.string.cluster_exam_exit_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return true;
            }
            // For status 4, the page finishes with RESULT_OK only if a score was set or the
            // model's needMark differs from the loaded data's; otherwise false is returned.
            if (data.status == 4) {
                if (scored && AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    return true;
                }
                if (getModel().needMark != data.needMark && AndroidUtils.isActivityAlive(getActivity())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    return true;
                }
                return false;
            }
            // Any other status finishes with RESULT_OK; if the activity is not alive, the method
            // falls through to return false.
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
            }
        }
        return false;
    }

    @Override
    protected ClusterExamContract.ClusterExamPresenter createPresenter() {
        return createExamPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is inflated and all five items hidden until an ExamLoadedEvent picks which to
        // show; a title already in the model is shown before loading starts.
        getToolbar().inflateMenu(R.menu.menu_cluster_exam);
        getToolbar().setOnMenuItemClickListener(this);
        getToolbar().getMenu().getItem(0).setVisible(false);
        getToolbar().getMenu().getItem(1).setVisible(false);
        getToolbar().getMenu().getItem(2).setVisible(false);
        getToolbar().getMenu().getItem(3).setVisible(false);
        getToolbar().getMenu().getItem(4).setVisible(false);
        if (!TextUtils.isEmpty(getModel().title)) {
            getTitleView().setText(getModel().title);
        }
        getPresenter2().load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with non-null data is used; the request code picks whether the returned
        // topic counts as an answer or a comment.
        if (requestCode == 6191 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                getPresenter().addAnswerTopic((Topic) data.getSerializableExtra("topic"));
            }
        } else if (requestCode == 6192 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                getPresenter().addCommentTopic((Topic) data.getSerializableExtra("topic"));
            }
        } else if (requestCode == 1265 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // -1 is the default when the extra is missing, so only a score of 0 or more is
                // stored and marks the page as scored.
                int score = data.getIntExtra("score", -1);
                if (score >= 0) {
                    getPresenter().setScore(score);
                    scored = true;
                }
            }
        }else if(requestCode == 1266 && resultCode == Activity.RESULT_OK){
            if(AndroidUtils.isActivityAlive(getActivity())){
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when a loading dialog shown with this listener is cancelled.
        getPresenter2().release();
    }

    @Override
    public void refreshMonitor() {
        ((ClusterExamModel.ClusterExamPresenter) getPresenter2()).requestMonitor();
    }

    @Override
    public boolean hasMember() {
        // True when the model carries a non-empty memberId.
        return !TextUtils.isEmpty(getModel().memberId);
    }

    /**
     * createPresenter delegates here, so a subclass can override this to supply a different
     * contract presenter.
     */
    protected ClusterExamContract.ClusterExamPresenter createExamPresenter() {
        return new ClusterExamFragment2(this);
    }
}
