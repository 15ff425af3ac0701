/*
 * Gives every app page a shared frame: a toolbar with title and close button, a tip layer for
 * loading, error, login and invalid states, and a content area filled by the subclass through
 * createContentView. onCreateView builds the frame once per instance and reuses it, setPageState
 * chooses whether a tip or the content is visible, and tapping the error tip switches to loading
 * and calls startLoad. Subclasses override startLoad and stopLoad for their own loading, and
 * onDestroy calls stopLoad before the fragment goes away.
 */
package com.learn.touch.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.touch.R;

public abstract class BaseFragment extends com.learn.lib.app.BaseFragment implements View.OnClickListener {
    private View rootView;
    private ImageView titleView;
    private Toolbar toolbar;
    private TextView titleText;
    private FrameLayout tipLayout;
    private TextView tipLoading;
    private View tipError;
    private View tipLogin;
    private View tipInvalid;
    private View content;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState);

    /**
     * Each handled state shows one tip with the tip layer, or only the content for NORMAL. Nothing
     * happens before onCreateView has found the tip views, and EMPTY has no case, so it leaves
     * visibility unchanged.
     */
    protected void setPageState(final PageState state) {
        if (tipInvalid != null && tipLoading != null && tipError != null && tipLayout != null) {
            switch (state) {
                case NORMAL:
                    tipInvalid.setVisibility(View.GONE);
                    tipLoading.setVisibility(View.GONE);
                    tipError.setVisibility(View.GONE);
                    tipLogin.setVisibility(View.GONE);
                    tipLayout.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    break;
                case LOADING:
                    tipInvalid.setVisibility(View.GONE);
                    tipLoading.setVisibility(View.VISIBLE);
                    tipError.setVisibility(View.GONE);
                    tipLogin.setVisibility(View.GONE);
                    tipLayout.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    break;
                case LOAD_FAILED:
                    tipInvalid.setVisibility(View.GONE);
                    tipLoading.setVisibility(View.GONE);
                    tipError.setVisibility(View.VISIBLE);
                    tipLogin.setVisibility(View.GONE);
                    tipLayout.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    break;
                case NEED_LOGIN:
                    tipInvalid.setVisibility(View.GONE);
                    tipLoading.setVisibility(View.GONE);
                    tipError.setVisibility(View.GONE);
                    tipLogin.setVisibility(View.VISIBLE);
                    tipLayout.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    break;
                case INVALID:
                    tipInvalid.setVisibility(View.VISIBLE);
                    tipLoading.setVisibility(View.GONE);
                    tipError.setVisibility(View.GONE);
                    tipLogin.setVisibility(View.GONE);
                    tipLayout.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Appends the percentage to the loading text, so 40 gives the loading string followed by "
     * 40%". Requires the tip views from onCreateView.
     */
    protected void showLoadingProgress(int progress) {
        tipLoading.setText(LTApp.initInstance().getString(R.string.loading_text)
                + " " + progress + "%");
    }

    protected void startLoad() {
    }

    protected void stopLoad() {
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected ImageView getCoverImage() {
        return titleView;
    }

    protected TextView getTitleView() {
        return titleText;
    }

    /**
     * Only the error tip is given this listener here; a tap shows the loading state first and then
     * restarts loading.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.tip_error) {
            setPageState(PageState.LOADING);
            startLoad();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // The frame is inflated once per fragment instance. On later calls the cached view is
        // detached from its old parent first, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mvp_base_fragment, container, false);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            titleText = (TextView) rootView.findViewById(R.id.toolbar_title);
            titleView = (ImageView) rootView.findViewById(R.id.toolbar_close);
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The close button first lets onBackPressed2 handle it and closes the page
                    // only when that returns false.
                    if (!onBackPressed2()) {
                        closePage();
                    }
                }
            });
            tipLayout = (FrameLayout) rootView.findViewById(R.id.tip_layout);
            tipLoading = (TextView) tipLayout.findViewById(R.id.tip_loading);
            tipError = tipLayout.findViewById(R.id.tip_error);
            tipError.setOnClickListener(this);
            tipInvalid = tipLayout.findViewById(R.id.tip_invalid);
            tipLogin = tipLayout.findViewById(R.id.tip_need_login);
            // The content goes in at index 0 so it sits below the tip layer, and it takes the tip
            // layer's layout params so both cover the same area. A null content leaves the area
            // empty.
            content = createContentView(inflater, container, savedInstanceState);
            if (content != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipLayout
                        .getLayoutParams();
                ((FrameLayout) rootView
                        .findViewById(R.id.content_layout)).addView(content, 0, params);
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    public void onDestroy() {
        stopLoad();
        super.onDestroy();
    }

    public enum PageState {
        INVALID,
        NORMAL,
        NEED_LOGIN,
        LOADING,
        LOAD_FAILED,
        EMPTY
    }
}
