/*
 * Serves as the PDFView scroll handle that shows the current page as text, such as "3 of 12", in a
 * box at the top left of the PDF view. setupLayout must run first, since it places the view inside
 * the PDFView and stores the reference that destroyLayout uses. Scroll updates show it, and
 * hideDelayed hides it one second later unless another scroll update cancels that.
 */
package com.learn.touch.views;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;

public class PageIndicatorView extends RelativeLayout implements ScrollHandle {

    protected Context context;

    private int pageCount = 0;
    private PDFView pdfView;
    protected TextView textView;
    private Handler handler = new Handler();

    /**
     * Posted by hideDelayed and removed by setScroll while the indicator is visible.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PageIndicatorView(Context context) {
        super(context);
        this.context = context;
        this.textView = new TextView(context);
        this.textView.setIncludeFontPadding(false);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        this.textView.setTextColor(0xFFA0A0A0);

        // Starts INVISIBLE; the first setScroll turns that into GONE, and the next one shows it.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void destroyLayout() {
        this.pdfView.removeView(this);
    }

    @Override
    public boolean shown() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        // An empty label leaves the indicator GONE rather than showing an empty box.
        if (this.textView.getText() == null || this.textView.getText().length() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void hideDelayed() {
        this.handler.postDelayed(hideRunnable, 1000);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public void setPageNum(int page) {
        String text;
        // Without a page count only the number is shown: page 3 gives "3", or "3 of 12" with 12
        // pages.
        if (this.pageCount > 0) {
            text = page + " of " + this.pageCount;
        } else {
            text = String.valueOf(page);
        }
        // The text is replaced only when equals reports that the current text differs.
        if (!this.textView.getText().equals(text)) {
            this.textView.setText(text);
        }
    }

    @Override
    public void setScroll(float position) {
        if (getVisibility() == View.INVISIBLE) {
            hide();
        } else if (shown()) {
            this.handler.removeCallbacks(this.hideRunnable);
        } else {
            show();
        }
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        removeAllViews();
        // -2 is WRAP_CONTENT and -1 means true for the centering rule.
        LayoutParams lp = new LayoutParams(-2, -2);
        lp.setMargins(AndroidUtils.dipToPx(10f), AndroidUtils.dipToPx(7f),
                AndroidUtils.dipToPx(10f), AndroidUtils.dipToPx(7f));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(this.textView, lp);
        setBackgroundResource(R.drawable.pdf_indicator_left);
        lp = new LayoutParams(-2, -2);
        lp.setMargins(AndroidUtils.dipToPx(10f), AndroidUtils.dipToPx(10f), 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pdfView.addView(this, lp);
        // The reference is stored only here, so destroyLayout needs this call first.
        this.pdfView = pdfView;
    }
}
