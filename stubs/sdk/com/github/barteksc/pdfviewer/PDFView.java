/*
 * Stand-in for the PDFView of the AndroidPdfViewer library (com.github.barteksc), whose page
 * renderer is native and not served. It keeps the library's calls the app makes: it reads the file,
 * counts its pages from the PDF page objects, shows one page at a time (a white sheet with its
 * number: no content is rendered), turns pages by jumpTo or a vertical swipe, and reports to the
 * listeners and the scroll handle as the library does.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;
    private boolean swipeVertical = true;
    private boolean swipeEnabled = true;
    private float downY;
    private OnPageChangeListener pageChangeListener;
    private ScrollHandle scrollHandle;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    /**
     * Length of the whole document along the swipe direction, in pixels (the name under which the
     * app's ClusterPDFView overrides it).
     */
    protected float a() {
        return (float) pageCount * (swipeVertical ? getHeight() : getWidth());
    }

    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pageCount - 1));
        boolean changed = page != currentPage;
        currentPage = page;
        if (scrollHandle != null) {
            scrollHandle.setPageNum(page + 1);
            scrollHandle.setScroll(pageCount > 1 ? (float) page / (pageCount - 1) : 0f);
        }
        invalidate();
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageChanged(page, pageCount);
        }
    }

    /**
     * Turns at most one page per gesture, and only when the finger travels more than a fifth of
     * the view's length between down and up. On a 1000 px tall view, it must move more than 200 px
     * up for the next page. The library instead scrolls with the finger, flings and zooms.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || pageCount == 0) {
            return super.onTouchEvent(event);
        }
        float pos = swipeVertical ? event.getY() : event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = pos;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float delta = pos - downY;
            float step = (swipeVertical ? getHeight() : getWidth()) / 5f;
            if (delta < -step) {
                jumpTo(currentPage + 1);
            } else if (delta > step) {
                jumpTo(currentPage - 1);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.WHITE);
        int margin = getWidth() / 20;
        canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getResources().getDisplayMetrics().density * 16);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
    }

    static int countPages(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        Matcher matcher = PAGE_OBJECT.matcher(new String(out.toByteArray(), "ISO-8859-1"));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private ScrollHandle handle;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;
        private boolean swipe = true;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            handle = scrollHandle;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRender = listener;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            swipe = enableSwipe;
            return this;
        }

        /**
         * Reads the document and shows its default page; the listeners hear of it from the main
         * thread, after this call returns, as with the library's asynchronous load.
         */
        public void load() {
            final int pages;
            try {
                pages = countPages(file);
            } catch (IOException e) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (scrollHandle != null) {
                        scrollHandle.destroyLayout();
                    }
                    pageCount = pages;
                    currentPage = -1;
                    swipeEnabled = swipe;
                    scrollHandle = handle;
                    pageChangeListener = onPageChange;
                    if (scrollHandle != null) {
                        scrollHandle.setupLayout(PDFView.this);
                    }
                    if (onLoad != null) {
                        onLoad.loadComplete(pages);
                    }
                    jumpTo(defaultPage);
                    if (onRender != null) {
                        onRender.onInitiallyRendered(pages, getWidth(), getHeight());
                    }
                }
            });
        }
    }
}
