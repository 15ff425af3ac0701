/*
 * Runs an exam screen: it shows the exam PDF with a page indicator, plus an answer card built as a
 * RecyclerView whose rows change with question type, exam status and manager flag. dispatchEvent
 * receives model events. ExamLoadedEvent loads the PDF, fills the card and decides whether the
 * input panel shows. MonitorEvent updates the tips bar and schedules the next poll. Clicks in the
 * card record selectedPos before calling the presenter view. The later callbacks addAnswerTopic,
 * addCommentTopic, setScore and the delete dialog then act on that row. One main-thread Handler
 * carries both the monitor poll and the discuss-button debounce, and hideSoftKeyboard clears both.
 */
package com.learn.touch.clusterexam;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.learn.lib.glide.GlideImageView;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.Topic;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.views.ClusterPDFView;
import com.learn.touch.views.PageIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter-side controller for the exam page. Every call back to the screen goes through
 * getPresenter(), cast to ClusterExamView. createView must run first, because every other method
 * reads the views it assigns.
 */
public class ClusterExamFragment2 extends ClusterExamContract.ClusterExamPresenter
        implements View.OnClickListener, OnLoadCompleteListener, OnPageChangeListener, OnRenderListener {
    /**
     * Built in code rather than found in the layout; loadPdf hands it to the PDF view as the
     * scroll handle, and loadComplete gives it the page count.
     */
    private PageIndicatorView canvasView;
    private ClusterPDFView pdfView;
    private TextView discussButton;
    private LinearLayout inputLayout;
    private TextView inputHandle;

    /**
     * Owns the question rows and the matching answers; created in createView.
     */
    private ExamAdapter answerAdapter;

    private RelativeLayout tipsLayout;
    private TextView tipsText;

    /**
     * Created during field initialisation with no Looper argument, so it posts to the thread that
     * builds this object. Both delayed tasks in this class share it, so
     * removeCallbacksAndMessages(null) in hideSoftKeyboard cancels them together.
     */
    private Handler mainHandler = new Handler();
    /**
     * Debounce flag for the discuss button: 1 while a tap is being held off, 0 otherwise; reset to
     * 0 only by the runnable posted in onClick.
     */
    private volatile int discussPending = 0;

    /**
     * Input panel size state: 1 half height, 2 full height, 0 collapsed to the handle; starts at 1
     * to match onInitiallyRendered.
     */
    private int cardMode = 1;

    public ClusterExamFragment2(ClusterExamContract.ClusterExamView view) {
        super(view);
    }

    /**
     * Registers this object for page, render and load callbacks, so loadComplete and
     * onInitiallyRendered run for each file loaded here.
     */
    private void loadPdf(String path) {
        pdfView.fromFile(new File(path)).scrollHandle(canvasView)
                .onPageChange(this).onRender(this).onLoad(this)
                .load();
    }

    /**
     * Snapshots what the PDF view currently draws, writes it as a JPEG at quality 80, and returns
     * the file path. It returns null if opening, compressing or flushing throws. The stream is
     * closed in finally on both paths.
     */
    private String saveCanvasImage() {
        this.pdfView.setDrawingCacheEnabled(true);
        // Dropping the old cache makes getDrawingCache rebuild the bitmap from the view's current
        // content instead of returning an earlier snapshot.
        this.pdfView.destroyDrawingCache();
        Bitmap cacheBitmap = this.pdfView.getDrawingCache();

        // The directory string is joined straight to the millisecond timestamp; no separator or
        // extension is added here.
        String fileName = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(fileName));
            cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            // Returning inside try still runs the finally block, so the stream is closed before
            // the path reaches the caller.
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Confirms deletion of the handwritten answer on the row stored in selectedPos; the
     * delete-button click sets that index just before calling this. Only the positive button
     * changes data, through removeCanvas; the negative one just dismisses.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(((ClusterExamContract.ClusterExamView)getPresenter()).getActivity());
        AlertDialog dialog;
        dialogBuilder.setMessage(R.string.cluster_exam_canvas_del_msg);
        dialogBuilder.setNegativeButton(R.string.cluster_exam_canvas_del_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.cluster_exam_canvas_del_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answerAdapter.removeCanvas();
            }
        });
        dialog = dialogBuilder.create();
        // Stops taps outside the dialog from dismissing it; cancellability through the back key is
        // left at the builder default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Inflates the page without a parent and wires both click targets and the answer list. Every
     * field read by the event handlers and callbacks below is assigned here.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.cluster_exam_fragment, null);
        // The indicator is not part of the inflated layout; it reaches the screen only through the
        // PDF view's scrollHandle.
        canvasView = new PageIndicatorView(((ClusterExamContract.ClusterExamView)getPresenter()).getActivity());
        pdfView = (ClusterPDFView) view.findViewById(R.id.exam_pdfView);
        discussButton = (TextView) view.findViewById(R.id.exam_discuss);
        discussButton.setOnClickListener(this);

        inputLayout = (LinearLayout) view.findViewById(R.id.exam_input_layout);
        inputHandle = (TextView) view.findViewById(R.id.exam_input_handle);
        inputHandle.setOnClickListener(this);

        tipsLayout = (RelativeLayout) view.findViewById(R.id.exam_tips_layout);
        tipsText = (TextView) view.findViewById(R.id.exam_tips_text);

        RecyclerView answerList = (RecyclerView) view.findViewById(R.id.exam_input_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(((ClusterExamContract.ClusterExamView)getPresenter()).getActivity());
        answerList.setLayoutManager(layoutManager);
        // Adds 7 dp above the first row only; see SpaceItemDecoration.
        answerList.addItemDecoration(new SpaceItemDecoration(7));
        answerAdapter = new ExamAdapter();
        answerList.setAdapter(answerAdapter);
        return view;
    }

    /**
     * Called by the PDF library with the document's page count once loading finishes; the null
     * check covers a callback arriving before createView.
     */
    @Override
    public void loadComplete(int count) {
        if (canvasView != null) {
            canvasView.setPageCount(count);
        }
    }

    /**
     * Sizes the panel only if dispatchEvent left it visible. Its height becomes half the PDF view
     * plus 20 dp. End spacing of a third of the view height lets the last page scroll clear of the
     * panel. Example: PDF view 1200 px at density 2 gives a panel of 600 + 40 = 640 px and end
     * spacing of 400 px.
     */
    @Override
    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
        if (inputLayout.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
            params.height = pdfView.getHeight() / 2 + AndroidUtils.dipToPx(20.0F);
            inputLayout.setLayoutParams(params);

            pdfView.setEndSpacing(pdfView.getHeight() / 3);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    /**
     * Only the two event types below are handled; any other TimedEvent is ignored.
     */
    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterExamModel.ExamLoadedEvent) {
            ClusterExamBean.ClusterExamData data = ((ClusterExamModel.ExamLoadedEvent)event).data;
            // A missing payload or empty examId returns before any view changes, so the page keeps
            // whatever it showed before.
            if (data == null || TextUtils.isEmpty(data.examId)) {
                return;
            }

            // The discuss button is offered only for status 2.
            discussButton.setVisibility(data.status == 2 ? View.VISIBLE : View.GONE);

            // The PDF file path comes from ConfigManager using the exam id as the resource key.
            String examPdfFile = ConfigManager.getInstance().getResourcePath(data.examId);
            loadPdf(examPdfFile);

            // Flattens the questions of all pages into one list in page order, skipping null pages
            // and pages without a question array. Example: pages with 3 and 2 questions give 5
            // card rows, indexed 0 to 4.
            List<ClusterExamBean.ClusterExamQuestion> examQuestions = new ArrayList<>();
            if (data.examInfo != null && data.examInfo.length > 0) {
                for (ClusterExamBean.ClusterExamPage examPage : data.examInfo) {
                    if (examPage != null && examPage.question != null) {
                        Collections.addAll(examQuestions, examPage.question);
                    }
                }

                // Status becomes the adapter's mode and the manager flag its showType. This call
                // sits inside the non-empty examInfo branch, and setQuestions itself ignores an
                // empty list, so either case leaves the previous rows in place.
                answerAdapter.setQuestions(examQuestions, data.status, data.manager);
            }

            // An empty subtitle hides the tips bar; a later MonitorEvent can show it again with
            // its own message.
            if (TextUtils.isEmpty(data.subtitle)) {
                tipsLayout.setVisibility(View.GONE);
            } else {
                tipsLayout.setVisibility(View.VISIBLE);
                tipsText.setText(data.subtitle);
            }

            // For a non-manager, the panel shows in three cases: isExam 0 with status 1, status 2,
            // and status 4 when hasMember() is true. In every other combination it is hidden, and
            // onInitiallyRendered then skips the resize.
            if (data.manager == 0) {
                if (data.isExam == 0 && data.status == 1) {
                    // 待作答，输入区展开
                    inputLayout.setVisibility(View.VISIBLE);
                } else if (data.status == 2) {
                    // 已出结果，可讨论
                    inputLayout.setVisibility(View.VISIBLE);
                } else if (data.status == 4 && ((ClusterExamContract.ClusterExamView)getPresenter()).hasMember()) {
                    // 实时监控，老师批改答案、评分
                    inputLayout.setVisibility(View.VISIBLE);
                } else {
                    inputLayout.setVisibility(View.GONE);
                }
            } else {
                // 管理者模式
                inputLayout.setVisibility(View.VISIBLE);
                // For managers, status 1 starts the refreshMonitor cycle here; the MonitorEvent
                // branch below schedules each following call.
                if (data.status == 1) {
                    ((ClusterExamContract.ClusterExamView)getPresenter()).refreshMonitor();
                }
            }
        } else if (event instanceof ClusterExamModel.MonitorEvent) {
            // A null monitor leaves the tips bar unchanged, but the next poll is still scheduled.
            ClusterExamMonitorBean.ClusterExamMonitor monitor = ((ClusterExamModel.MonitorEvent)event).monitor;
            if (monitor != null) {
                tipsLayout.setVisibility(View.VISIBLE);
                tipsText.setText(monitor.message);
            }
            // Every MonitorEvent schedules the next refreshMonitor 15 s later, even when monitor
            // is null. Polling therefore continues until hideSoftKeyboard (called at page teardown)
            // removes the callbacks.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ClusterExamContract.ClusterExamView)getPresenter()).refreshMonitor();
                }
            }, 15000);
        }
    }

    /**
     * Attaches the topic to the answer at selectedPos. It has no effect when no row has been
     * clicked yet, since selectedPos then stays -1.
     */
    @Override
    public void addAnswerTopic(Topic topic) {
        answerAdapter.setSelectedTopic(topic);
    }

    /**
     * Only cancels pending work on mainHandler: the monitor poll and the discuss-flag reset. If
     * the reset is cancelled while discussPending is 1, the flag stays 1 and later discuss taps
     * are ignored.
     */
    @Override
    public void hideSoftKeyboard() {
        mainHandler.removeCallbacksAndMessages(null);
    }


    /**
     * The topic argument is not read; the selected question is only flagged with hasExplanation =
     * 1, which switches its card text on rebind.
     */
    @Override
    public void addCommentTopic(Topic topic) {
        answerAdapter.markExplained(topic);
    }

    /**
     * Negative scores are dropped without touching the card; zero and positive scores are stored
     * on the selected question.
     */
    @Override
    public void setScore(int score) {
        if (score >= 0) {
            answerAdapter.setMarkedScore(score);
        }
    }

    /**
     * One answer per card row, in card order; each carries questionNo, type and whatever option or
     * topic the user set.
     */
    @Override
    public ClusterExamAnswer[] getAnswers() {
        return answerAdapter.getAnswers();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exam_input_handle) {
            // Each tap on the handle moves the card through 1 (half height), then 2 (full), then 0
            // (collapsed), then back to 1. cardMode starts at 1, which matches the height set in
            // onInitiallyRendered.
            if (cardMode == 1) {
                cardMode = 2;
                // The handle label names the next action; each mode sets its own string, so the
                // text and cardMode stay in step.
                inputHandle.setText(getStringById(R.string.cluster_exam_export_test));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
                // Full height covers the PDF view plus the tips bar. Example: 1200 px + 80 px =
                // 1280 px.
                params.height = pdfView.getHeight() + tipsLayout.getHeight();
                inputLayout.setLayoutParams(params);
            } else if (cardMode == 2) {
                cardMode = 0;
                inputHandle.setText(getStringById(R.string.cluster_exam_normal_card));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
                // Collapsed height equals the handle's own height, so only the handle stays
                // visible.
                params.height = inputHandle.getHeight();
                inputLayout.setLayoutParams(params);
            } else if (cardMode == 0) {
                cardMode = 1;
                inputHandle.setText(getStringById(R.string.cluster_exam_export_card));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();
                // Half height uses the same formula as onInitiallyRendered.
                params.height = pdfView.getHeight() / 2 + AndroidUtils.dipToPx(20.0F);
                inputLayout.setLayoutParams(params);
            }
        } else if (v.getId() == R.id.exam_discuss) {
            // Debounces the discuss button. Example: taps at 0 ms and 600 ms open the image once;
            // a tap at 1100 ms opens it again, because the reset runs at 1000 ms.
            if (discussPending == 0) {
                discussPending = 1;

                ((ClusterExamContract.ClusterExamView)getPresenter()).openQuestionImage(saveCanvasImage());

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        discussPending = 0;
                    }
                }, 1000);
            }
        }
    }

    /**
     * Gives only the first row of the answer list a top gap; the dp value is converted to pixels
     * once, in the constructor.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacePx;

        private SpaceItemDecoration(int space) {
            this.spacePx = AndroidUtils.dipToPx((float) space);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the item for which parent.getChildAdapterPosition(view) returns 0 gets a top offset; every other item
            // keeps zero.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacePx;
            }
        }
    }

    /**
     * Backs the answer card with two parallel lists: questions and answers share an index, and
     * setQuestions fills both together so their sizes match. mode holds the exam status and
     * showType the manager flag passed by dispatchEvent. selectedPos remembers the last clicked
     * row so the outer callbacks know where to write.
     */
    private class ExamAdapter extends RecyclerView.Adapter
            implements View.OnClickListener, CheckGroup.OnChangeListener {
        private List<ClusterExamBean.ClusterExamQuestion> questions = new ArrayList<>();
        private List<ClusterExamAnswer> answers = new ArrayList<>();
        /**
         * -1 means no row chosen. It is set only by clicks in onClick, and setQuestions leaves it
         * unchanged.
         */
        private int selectedPos = -1;
        private int mode = 0;
        private int showType = 0;

        private void setSelectedTopic(Topic topic) {
            if (selectedPos >= 0 && selectedPos < answers.size()) {
                answers.get(selectedPos).topic = topic;
                notifyDataSetChanged();
            }
        }

        /**
         * A null or empty list returns before anything is cleared, keeping the old rows. Otherwise
         * both lists are rebuilt. Each new answer copies questionNo and type from its question,
         * and its option and topic stay unset until the user acts.
         */
        private void setQuestions(List<ClusterExamBean.ClusterExamQuestion> questions,
                                  int mode, int showType) {
            if (questions == null || questions.size() == 0) {
                return;
            }

            this.mode = mode;
            this.showType = showType;
            answers.clear();
            this.questions.clear();
            for (ClusterExamBean.ClusterExamQuestion question : questions) {
                this.questions.add(question);

                ClusterExamAnswer answer = new ClusterExamAnswer();
                answer.questionNo = question.questionNo;
                answer.type = question.type;
                answers.add(answer);
            }
            notifyDataSetChanged();
        }

        /**
         * The bounds check uses answers.size(), which equals questions.size() after every
         * setQuestions call.
         */
        private void markExplained(Topic topic) {
            if (selectedPos >= 0 && selectedPos < answers.size()) {
                questions.get(selectedPos).hasExplanation = 1;
                notifyDataSetChanged();
            }
        }

        /**
         * Setting isMarked makes bindItem show the marked score instead of the scoring prompt for
         * subjective rows in mode 4.
         */
        private void setMarkedScore(int score) {
            if (selectedPos >= 0 && selectedPos < answers.size()) {
                questions.get(selectedPos).markedScore = score;
                questions.get(selectedPos).isMarked = 1;
                notifyDataSetChanged();
            }
        }

        private ClusterExamAnswer[] getAnswers() {
            return answers.toArray(new ClusterExamAnswer[answers.size()]);
        }

        /**
         * The delete button exists only in bindTopic rows built from the answer's own topic, so
         * the selected answer has a topic when this runs. The presenter is asked to delete it by
         * id first; the local reference is then cleared, and the row falls back to the handwriting
         * prompt.
         */
        private void removeCanvas() {
            if (selectedPos >= 0 && selectedPos < answers.size()) {
                ((ClusterExamContract.ClusterExamView)getPresenter()).deleteTopic(answers.get(selectedPos).topic.topicId);
                answers.get(selectedPos).topic = null;
                notifyDataSetChanged();
            }
        }

        /**
         * Row count comes from questions; answers has the same length.
         */
        @Override
        public int getItemCount() {
            return questions.size();
        }

        /**
         * Every row uses the same layout; viewType is not used.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ExamViewHolder) holder, position);
        }

        /**
         * The tag is the row position written in bindItem; the chosen option indices are stored on
         * that row's answer, guarded against a position past the end.
         */
        @Override
        public void onChange(CheckGroup group, int[] indices) {
            int pos = (Integer) group.getTag();
            if (pos < answers.size()) {
                answers.get(pos).option = indices;
            }
        }

        /**
         * Binds one row in three steps. First the header shows number, score and a type label.
         * Then the body is chosen by showType, by question type (2 and 3 subjective, others
         * objective) and by mode (2 or 4 versus the rest). Last, the divider is hidden on the
         * final row. Listeners and tags are set again on every bind because holders are recycled
         * across positions.
         */
        public void bindItem(ExamViewHolder holder, int pos) {
            ClusterExamBean.ClusterExamQuestion question = questions.get(pos);
            // The radio label is the default, so type 0 and any value other than 1, 2 or 3 all
            // show it.
            String typeString = getStringById(R.string.cluster_exam_card_radio);
            if (question.type == 1) {
                typeString = getStringById(R.string.cluster_exam_card_check);
            } else if (question.type == 2) {
                typeString = getStringById(R.string.cluster_exam_card_fill);
            } else if (question.type == 3) {
                typeString = getStringById(R.string.cluster_exam_card_answer);
            }

            // A score of 0 selects the format without a score; any other value, negative included,
            // is shown in the scored format.
            if (question.score == 0) {
                holder.numText.setText(getString2(R.string.cluster_exam_unscored_num,
                        question.questionNo, typeString));
            } else {
                holder.numText.setText(getString2(R.string.cluster_exam_scored_num,
                        question.questionNo, question.score, typeString));
            }

            if (showType == 0) {
                if (question.type == 2 || question.type == 3) {
                    holder.subjectiveTips.setVisibility(View.GONE);
                    holder.checkGroup.setVisibility(View.GONE);
                    holder.scoreTips.setVisibility(View.GONE);

                    // In modes 2 and 4 the row shows the submitted answer carried by the question.
                    // In other modes it shows the answer the user is building in answers.
                    if (mode == 2 || mode == 4) {
                        // 已出结果或实时监控
                        if (question.submitTopic == null) {
                            if (question.hasComment > 0 || question.hasExplanation > 0) {
                                holder.fillTips.setVisibility(View.VISIBLE);
                                holder.fillTipsText1.setText(R.string.cluster_exam_canvas_click_text10);
                                holder.fillTipsText2.setText(R.string.cluster_exam_canvas_click_text11);
                                holder.fillTipsText2.setOnClickListener(this);
                                holder.fillTipsText2.setTag(pos);
                            } else {
                                holder.fillTips.setVisibility(View.GONE);
                            }

                            holder.fillText.setVisibility(View.VISIBLE);
                            holder.topicArea.setVisibility(View.GONE);
                        } else {
                            holder.fillText.setVisibility(View.GONE);
                            holder.fillTips.setVisibility(View.GONE);
                            holder.topicArea.setVisibility(View.VISIBLE);

                            bindTopic(holder, question, null, pos);

                            holder.subjectiveTips.setVisibility(View.VISIBLE);
                            // Mode 2 always shows the marked score; mode 4 shows it only once the
                            // question is marked, else the scoring prompt.
                            if ((mode == 2) || (question.isMarked == 1)) {
                                holder.subjectiveTips.setText(getString2(R.string.cluster_exam_score_subjective, question.markedScore));
                            } else {
                                holder.subjectiveTips.setText(R.string.cluster_exam_score_subjective_tips);
                            }
                        }
                    } else {
                        // 主观题显示手写面板
                        if (answers.get(pos).topic == null) {
                            // The prompt's tag carries the row position; onClick opens the answer
                            // page when showType is 0 and mode is 1, and the explanation page
                            // otherwise.
                            holder.fillText.setVisibility(View.GONE);
                            holder.fillTips.setVisibility(View.VISIBLE);
                            holder.fillTipsText1.setText(R.string.cluster_exam_card_canvas);
                            holder.fillTipsText2.setText(R.string.cluster_exam_card_canvas_click);
                            holder.fillTipsText2.setOnClickListener(this);
                            holder.fillTipsText2.setTag(pos);

                            holder.topicArea.setVisibility(View.GONE);
                        } else {
                            holder.fillText.setVisibility(View.GONE);
                            holder.fillTips.setVisibility(View.GONE);
                            holder.topicArea.setVisibility(View.VISIBLE);

                            // A null question reaches bindTopic only here, where mode is neither 2
                            // nor 4, so bindTopic's checks on mode stop before reading question
                            // fields.
                            bindTopic(holder, null, answers.get(pos).topic, pos);
                        }
                    }
                } else {
                    holder.fillText.setVisibility(View.GONE);
                    holder.topicArea.setVisibility(View.GONE);
                    holder.subjectiveTips.setVisibility(View.GONE);
                    holder.checkGroup.setVisibility(View.VISIBLE);
                    // Listener and tag are reset on each bind so a recycled group reports changes
                    // for its current position.
                    holder.checkGroup.setOnChangeListener(this);
                    holder.checkGroup.setTag(pos);

                    if (mode == 2 || mode == 4) {
                        // 已出结果或实时监控，客观题有简析或简评时，点击查看
                        if (question.hasComment > 0 || question.hasExplanation > 0) {
                            holder.fillTips.setVisibility(View.VISIBLE);
                            holder.fillTipsText1.setText(R.string.cluster_exam_canvas_click_text10);
                            holder.fillTipsText2.setText(R.string.cluster_exam_canvas_click_text11);
                            holder.fillTipsText2.setOnClickListener(this);
                            holder.fillTipsText2.setTag(pos);
                        } else {
                            holder.fillTips.setVisibility(View.GONE);
                        }
                        // Results view: options are shown with the key and the submitted choice,
                        // not the user's in-progress selection.
                        holder.checkGroup.setOptionsAndAnswers(question.optionNum,
                                question.optionAnswer, question.submitOption);

                        holder.scoreTips.setVisibility(View.VISIBLE);
                        if (question.submitOption != null && question.submitOption.length > 0) {
                            holder.scoreTips.setText(R.string.cluster_exam_score_select_normal_tips);
                        } else {
                            holder.scoreTips.setText(R.string.cluster_exam_score_select_empty_tips);
                        }
                    } else {
                        // 客观题显示选项面板
                        holder.fillTips.setVisibility(View.GONE);
                        // Passing the answer's stored option restores the user's choices when a
                        // row is rebound after scrolling.
                        holder.checkGroup.setOptions(question.optionNum, question.type,
                                answers.get(pos).option);

                        holder.scoreTips.setVisibility(View.GONE);
                    }
                }
            } else {
                // Manager view: every row gets the explanation prompt, worded by whether
                // hasExplanation is set, and objective rows also show the key with the submitted
                // choice.
                holder.subjectiveTips.setVisibility(View.GONE);
                holder.fillText.setVisibility(View.GONE);
                holder.topicArea.setVisibility(View.GONE);
                holder.fillTips.setVisibility(View.VISIBLE);
                holder.fillTipsText1.setText(question.hasExplanation > 0 ? R.string.cluster_exam_answer_done_1 : R.string.cluster_exam_answer_todo_1);
                holder.fillTipsText2.setText(question.hasExplanation > 0 ? R.string.cluster_exam_answer_done_2 : R.string.cluster_exam_answer_todo_2);
                holder.fillTipsText2.setOnClickListener(this);
                holder.fillTipsText2.setTag(pos);

                if (question.type == 2 || question.type == 3) {
                    holder.scoreTips.setVisibility(View.GONE);
                    holder.checkGroup.setVisibility(View.GONE);
                } else {
                    holder.scoreTips.setVisibility(View.VISIBLE);
                    // The score prompt text depends on hasMember(), read from the screen on each
                    // bind.
                    if (((ClusterExamContract.ClusterExamView)getPresenter()).hasMember()) {
                        holder.scoreTips.setText(R.string.cluster_exam_score_select_normal_tips);
                    } else {
                        holder.scoreTips.setText(R.string.cluster_exam_score_select_manager_tips);
                    }

                    holder.checkGroup.setVisibility(View.VISIBLE);
                    holder.checkGroup.setOptionsAndAnswers(question.optionNum,
                            question.optionAnswer, question.submitOption);
                }
            }

            // Hides the divider under the last row. Example: with 5 rows, only position 4 hides
            // it. INVISIBLE keeps its space.
            if (pos + 1 == getItemCount()) {
                holder.itemLine.setVisibility(View.INVISIBLE);
            } else {
                holder.itemLine.setVisibility(View.VISIBLE);
            }
        }

        public ExamViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ExamViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cluster_exam_item, parent, false));
        }

        /**
         * Caches every view of one card row. The media grid is kept as three rows and nine image
         * slots, in reading order.
         */
        private class ExamViewHolder extends RecyclerView.ViewHolder {
            private View itemLine;
            private TextView numText;

            private View fillTips;
            private TextView fillTipsText1;
            private TextView fillTipsText2;
            private TextView fillText;

            private LinearLayout topicArea;
            private TextView authorComment;
            private FrameLayout mediasContainer;
            private LinearLayout mediasNine;
            private List<LinearLayout> answerRows = new ArrayList<>();
            private List<GlideImageView> mediaPics = new ArrayList<>();
            private GlideImageView singlePic;

            private LinearLayout operationArea;

            private LinearLayout canvasReview;
            private TextView canvasReviewText;
            private TextView canvasReviewClick;
            private TextView scoreText1;
            private TextView scoreText2;
            private TextView scoreClick;

            private LinearLayout deleteArea;
            private TextView deleteClick;

            private LinearLayout explainArea;
            private TextView explainClick;

            private TextView scoreTips;
            private TextView subjectiveTips;
            private CheckGroup checkGroup;

            public ExamViewHolder(View itemView) {
                super(itemView);

                fillTips = itemView.findViewById(R.id.cluster_exam_fill_tips);
                fillTipsText1 = (TextView) itemView.findViewById(R.id.cluster_exam_fill_tips_text1);
                fillTipsText2 = (TextView) itemView.findViewById(R.id.cluster_exam_fill_tips_text2);
                fillText = (TextView) itemView.findViewById(R.id.cluster_exam_fill_text);

                topicArea = (LinearLayout) itemView.findViewById(R.id.cluster_exam_topic_area);
                authorComment = (TextView) itemView.findViewById(R.id.author_comment);
                mediasContainer = (FrameLayout) itemView.findViewById(R.id.author_medias);

                mediasNine = (LinearLayout) itemView.findViewById(R.id.author_medias_nine);
                // Grid rows 0 to 2 are shown or hidden by bindTopic according to how many images
                // there are.
                answerRows.add((LinearLayout) itemView.findViewById(R.id.author_medias_nine_row_0));
                answerRows.add((LinearLayout) itemView.findViewById(R.id.author_medias_nine_row_1));
                answerRows.add((LinearLayout) itemView.findViewById(R.id.author_medias_nine_row_2));

                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_0));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_1));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_2));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_3));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_4));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_5));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_6));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_7));
                mediaPics.add((GlideImageView) itemView.findViewById(R.id.author_medias_nine_pic_8));

                // Square cells three to a row: screen width minus 60 dp, divided by 3. Example:
                // 1080 px at density 3 gives (1080 − 180) / 3 = 300 px.
                int width = (AndroidUtils.getScreenWidth() - AndroidUtils.dipToPx(60.0F))/3;
                for (int i = 0; i < mediaPics.size(); i++) {
                    GlideImageView pic = mediaPics.get(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pic.getLayoutParams();
                    params.width = width;
                    params.height = width;
                    pic.setLayoutParams(params);
                }

                singlePic = (GlideImageView) itemView.findViewById(R.id.author_medias_single_pic);

                canvasReview = (LinearLayout) itemView.findViewById(R.id.author_canvas_review);
                canvasReviewText = (TextView) itemView.findViewById(R.id.author_canvas_review_text);
                canvasReviewClick = (TextView) itemView.findViewById(R.id.author_canvas_review_click);
                scoreText1 = (TextView) itemView.findViewById(R.id.author_canvas_score_text1);
                scoreText2 = (TextView) itemView.findViewById(R.id.author_canvas_score_text2);
                scoreClick = (TextView) itemView.findViewById(R.id.author_canvas_score_click);

                deleteArea = (LinearLayout) itemView.findViewById(R.id.author_canvas_delete);
                deleteClick = (TextView) itemView.findViewById(R.id.author_canvas_delete_click);

                explainArea = (LinearLayout) itemView.findViewById(R.id.author_canvas_explain_comment);
                explainClick = (TextView) itemView.findViewById(R.id.author_canvas_explain_comment_click);

                operationArea = (LinearLayout) itemView.findViewById(R.id.author_canvas_operation_area);

                numText = (TextView) itemView.findViewById(R.id.cluster_exam_num);
                scoreTips = (TextView) itemView.findViewById(R.id.cluster_exam_score_tips);
                subjectiveTips = (TextView) itemView.findViewById(R.id.cluster_exam_subjective_tips);
                checkGroup = (CheckGroup) itemView.findViewById(R.id.cluster_exam_check_group);
                itemLine = itemView.findViewById(R.id.cluster_exam_item_line);
            }
        }

        /**
         * Fills the submitted-answer area of a row: comment text, images, and the delete,
         * explanation, review and score actions. The operation area is shown only if one of them
         * is visible. It uses question.submitTopic when a question is given and selfTopic
         * otherwise.
         */
        private void bindTopic(ExamViewHolder holder,
                               ClusterExamBean.ClusterExamQuestion question,
                               Topic selfTopic, int pos) {
            Topic topic = (question != null) ? question.submitTopic : selfTopic;

            // author_comment：非空则显示
            if (TextUtils.isEmpty(topic.comment)) {
                holder.authorComment.setVisibility(View.GONE);
            } else {
                holder.authorComment.setVisibility(View.VISIBLE);
                holder.authorComment.setText(topic.comment);
            }

            // author_medias/author_medias_single_pic：resource-nonCanvas-media非空，按照规则显示图片或者图片九宫格
            if (topic.resource != null && topic.resource.nonCanvas != null
                    && topic.resource.nonCanvas.media != null && topic.resource.nonCanvas.media.length != 0) {
                holder.mediasContainer.setVisibility(View.VISIBLE);
                final TopicMedia[] medias = topic.resource.nonCanvas.media;
                // One image is shown alone, scaled to fit a box whose long side is maxSize;
                // several images go to the grid.
                if (medias.length == 1) {
                    holder.mediasNine.setVisibility(View.GONE);
                    holder.singlePic.setVisibility(View.VISIBLE);
                    holder.singlePic.setOnClickListener(this);
                    holder.singlePic.loadUrl(medias[0].url);
                    holder.singlePic.setTag(R.id.view_tag, medias);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.singlePic.getLayoutParams();
                    // Long side of the single image: two thirds of screen width minus 45 dp.
                    // Example: 1080 px at density 3 gives (1080 − 135) × 2 / 3 = 630 px.
                    int maxSize = (AndroidUtils.getScreenWidth() - AndroidUtils.dipToPx(45.0F))*2/3;
                    // Portrait images fix the height and scale the width. Example: 600×800 with
                    // maxSize 630 gives width 630 × 600 / 800 = 472 (integer division). A zero
                    // dimension falls back to wrap content, which also avoids dividing by zero.
                    if (medias[0].width < medias[0].height) {
                        params.height = maxSize;
                        if (medias[0].width == 0 || medias[0].height == 0) {
                            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        } else {
                            params.width = maxSize * medias[0].width / medias[0].height;
                        }
                    } else {
                        // Landscape and square images fix the width instead. Example: 1200×900
                        // gives height 630 × 900 / 1200 = 472.
                        params.width = maxSize;
                        if (medias[0].width == 0 || medias[0].height == 0) {
                            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        } else {
                            params.height = maxSize * medias[0].height / medias[0].width;
                        }
                    }
                    holder.singlePic.setLayoutParams(params);
                } else {
                    holder.singlePic.setVisibility(View.GONE);
                    holder.mediasNine.setVisibility(View.VISIBLE);
                    // Rounds up to whole rows of three. Examples: 2 images give 1 row, 5 give 2, 9
                    // give 3.
                    int rowCount = medias.length/3 + ((medias.length%3 == 0) ? 0 : 1);
                    for (int i = 0; i < holder.answerRows.size(); i++) {
                        holder.answerRows.get(i).setVisibility((i < rowCount) ? View.VISIBLE : View.GONE);
                    }
                    for (int i = 0; i < holder.mediaPics.size(); i++) {
                        // Four images use slots 0, 1, 3 and 4, giving two per row across two rows.
                        // Slot 3 shows medias[2] and slot 4 shows medias[3]. view_tag_2 stores the
                        // media index, not the slot, so previews open the right image.
                        if (medias.length == 4) {
                            // 四张图按两行两列排列
                            if (i < 2) {
                                holder.mediaPics.get(i).setVisibility(View.VISIBLE);
                                holder.mediaPics.get(i).setOnClickListener(this);
                                holder.mediaPics.get(i).loadUrl(medias[i].url);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_1, medias);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_2, i);
                            } else if (i == 3 || i == 4) {
                                holder.mediaPics.get(i).setVisibility(View.VISIBLE);
                                holder.mediaPics.get(i).setOnClickListener(this);
                                holder.mediaPics.get(i).loadUrl(medias[i -1].url);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_1, medias);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_2, i - 1);
                            } else {
                                // Unused slots are made INVISIBLE rather than GONE so columns stay
                                // aligned, and their listener is removed so they cannot be tapped.
                                holder.mediaPics.get(i).setVisibility(View.INVISIBLE);
                                holder.mediaPics.get(i).setOnClickListener(null);
                            }
                        } else {
                            if (i < medias.length) {
                                holder.mediaPics.get(i).setVisibility(View.VISIBLE);
                                holder.mediaPics.get(i).setOnClickListener(this);
                                holder.mediaPics.get(i).loadUrl(medias[i].url);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_1, medias);
                                holder.mediaPics.get(i).setTag(R.id.view_tag_2, i);
                            } else {
                                // Slots past the image count stay in place but inert; with 5
                                // images, slots 5 to 8 are blanked and the third row is hidden.
                                holder.mediaPics.get(i).setVisibility(View.INVISIBLE);
                                holder.mediaPics.get(i).setOnClickListener(null);
                            }
                        }
                    }
                }
            } else {
                holder.mediasContainer.setVisibility(View.GONE);
            }

            // author_canvas_delete：非结果和实时监控则显示
            if (mode == 2 || mode == 4) {
                holder.deleteArea.setVisibility(View.GONE);
            } else {
                holder.deleteArea.setVisibility(View.VISIBLE);
                holder.deleteClick.setOnClickListener(this);
                holder.deleteClick.setTag(pos);
            }

            // author_canvas_explain_comment：结果中，有简析/简评则显示
            if (mode == 2 && (question.hasExplanation > 0 || question.hasComment > 0)) {
                holder.explainArea.setVisibility(View.VISIBLE);
                holder.explainClick.setOnClickListener(this);
                holder.explainClick.setTag(pos);
            } else {
                holder.explainArea.setVisibility(View.GONE);
            }

            // author_canvas_review/author_canvas_score
            if (mode == 4 && ((ClusterExamContract.ClusterExamView)getPresenter()).hasMember()) {
                // 实时监控批改：有画布或录音时显示查看，并显示评分入口
                holder.canvasReview.setVisibility(View.VISIBLE);
                // Without any resource the review entry and first score text are hidden, though
                // the review area itself and the scoring entry remain.
                if (topic.resource == null) {
                    holder.canvasReviewText.setVisibility(View.GONE);
                    holder.canvasReviewClick.setVisibility(View.GONE);
                    holder.scoreText1.setVisibility(View.GONE);
                } else if (topic.resource.canvas != null
                        || (topic.resource.nonCanvas != null && topic.resource.nonCanvas.voiceRecord != null)) {
                    holder.canvasReviewText.setVisibility(View.VISIBLE);
                    holder.canvasReviewClick.setVisibility(View.VISIBLE);
                    holder.canvasReviewClick.setOnClickListener(this);
                    holder.canvasReviewClick.setTag(topic);
                    holder.scoreText1.setVisibility(View.VISIBLE);
                } else {
                    holder.canvasReviewText.setVisibility(View.GONE);
                    holder.canvasReviewClick.setVisibility(View.GONE);
                    holder.scoreText1.setVisibility(View.GONE);
                }
                // The label switches once isMarked is positive, which setMarkedScore sets.
                holder.scoreText2.setVisibility(View.VISIBLE);
                holder.scoreText2.setText((question.isMarked > 0)
                        ? getStringById(R.string.cluster_exam_canvas_click_text9) : getStringById(R.string.cluster_exam_canvas_click_text7));
                holder.scoreClick.setVisibility(View.VISIBLE);
                holder.scoreClick.setOnClickListener(this);
                holder.scoreClick.setTag(pos);
            } else {
                // 其他情况：有画布或录音则显示查看
                if (topic.resource == null) {
                    holder.canvasReview.setVisibility(View.GONE);
                } else if (topic.resource.canvas != null
                        || (topic.resource.nonCanvas != null && topic.resource.nonCanvas.voiceRecord != null)) {
                    holder.canvasReview.setVisibility(View.VISIBLE);
                    holder.canvasReviewText.setVisibility(View.VISIBLE);
                    holder.canvasReviewClick.setVisibility(View.VISIBLE);
                    holder.canvasReviewClick.setOnClickListener(this);
                    holder.canvasReviewClick.setTag(topic);
                    holder.scoreText1.setVisibility(View.GONE);
                    holder.scoreText2.setVisibility(View.GONE);
                    holder.scoreClick.setVisibility(View.GONE);
                } else {
                    holder.canvasReview.setVisibility(View.GONE);
                }
            }

            // author_canvas_operation_area：有则显示
            if (holder.explainArea.getVisibility() == View.GONE
                    && holder.canvasReview.getVisibility() == View.GONE
                    && holder.deleteArea.getVisibility() == View.GONE) {
                // Reads the visibilities set just above, so this check must stay after all three
                // blocks that set them.
                holder.operationArea.setVisibility(View.GONE);
            } else {
                holder.operationArea.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Routes clicks from all row widgets by view id. Clicks that act on a row first store its
         * position in selectedPos so the later presenter callbacks update the same row.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cluster_exam_fill_tips_text2) {
                // The answer page opens only for a non-manager in mode 1; every other combination
                // opens the explanation.
                selectedPos = (Integer) v.getTag();
                if (showType == 0 && mode == 1) {
                    ((ClusterExamContract.ClusterExamView)getPresenter()).openAnswer(questions.get(selectedPos));
                } else {
                    ((ClusterExamContract.ClusterExamView)getPresenter()).openExplanation(questions.get(selectedPos));
                }
            } else if (v.getId() == R.id.author_canvas_review_click) {
                // The review button's tag holds the Topic itself rather than a position, so
                // selectedPos is not changed.
                Topic topic = (Topic) v.getTag();
                ((ClusterExamContract.ClusterExamView)getPresenter()).openTopic(topic);
            } else if (v.getId() == R.id.author_canvas_score_click) {
                selectedPos = (Integer) v.getTag();
                ((ClusterExamContract.ClusterExamView)getPresenter()).openMarkPage(questions.get(selectedPos));
            } else if (v.getId() == R.id.author_canvas_delete_click) {
                selectedPos = (Integer) v.getTag();
                showDeleteDialog();
            } else if (v.getId() == R.id.author_canvas_explain_comment_click) {
                selectedPos = (Integer) v.getTag();
                ((ClusterExamContract.ClusterExamView) getPresenter()).openExplanation(questions.get(selectedPos));
            } else if (v.getId() == R.id.author_medias_single_pic) {
                // The single image always previews from index 0 of its media array.
                TopicMedia[] medias = (TopicMedia[]) v.getTag(R.id.view_tag);
                ((ClusterExamContract.ClusterExamView)getPresenter()).previewMedia(medias, 0);
            } else {
                // Remaining clicks come from grid images. A view without a media array under
                // view_tag_1 is ignored.
                Object tag = v.getTag(R.id.view_tag_1);
                if (tag != null && tag instanceof TopicMedia[]) {
                    final TopicMedia[] medias = (TopicMedia[]) tag;
                    // view_tag_2 holds the media index set in bindTopic, which differs from the
                    // slot in the four-image layout.
                    int index = (Integer) v.getTag(R.id.view_tag_2);
                    ((ClusterExamContract.ClusterExamView)getPresenter()).previewMedia(medias, index);
                }
            }
        }
    }
}
