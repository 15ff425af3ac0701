/*
 * Draws the page body: a PDF view with a page indicator, and a discuss button. When a FileEvent
 * brings an existing path, it opens the PDF at the page last stored for this resource id and shows
 * the button. Page changes update currentPage, which hideSoftKeyboard saves under the same key.
 * The discuss button saves a snapshot of the PDF view as a JPEG in the images directory and asks
 * the fragment to open it, with a one-second lock against repeated taps.
 */
package com.learn.touch.clusterresource;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.views.ClusterPDFView;
import com.learn.touch.views.PageIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClusterResourcePdfDelegate extends ClusterResourceContract.ResourcePresenter implements View.OnClickListener,
        com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener, com.github.barteksc.pdfviewer.listener.OnPageChangeListener {

    public ClusterResourcePdfDelegate(ClusterResourceContract.ResourceView fragment) {
        super(fragment);
    }

    /**
     * Created in code rather than from the layout, then passed to the PDF view as its scroll
     * handle; loadComplete gives it the page count.
     */
    private PageIndicatorView pageIndicator;
    private ClusterPDFView pdfView;
    private TextView discussButton;

    // 阻止用户的不规范操作
    private Handler handler = new Handler();
    /**
     * 0 means taps are accepted and 1 means locked; a runnable posted on the handler resets it
     * after 1000 ms.
     */
    private volatile int clickLock = 0;

    /**
     * Last page reported by onPageChanged, starting at 0.
     */
    private int currentPage = 0;

    @Override
    public View createView(LayoutInflater inflater) {
        // The view fields are set only here, so dispatchEvent must not run before createView.
        View view = inflater.inflate(R.layout.cluster_resource_fragment, null);
        pageIndicator = new PageIndicatorView(getPresenter().getActivity());
        pdfView = (ClusterPDFView) view.findViewById(R.id.resource_pdfView);
        discussButton = (TextView) view.findViewById(R.id.resource_discuss);
        discussButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void loadComplete(int total) {
        if (pageIndicator != null) {
            pageIndicator.setPageCount(total);
        }
    }

    /**
     * Keeps the latest page so hideSoftKeyboard() can store it.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
        this.currentPage = page;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterResourceArgs.FileEvent) {
            final String path = ((ClusterResourceArgs.FileEvent) event).path;
            // A null or empty path, as sent on failure, leaves the view and button untouched.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                // Reopens at the page hideSoftKeyboard() stored under PAGE_NUM_ plus the resource id.
                showPdf(path, LTApp.resetConfiguration().getInt("PAGE_NUM_" + getPresenter().getResourceId()));
                discussButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // Drops any pending unlock runnable, then stores the current page for the next opening of
        // this resource.
        handler.removeCallbacksAndMessages(null);
        LTApp.resetConfiguration().putInt("PAGE_NUM_" + getPresenter().getResourceId(), currentPage);
    }

    private void showPdf(String path, int lastPageIndex) {
        // 用来加载pdf文件
        pdfView.fromFile(new File(path)).defaultPage(lastPageIndex).scrollHandle(pageIndicator).onPageChange(this)
                .onLoad(this).load();
        // The toast shows the page 1-based, so a stored index of 4 reads as page 5; index 0 shows
        // no toast.
        if (lastPageIndex > 0) {
            AndroidUtils.showToast((CharSequence) getString2(R.string.cluster_exam_last_page_toast, lastPageIndex + 1));
        }
    }

    private String saveSnapshot() {
        String fileName;
        // Enabling the drawing cache and then destroying it makes getDrawingCache redraw the
        // view's current content.
        pdfView.setDrawingCacheEnabled(true);
        pdfView.destroyDrawingCache();
        Bitmap snapshot = pdfView.getDrawingCache();
        // The name is the images directory plus the current time in milliseconds, with no
        // extension.
        fileName = ConfigManager.getInstance().getImagesDir() + System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(fileName));
            snapshot.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while writing yields null, which showImage ignores.
            fileName = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileName;
    }
    @Override
    public void onClick(View v) {
        // Taps on the discuss button are ignored while the lock is held.
        if (v.getId() == R.id.resource_discuss && clickLock == 0) {
            clickLock = 1;
            // The snapshot is taken and written synchronously before the fragment opens it.
            getPresenter().showImage(saveSnapshot());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLock = 0;
                }
            }, 1000);
        }
    }

}
