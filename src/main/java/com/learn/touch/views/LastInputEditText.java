/*
 * Overrides the selection hook to move the cursor back to the end of the text after every change.
 */
package com.learn.touch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText whose cursor always stays after the last character, so input only appends or
 * deletes at the end (code entry).
 */
public class LastInputEditText extends EditText {

    public LastInputEditText(Context context) {
        super(context);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // E.g. with '123', a tap at index 1 reports (1, 1) and is moved to 3; a selected range
        // collapses to the end as well.
        int end = getText() == null ? 0 : getText().length();
        if (selStart != end || selEnd != end) {
            // setSelection calls back here with (end, end), which matches, so the recursion stops
            // after one round.
            setSelection(end);
        }
    }
}
