/*
 * Builds the scoring screen for one question and keeps the score the marker picked. createView
 * inflates the layout and wires the three score buttons, the dismiss area and the number picker to
 * this class. dispatchEvent then fills the topic list and sets up the buttons each time a question
 * is loaded or a score is submitted. Button clicks and picker changes all write selectedScore,
 * which getScore returns. createView must run before any event or click arrives, since those paths
 * use the views it stores.
 */
package com.learn.touch.clusterexammark.markdo;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.LTApp;
import com.learn.touch.topiclist.TopicListAdapter;

import java.lang.reflect.Field;

public class MarkScoreDialog extends MarkDoContract.MarkDoPresenter implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    private CustomNumberPicker scorePicker;

    private TextView minButton, midButton, maxButton;
    private View midBlank;
    private View scoreSelectArea;

    private TopicListAdapter adapter;
    /**
     * True only when the full score is 2, so the mid button stands for the fixed score 1 and never
     * opens the picker.
     */
    private boolean hasSingleMidScore = false;
    /**
     * Last chosen score, starting at 0. It is restored only when a loaded question has isMarked
     * equal to 1 and is not reset when an unmarked question loads, so it keeps its old value until
     * a button is pressed.
     */
    private int selectedScore = 0;

    public MarkScoreDialog(MarkDoContract.MarkDoView view) {
        super(view);
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public View createView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.cluster_exam_mark_do_fragment, null);

        ListView topicList = (ListView) contentView.findViewById(R.id.mark_content_list);
        // Starts with no topics; dispatchEvent fills it through updateTopics.
        adapter = new TopicListAdapter(getPresenter().getActivity(), null);
        topicList.setAdapter(adapter);

        minButton = (TextView) contentView.findViewById(R.id.mark_min_button);
        minButton.setOnClickListener(this);
        midButton = (TextView) contentView.findViewById(R.id.mark_mid_button);
        midButton.setOnClickListener(this);
        midBlank = contentView.findViewById(R.id.mark_mid_blank);
        maxButton = (TextView) contentView.findViewById(R.id.mark_max_button);
        maxButton.setOnClickListener(this);
        scoreSelectArea = contentView.findViewById(R.id.score_select_area);
        contentView.findViewById(R.id.mark_dismiss_holder).setOnClickListener(this);

        scorePicker = (CustomNumberPicker) contentView.findViewById(R.id.mark_score_picker);
        scorePicker.setOnValueChangedListener(this);
        // Hides the divider and turns off wrapping, so scrolling stops at the minimum and maximum
        // instead of cycling round.
        hideSelectionDivider(scorePicker);
        scorePicker.setWrapSelectorWheel(false);

        return contentView;
    }

    /**
     * Scans NumberPicker's declared fields for the one named mSelectionDivider and writes a
     * transparent ColorDrawable into it on the given picker. setAccessible lets reflection write a
     * non-public field. If no field has that name, the picker is left as it was. Reflection errors
     * are printed and ignored, and the loop stops after the first match.
     */
    private void hideSelectionDivider(NumberPicker picker) {
        for (Field field : NumberPicker.class.getDeclaredFields()) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(LTApp.initInstance().getResources().getColor(R.color.colorTransparent)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public int getScore() {
        return selectedScore;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Only these two event types carry question data; for any other event data stays null and
        // nothing changes.
        MarkQuestionBean.MarkQuestionData data = null;
        if (event instanceof MarkDoParams.QuestionLoadedEvent) {
            data = ((MarkDoParams.QuestionLoadedEvent) event).data;
        } else if (event instanceof MarkDoParams.ScoreSubmittedEvent) {
            data = ((MarkDoParams.ScoreSubmittedEvent) event).data;
        }
        if (data != null && data.question != null) {
            adapter.updateTopics(null, data.question.list, true);
            // A new question always starts with the picker area hidden, even if it was open for
            // the previous one.
            scoreSelectArea.setVisibility(View.GONE);

            // Min and max keep their scores in the view_tag so onClick can read the score from the
            // clicked view. For example, a 5-point question gives min tag 0 and max tag 5.
            minButton.setText(getString2(R.string.cluster_exam_mark_score_button, 0));
            minButton.setTag(R.id.view_tag, 0);
            maxButton.setText(getString2(R.string.cluster_exam_mark_score_button, data.question.score));
            maxButton.setTag(R.id.view_tag, data.question.score);

            // Mid is shown and the single-score flag cleared by default, then adjusted below for
            // the full score.
            midBlank.setVisibility(View.VISIBLE);
            midButton.setVisibility(View.VISIBLE);
            hasSingleMidScore = false;
            // With a full score of 1, only 0 and 1 exist and min and max cover both, so the mid
            // button is hidden.
            if (data.question.score == 1) {
                midBlank.setVisibility(View.GONE);
                midButton.setVisibility(View.GONE);
            } else if (data.question.score == 2) {

                // No tag is set here; onClick uses hasSingleMidScore to assign 1 instead.
                midButton.setText(getString2(R.string.cluster_exam_mark_score_button, 1));
                hasSingleMidScore = true;
            } else {
                // The picker covers only the scores strictly between 0 and full. For example, full
                // score 7 gives range 1..6, and both the start value and the mid tag are 3 (7/2 by
                // integer division).
                scorePicker.setMaxValue(data.question.score - 1);
                scorePicker.setMinValue(1);
                scorePicker.setValue(data.question.score / 2);
                midButton.setText(R.string.cluster_exam_mark_other_score);
                midButton.setTag(R.id.view_tag, data.question.score / 2);
            }
            // A marked question restores its saved score and highlights the matching button: 0
            // selects min, the full score selects max, and any other value selects mid with that
            // score in its label.
            if (data.question.isMarked == 1) {
                selectedScore = data.question.markedScore;
                minButton.setSelected(false);
                midButton.setSelected(false);
                maxButton.setSelected(false);
                if (data.question.markedScore == 0) {
                    minButton.setSelected(true);
                } else if (data.question.markedScore == data.question.score) {
                    maxButton.setSelected(true);
                } else {
                    midButton.setText(getString2(R.string.cluster_exam_mark_score_button, data.question.markedScore));
                    midButton.setSelected(true);
                }
            } else {
                // An unmarked question only clears the highlights; selectedScore keeps its
                // previous value.
                minButton.setSelected(false);
                midButton.setSelected(false);
                maxButton.setSelected(false);
            }
        }
    }

    @Override
    public boolean closeScorePicker() {
        // Returns true only if it actually hid an open picker area, and false if the area was
        // already hidden.
        if (scoreSelectArea.getVisibility() == View.VISIBLE) {
            scoreSelectArea.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Min and max read the score from the tag set in dispatchEvent. Unless mid stands for the
        // fixed 1, choosing them puts back mid's generic label in place of a picked score.
        if (v.getId() == R.id.mark_min_button) {
            selectedScore = (int) v.getTag(R.id.view_tag);
            getPresenter().showNextAction();
            minButton.setSelected(true);
            midButton.setSelected(false);
            maxButton.setSelected(false);
            if (!hasSingleMidScore) {
                midButton.setText(R.string.cluster_exam_mark_mid_button);
            }
        } else if (v.getId() == R.id.mark_mid_button) {
            // In the fixed-1 case mid just selects 1. Otherwise it takes its tag, which is the
            // midpoint or the last picker value, shows that score and opens the picker area.
            getPresenter().showNextAction();
            minButton.setSelected(false);
            midButton.setSelected(true);
            maxButton.setSelected(false);
            if (hasSingleMidScore) {
                selectedScore = 1;
            } else {
                selectedScore = (int) v.getTag(R.id.view_tag);
                midButton.setText(getString2(R.string.cluster_exam_mark_score_button, selectedScore));
                scoreSelectArea.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.mark_max_button) {
            selectedScore = (int) v.getTag(R.id.view_tag);
            getPresenter().showNextAction();
            minButton.setSelected(false);
            midButton.setSelected(false);
            maxButton.setSelected(true);
            if (!hasSingleMidScore) {
                midButton.setText(R.string.cluster_exam_mark_mid_button);
            }
        } else if (v.getId() == R.id.mark_dismiss_holder) {
            // Closes the picker area without changing selectedScore.
            scoreSelectArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Label, tag and score change together, so a later tap on mid brings back this value
        // rather than the midpoint.
        midButton.setText(getString2(R.string.cluster_exam_mark_score_button, newVal));
        midButton.setTag(R.id.view_tag, newVal);
        selectedScore = newVal;
    }
}
