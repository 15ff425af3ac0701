/*
 * Hosts a WebView page whose address and title arrive as the url and title query parameters of the
 * hosting activity's intent data. onCreate reads them, createContentView sets up the WebView with
 * its two clients and loads the address, and onActivityCreated puts the title in the title view.
 * The chrome client moves HTML5 full-screen content into frameLayout in place of the WebView,
 * hiding the toolbar and making the window full-screen. hideCustomView undoes that, and back
 * presses go through it first. Pause and resume are passed on to the WebView, with exceptions only
 * printed.
 */
package com.learn.touch.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.tools.ContextUtils;

public class WebFragment extends BaseFragment implements View.OnClickListener {

	private WebView webView;
	private ProgressBar progressBar;
	private FrameLayout frameLayout;

	/**
	 * Set together with customView while custom content is on screen; non-null means full-screen
	 * mode is active.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View customView;

	private String title;
	private String url;

	// 设置是否全屏
	private void setFullscreen(int visibility) {
		// FLAG_FULLSCREEN is also the mask, so View.VISIBLE clears the flag and any other value
		// sets it.
		getActivity().getWindow().setFlags(visibility == View.VISIBLE ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Returns true whenever custom content was held, even if restoring threw. The fields are
	 * cleared only after the views are restored, so after a successful call a second call returns
	 * false.
	 */
	private boolean hideCustomView() {
		if (customViewCallback != null) {
			try {
				frameLayout.removeView(customView);
				customViewCallback.onCustomViewHidden();
				getToolbar().setVisibility(View.VISIBLE);
				setFullscreen(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				customViewCallback = null;
				customView = null;
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.web_fragment, container, false);
		frameLayout = (FrameLayout) view.findViewById(R.id.frame_layout);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		webView = (WebView) view.findViewById(R.id.web_view);
		AndroidUtils.secureWebView(webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true); // 支持js
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true); // 支持DOM存储
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.setWebViewClient(webViewClient); // 本地响应网页URL
		webView.setWebChromeClient(webChromeClient); // 进度条与全屏视频
		// url is filled in onCreate; when it is empty nothing loads, and onCreate has already
		// shown a toast.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}

		return view;
	}

	@Override
	public String getPageName() {
		return "web";
	}

	@Override
	public boolean onBackPressed2() {
		// Returns hideCustomView's result: true only when full-screen custom content was open and
		// has now been closed.
		return hideCustomView();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!TextUtils.isEmpty(title)) {
			getTitleView().setText(title);
		}
	}

	@Override
	public void onClick(final View v) {

	}

	private final WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(final WebView view, final String newUrl, final Bitmap favicon) {
			AndroidUtils.debugPrint("---> onPageStarted: " + newUrl);
			super.onPageStarted(view, newUrl, favicon);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String newUrl) {
			AndroidUtils.debugPrint("---> shouldOverrideUrlLoading: " + newUrl);
			// Returning false lets the WebView load every navigated link itself, inside this view.
			return false;
		}

	};

	private final WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onHideCustomView() {
			hideCustomView();
		}

		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			progressBar.setProgress(newProgress);
			// Above 95 the bar hides: 96 hides it, 95 still shows it. A later load reporting low
			// progress shows it again.
			if (newProgress > 95) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onShowCustomView(final View view, final CustomViewCallback callback) {
			// Only one custom view at a time: a second request is refused at once by reporting it
			// hidden.
			if (customViewCallback != null) {
				callback.onCustomViewHidden();
			} else {
				frameLayout.addView(view, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				getToolbar().setVisibility(View.GONE);
				setFullscreen(View.GONE);
				webView.setVisibility(View.GONE);
				// Stored so hideCustomView, reached by back press or onHideCustomView, can remove
				// the view and notify the page.
				customViewCallback = callback;
				customView = view;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri data = getActivity().getIntent().getData();
		if (data != null) {
			// With no intent data, title and url both stay null.
			title = data.getQueryParameter("title");
			url = data.getQueryParameter("url");
		}
		if (TextUtils.isEmpty(url)) {
			AndroidUtils.showToastById(R.string.web_url_null);
		}
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeAllViews();
				webView.setVisibility(View.GONE);
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		try {
			if (webView != null && (!ContextUtils.isContextAlive(webView.getContext()) || !getActivity().isFinishing())) {
				webView.onPause();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (webView != null) {
				// Resumes the WebView's work paused in onPause.
				webView.onResume();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
