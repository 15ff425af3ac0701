/*
 * Shows up to eight selectable answer options and reports which ones are selected. The layout is
 * inflated once into three parallel lists of option frames, clickable labels and marker
 * rectangles, all indexed 0 to 7. setOptions prepares an editable group whose label taps are
 * handled in onClick, and setOptionsAndAnswers shows a read-only group with markers and preset
 * selections. In onClick, type 0 keeps at most one label selected and other types allow several.
 * After each tap the listener gets the selected indexes in ascending order, or null when none is
 * selected.
 */
package com.learn.touch.clusterexam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.touch.R;

import java.util.ArrayList;
import java.util.List;

public class CheckGroup extends FrameLayout implements View.OnClickListener {

    /**
     * Entry i of buttons, labels and rectangles belongs to option i, because initViews fills all
     * three lists in the same order.
     */
    private List<FrameLayout> buttons = new ArrayList<FrameLayout>();
    private List<TextView> labels = new ArrayList<TextView>();
    private List<View> rectangles = new ArrayList<View>();

    /**
     * The second row of options, shown only when more than four options are in use.
     */
    private LinearLayout optionRow2;

    private OnChangeListener listener;

    public CheckGroup(Context context) {
        this(context, null);
    }

    public CheckGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added as the only child, so all eight options exist
        // before either setter runs.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.check_group_item, null);
        optionRow2 = (LinearLayout) rootView.findViewById(R.id.exam_button_row2);
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button1));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button2));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button3));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button4));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button5));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button6));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button7));
        buttons.add((FrameLayout) rootView.findViewById(R.id.exam_button8));
        labels.add((TextView) rootView.findViewById(R.id.exam_button1_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button2_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button3_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button4_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button5_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button6_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button7_button));
        labels.add((TextView) rootView.findViewById(R.id.exam_button8_button));
        rectangles.add(rootView.findViewById(R.id.exam_button1_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button2_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button3_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button4_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button5_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button6_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button7_rectangle));
        rectangles.add(rootView.findViewById(R.id.exam_button8_rectangle));
        addView(rootView);
    }

    /**
     * Makes the first optionNum options tappable and hides the rest while keeping their space.
     * Each active label stores type and its own index as tags for onClick. selectedIndex
     * preselects labels, so optionNum 4 with {1, 3} selects options 1 and 3.
     */
    public void setOptions(int optionNum, int type, int[] selectedIndex) {
        // optionNum 6 shows the second row, while optionNum 4 hides it.
        optionRow2.setVisibility(optionNum > 4 ? View.VISIBLE : View.GONE);
        // Listeners and selection are reset for all eight options on every call, so reusing the
        // group for another question carries nothing over.
        for (int i = 0; i < buttons.size(); i++) {
            if (i < optionNum) {
                rectangles.get(i).setVisibility(View.INVISIBLE);
                buttons.get(i).setVisibility(View.VISIBLE);
                labels.get(i).setOnClickListener(this);
                labels.get(i).setTag(R.id.view_tag_1, type);
                labels.get(i).setTag(R.id.view_tag_2, i);
                labels.get(i).setSelected(false);
            } else {
                rectangles.get(i).setVisibility(View.INVISIBLE);
                buttons.get(i).setVisibility(View.INVISIBLE);
                labels.get(i).setOnClickListener(null);
                labels.get(i).setSelected(false);
            }
        }
        if (selectedIndex != null && selectedIndex.length > 0) {
            for (int i = 0; i < selectedIndex.length; i++) {
                // The bound checked here is the label count of eight, not optionNum.
                if (selectedIndex[i] < labels.size()) {
                    labels.get(selectedIndex[i]).setSelected(true);
                }
            }
        }
    }

    /**
     * Read-only variant in which no label gets a click listener. Indexes in options reveal their
     * rectangle marker, and indexes in answers show their label as selected. For example, options
     * {2} with answers {0} marks option 2 and selects option 0.
     */
    public void setOptionsAndAnswers(int optionNum, int[] options, int[] answers) {
        optionRow2.setVisibility(optionNum > 4 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < buttons.size(); i++) {
            if (i < optionNum) {
                rectangles.get(i).setVisibility(View.INVISIBLE);
                buttons.get(i).setVisibility(View.VISIBLE);
                labels.get(i).setOnClickListener(null);
                labels.get(i).setSelected(false);
            } else {
                rectangles.get(i).setVisibility(View.INVISIBLE);
                buttons.get(i).setVisibility(View.INVISIBLE);
                labels.get(i).setOnClickListener(null);
                labels.get(i).setSelected(false);
            }
        }
        if (options != null && options.length > 0) {
            for (int i = 0; i < options.length; i++) {
                if (options[i] < rectangles.size()) {
                    rectangles.get(options[i]).setVisibility(View.VISIBLE);
                }
            }
        }
        if (answers != null && answers.length > 0) {
            for (int i = 0; i < answers.length; i++) {
                if (answers[i] < labels.size()) {
                    labels.get(answers[i]).setSelected(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only labels get this listener, and the tap toggles the label's selection before anything
        // else runs.
        if (v instanceof TextView) {
            v.setSelected(!v.isSelected());
            // These tags are set in setOptions, and the unboxing casts depend on that call having
            // tagged this label.
            int type = (int) v.getTag(R.id.view_tag_1);
            int index = (int) v.getTag(R.id.view_tag_2);
            // For type 0 every other label is cleared, so at most one stays selected, and tapping
            // the selected label again leaves none.
            if (type == 0) {
                for (int i = 0; i < labels.size(); i++) {
                    if (i == index) {
                        continue;
                    }
                    labels.get(i).setSelected(false);
                }
            }
            // Scans all eight labels in order, so labels 1 and 3 selected gives {1, 3}.
            List<Integer> selectedIndex = new ArrayList<Integer>();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).isSelected()) {
                    selectedIndex.add(i);
                }
            }
            if (listener != null) {
                // An empty selection is reported as null rather than as an empty array.
                if (selectedIndex.size() > 0) {
                    int[] indexes = new int[selectedIndex.size()];
                    for (int i = 0; i < selectedIndex.size(); i++) {
                        indexes[i] = selectedIndex.get(i);
                    }
                    listener.onChange(this, indexes);
                } else {
                    listener.onChange(this, null);
                }
            }
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Called only from onClick after a user tap, never by the setters.
     */
    public interface OnChangeListener {

        public void onChange(CheckGroup group, int[] index);

    }

}
