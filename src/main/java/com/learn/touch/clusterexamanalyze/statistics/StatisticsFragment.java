/*
 * Shows the exam statistics as a web page inside the analysis tabs. onCreate reads examId from the
 * activity's opening address, and onActivityCreated hides the toolbar and then either marks the
 * page invalid or starts the request. On success the returned address is loaded in the WebView
 * after cookies are synced, the data is kept for view recreation, and the title goes to the
 * registered TitleCallback. The WebChromeClient's progress then hides the progress bar and returns
 * the page to its normal state.
 */
package com.learn.touch.clusterexamanalyze.statistics;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.BaseFragment.PageState;
import com.learn.touch.app.LTApp;
import com.learn.touch.clusterexamanalyze.ClusterExamAnalyzeBean;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.ContextUtils;

import java.util.HashMap;
import java.util.Map;

public class StatisticsFragment extends BaseFragment implements RequestExecutor {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Data from the last successful response; kept so that createContentView can reload the page
     * after the view is recreated.
     */
    private ClusterExamAnalyzeBean.ClusterExamAnalyzeData analyzeData;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.web_fragment, container, false);
        progressBar = (ProgressBar) ret.findViewById(R.id.progress_bar);
        webView = (WebView) ret.findViewById(R.id.web_view);
        AndroidUtils.secureWebView(webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Script and DOM storage are on so the page can run, wide viewport with overview mode fits
        // it to the screen width, and zoom is off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // analyzeData is set only after a successful request. If the view is recreated after that,
        // the stored address is reloaded here; otherwise loading waits for onSuccess.
        if(analyzeData != null){
            AndroidUtils.syncCookies(getActivity(), analyzeData.analyseUrl);
            webView.loadUrl(analyzeData.analyseUrl);
        }
        return ret;
    }

    @Override
    public String getPageName() {
        return "cluster_exam_analyze_statistics";
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Answers to a request that startLoad has since replaced are ignored.
        if(request != this.request){
            return;
        }
        ClusterExamAnalyzeBean examAnalyzeBean =  (ClusterExamAnalyzeBean) response.getData();
        // An empty body leaves the page in its loading state with no message.
        if(examAnalyzeBean == null || examAnalyzeBean.data == null){
            return;
        }
        // syncCookies runs before loadUrl, so whatever it sets is in place when the page request
        // starts.
        AndroidUtils.syncCookies(getActivity(), examAnalyzeBean.data.analyseUrl);
        webView.loadUrl(examAnalyzeBean.data.analyseUrl);
        analyzeData = examAnalyzeBean.data;
        // The title goes to the host only if a listener is set; ClusterExamAnalyzeFragment sets
        // itself when it creates or restores this page.
        if(titleListener != null){
            titleListener.setTitle(examAnalyzeBean.data.title);
        }
    }

    /**
     * Shows the server's error text and switches the page to its failed state; stale requests are
     * ignored, as in onSuccess.
     */
    @Override
    public void onFailure(Request request, Response response) {
        if(request != this.request){
            return;
        }
        AndroidUtils.showToast(response.getErrmsg());
        setPageState(PageState.LOAD_FAILED);
    }

    @Override
    public void startLoad() {
        // Any earlier request is cancelled the same way stopLoad does it, before a new request
        // replaces it.
        if(request != null){
            LTApp.initInstance().getHttpService().cancel(request, this, true);
        }

        // The only parameter is examId, which onCreate reads.
        String baseUrl = ApiConfig.getInstance().getBaseUrl();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("examId", examId);
        request = HttpRequest.newGet(baseUrl + "/group/exam/analyse", params, ClusterExamAnalyzeBean.class);
        LTApp.initInstance().getHttpService().execute(request, this);
    }

    @Override
    public void stopLoad() {
        if(request != null){
            LTApp.initInstance().getHttpService().cancel(request, this, true);
        }
    }

    /**
     * Runs after onCreate, so examId is already read; an empty id sends no request and the page
     * shows its invalid state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        if(TextUtils.isEmpty(examId)){
            setPageState(PageState.INVALID);
        }else{
            setPageState(PageState.LOADING);
            startLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without data on the activity's intent, examId stays null and onActivityCreated marks the
        // page invalid.
        Uri data = getActivity().getIntent().getData();
        if(data != null){
            examId = data.getQueryParameter("examId");
        }
    }

    /**
     * Detaches the WebView by clearing its parent, which removes any sibling views as well, and
     * hides it before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if(webView != null && webView.getParent() != null){
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.setVisibility(View.GONE);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        try{
            if (webView != null) {
                // The WebView is paused unless its context is alive while the activity is
                // finishing; any exception here is printed and does not stop super.onPause.
                if (!ContextUtils.isContextAlive(webView.getContext()) || !getActivity().isFinishing()) {
                    webView.onPause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (webView != null){
                webView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * examId comes from onCreate; request is the latest request sent, and the callbacks compare
     * against it by identity.
     */
    private String examId;
    private Request request;
    /**
     * Kept only in this field, so the host sets it again on pages that the fragment manager
     * restores.
     */
    private TitleCallback titleListener;

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AndroidUtils.debugPrint("---> onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
        }

        // Any SSL error cancels that load instead of letting it go on.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        // Returning false lets the WebView open every link itself, inside this page.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AndroidUtils.debugPrint("---> shouldOverrideUrlLoading: " + url);
            return false;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // At 91 or more the bar hides and the page is set to normal; at 90 or less the bar
            // shows and the page stays in its earlier state.
            if(newProgress > 90){
                progressBar.setVisibility(View.GONE);
                setPageState(PageState.NORMAL);
            }else{
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Receives the page title from a successful response; ClusterExamAnalyzeFragment implements
     * it.
     */
    public interface TitleCallback{
        void setTitle(String title);
    }

    public void setTitleListener(TitleCallback titleListener) {
        this.titleListener = titleListener;
    }
}
