/*
 * Shows one document item as a PDF and downloads it to a local file the first time it is viewed.
 * onCreate works out the local path from the item id; onActivityCreated either opens an existing
 * file at once or starts a download through the app's file service and shows the loading state.
 * Download progress updates the loading text, success opens the file at the remembered page, and
 * failure shows a toast and the error tip, whose tap retries through startLoad. The page indicator
 * receives the page count once the PDF has loaded.
 */
package com.learn.touch.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.data.file.download.GetRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.views.ClusterPDFView;
import com.learn.touch.views.PageIndicatorView;

import java.io.File;

public class DocsPageFragment extends BaseFragment implements OnLoadCompleteListener,
        OnPageChangeListener, FileListener {
    private TopicMedia media = null;
    private String localPath = null;
    private int currentPage = 0;
    private ClusterPDFView pdfView;
    private PageIndicatorView pageView;
    private FileRequest loadRequest;

    public static DocsPageFragment newInstance(TopicMedia media) {
        DocsPageFragment fragment = new DocsPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the file at the given page, using the indicator as scroll handle and this fragment for
     * page changes and load completion.
     */
    private void loadPdf(String pdfFile, int page) {
        pdfView.fromFile(new File(pdfFile)).defaultPage(page).scrollHandle(pageView).onPageChange(
                (OnPageChangeListener) this).onLoad(
                (OnLoadCompleteListener) this).load();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.docs_page_fragment, container, false);
        pdfView = (ClusterPDFView) root.findViewById(R.id.docs_pdfView);
        // The indicator is created in code rather than taken from the layout and is attached only
        // as the viewer's scroll handle.
        pageView = new PageIndicatorView(getActivity());
        return root;
    }

    @Override
    public String getPageName() {
        return "docs_page";
    }

    @Override
    public void loadComplete(int pageCount) {
        if (pageView != null) {
            pageView.setPageCount(pageCount);
        }
    }

    @Override
    public void onPageChanged(int currentPage, int totalPage) {
        // Remembered so a later reopen, such as after a retried download, starts on the page last
        // shown.
        this.currentPage = currentPage;
    }

    @Override
    public void onProgress(FileRequest request, int done, int total) {
        // Integer percentage: 512 of 2048 gives 25.
        showLoadingProgress(done * 100 / total);
    }

    @Override
    public void onSuccess(FileRequest request, FileResult result) {
        loadPdf(localPath, currentPage);
        setPageState(PageState.NORMAL);
    }

    @Override
    public void onFailure(FileRequest request, FileResult result) {
        AndroidUtils.showToast(result.getErrorMessage());
        setPageState(PageState.LOAD_FAILED);
    }

    @Override
    protected void startLoad() {
        // Cancels any earlier download first so this fragment has only one request running; a tap
        // on the error tip reaches here through BaseFragment.onClick.
        if (loadRequest != null) {
            LTApp.initInstance().getFileService().cancel(loadRequest, this, true);
        }
        // Downloads into localPath, the file onActivityCreated checks, so later views open it
        // without downloading.
        loadRequest = GetRequest.create(media.url, localPath);
        LTApp.initInstance().getFileService().execute(loadRequest, this);
    }

    @Override
    protected void stopLoad() {
        if (loadRequest != null) {
            LTApp.initInstance().getFileService().cancel(loadRequest, this, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        // An existing file at localPath is taken as already downloaded and opened directly.
        if (new File(localPath).exists()) {
            loadPdf(localPath, currentPage);
            setPageState(PageState.NORMAL);
        } else {
            startLoad();
            setPageState(PageState.LOADING);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            closePage();
        } else {
            media = (TopicMedia) args.getSerializable("media");
            if (media == null) {
                closePage();
            } else {
                // The local path comes from the item id, so the same id always maps to the same
                // stored file.
                localPath = ConfigManager.getInstance().getResourcePath(media.id);
            }
        }
    }
}
