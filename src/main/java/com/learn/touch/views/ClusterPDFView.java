package com.learn.touch.views;

import android.content.Context;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

public class ClusterPDFView extends PDFView {

    private int endSpacing = 0;

    public ClusterPDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Adds endSpacing to super.a() only while the view swipes vertically; with the default 0 nothing changes.
     */
    @Override
    protected float a() {
        if (isSwipeVertical()) {
            return super.a() + this.endSpacing;
        }
        return super.a();
    }

    public void setEndSpacing(int endSpacing) {
        this.endSpacing = endSpacing;
    }
}
