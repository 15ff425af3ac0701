/*
 * Extends ListView with a pull-down header refresh and an automatic load-more near the end of the
 * list, both reported through one OnRefreshListener with a page number. Touch events move the
 * header's top margin and switch it between pull, release and refreshing states. On release, a
 * HeaderScroller run opens the header and then calls onRefresh(1). The scroll listener asks for
 * the current page once the end of the list is near. The caller must end every load with
 * onLoadComplete, onLoadFailed or onLoadFinished, since loadingMore and the REFRESHING state block
 * new loads until then.
 */
package com.learn.touch.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.learn.touch.R;

/**
 * 1.default pull to refresh from the top of listView.
 * 2.set onRefreshListener to create logic that refresh from the bottom of listView
 */
public class PTRListView extends ListView {
    /**
     * Receives both header refreshes (always page 1) and load-more requests (the current page).
     */
    public interface OnRefreshListener {
        void onRefresh(int page);
    }

    /**
     * Chooses which of the two triggers are active; the default is REFRESH_FROM_BOTH.
     */
    public enum RefreshMode {
        REFRESH_ONLY_HEADER,
        REFRESH_ONLY_FOOTER,
        REFRESH_FROM_BOTH
    }

    /**
     * Header states: dragged but below the threshold, dragged past margin 0, or refreshing.
     */
    private enum RefreshState {
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING
    }

    private View headerView;
    private LinearLayout otherViewContainer;
    private RelativeLayout headerContainer;
    private TextView statusText;
    private ImageView arrowImage;
    private ProgressBar progressBar;
    private RotateAnimation flipAnimation;
    private RotateAnimation reverseFlipAnimation;

    /**
     * Finger Y at the last event while a header drag is tracked; -1 means this gesture may not
     * move the header, and 0 means tracking has not started yet.
     */
    private float lastTouchY;
    /**
     * Mirrors the header container's current top margin so that drag offsets can be added to it.
     */
    private int headerMargin;
    private RefreshState state;
    private RefreshMode refreshMode = RefreshMode.REFRESH_FROM_BOTH;
    private HeaderScroller headerScroller;

    private AbsListView.OnScrollListener userScrollListener;
    private OnRefreshListener refreshListener;
    private volatile boolean loadingMore;
    /**
     * Set by onLoadFinished to stop load-more until the next header refresh clears it.
     */
    private volatile boolean loadBlocked;
    private Handler mainHandler;
    /**
     * Next page for load-more; reset to 1 by a header refresh and raised by onLoadComplete.
     */
    private int page = 1;
    
    public PTRListView(Context context) {
        super(context);
        initView();
    }

    public PTRListView(Context context, AttributeSet set) {
        super(context, set);
        initView();
    }

    public PTRListView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initView();
    }

    private void initView() {
        mainHandler = new Handler(Looper.getMainLooper());
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.ptr_header, null);

        otherViewContainer = (LinearLayout) headerView.findViewById(R.id.ptr_other_view);
        headerContainer = (RelativeLayout) headerView.findViewById(R.id.ptr_header_view);
        statusText = (TextView) headerView.findViewById(R.id.ptr_txt_view);
        arrowImage = (ImageView) headerView.findViewById(R.id.ptr_image_view);
        progressBar = (ProgressBar) headerView.findViewById(R.id.ptr_spinner_view);

        // This starting value comes from a dimension resource and is not applied to the layout
        // here.
        headerMargin = getResources().getDimensionPixelSize(R.dimen.ptr_head_loading_margin_top);

        flipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);
        reverseFlipAnimation = new RotateAnimation(-180, 0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);

        addHeaderView(headerView);
        setHeaderDividersEnabled(false);
        setState(RefreshState.PULL_TO_REFRESH);
        // Calls super directly because the override below only stores the user's listener, so the
        // internal listener stays installed and forwards events to it.
        super.setOnScrollListener(new InternalScrollListener());
    }

    /**
     * use animation to header view, while finishing refresh or loading.
     */
    private void scrollHeaderToTarget() {
        int from, to;
        if (state == RefreshState.REFRESHING) {
            // Starts from the header height left over beyond its two containers, whatever state is
            // set.
            from = headerView.getHeight() - headerContainer.getHeight() - otherViewContainer.getHeight();
            to = 0;
        } else {
            from = headerView.getHeight() - headerContainer.getHeight() - otherViewContainer.getHeight();
            // A hidden header sits fully above the top, so its margin is minus its own height.
            to = -headerContainer.getHeight();
        }
        // Stops a running scroller first so that two runs never move the margin at once.
        if (headerScroller != null) {
            headerScroller.stop();
        }
        headerScroller = new HeaderScroller(from, to);
        post(headerScroller);
    }

    private void resetHeader() {
        if (getFirstVisiblePosition() > 0) {
            setHeaderMargin(-headerContainer.getHeight());
            setState(RefreshState.PULL_TO_REFRESH);
        } else {
            scrollHeaderToTarget();
        }
    }

    /**
     * Animates the header margin from fromMargin to toMargin over 300 ms, reposting itself every
     * 20 ms on the view's queue, then acts on the state set at that time.
     */
    private class HeaderScroller implements Runnable {
        final int duration = 300;
        final int frameDelay = 20;
        private int fromMargin;
        private int toMargin;
        private Interpolator interpolator;
        private boolean isRunning = true;
        private long startTime = -1;
        private int currentMargin = -1;

        private HeaderScroller(int from, int to) {
            fromMargin = from;
            toMargin = to;
            interpolator = new AccelerateDecelerateInterpolator();
        }

        private void stop() {
            isRunning = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            // The first run only records the start time; the margin first moves on the next frame.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                // Progress is kept in thousandths and clamped to 0..1000: after 150 ms of 300 it
                // is 500, AccelerateDecelerate gives 0.5, so a move from 120 to 0 sets the margin
                // to 60.
                long finishPercentage = (System.currentTimeMillis() - startTime) * 1000 / duration;
                finishPercentage = Math.max(Math.min(finishPercentage, 1000), 0);
                int expectedMargin = fromMargin - toMargin;
                int realMargin = Math.round(interpolator.getInterpolation(finishPercentage / 1000f) * expectedMargin);
                currentMargin = fromMargin - realMargin;
                setHeaderMargin(currentMargin);
            }
            // At progress 1000 the interpolated offset equals the full distance, so currentMargin
            // reaches toMargin and the reposting ends.
            if (isRunning && toMargin != currentMargin) {
                postDelayed(this, frameDelay);
            } else {
                // Setting PULL_TO_REFRESH again restores the arrow and text, because the load
                // callbacks change state without calling setState.
                if (state == RefreshState.PULL_TO_REFRESH) {
                    setState(RefreshState.PULL_TO_REFRESH);
                } else if (state == RefreshState.REFRESHING) {
                    // The refresh starts only after the header has finished opening; page is reset
                    // and load-more unblocked before the listener runs.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            page = 1;
                            loadBlocked = false;
                            if (refreshListener != null) {
                                refreshListener.onRefresh(page);
                            }
                        }
                    });
                }
            }
        }
    }

    private class InternalScrollListener implements OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // load more once the end of the list is within 9 items
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 9) {
                // An empty list also meets the condition, since 0 >= -9.
                triggerLoadMore();
            }
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    }

    /**
     * Requests the current page unless the mode is header-only, a load or refresh is running, or
     * loading has been blocked.
     */
    private void triggerLoadMore() {
        if (refreshMode != RefreshMode.REFRESH_ONLY_HEADER && !isLoading() && !loadBlocked) {
            // Set before the callback so the many onScroll calls that follow don't request the
            // same page again.
            loadingMore = true;
            if (refreshListener != null) {
                refreshListener.onRefresh(page);
            }
        }
    }

    /**
     * Moves the header by its container's top margin and keeps headerMargin in step.
     */
    private void setHeaderMargin(int margin) {
        MarginLayoutParams mlp = (MarginLayoutParams) headerContainer.getLayoutParams();
        mlp.setMargins(0, margin, 0, 0);
        headerContainer.setLayoutParams(mlp);
        headerMargin = margin;
    }

    /**
     * Updates the spinner, arrow and text for the new state; REFRESHING also stops the arrow's
     * flip animation.
     */
    private void setState(RefreshState newState) {
        state = newState;
        if (state == RefreshState.PULL_TO_REFRESH) {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_pull_to_refresh));
        } else if (state == RefreshState.RELEASE_TO_REFRESH) {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_release_to_refresh));
        } else if (state == RefreshState.REFRESHING) {
            progressBar.setVisibility(View.VISIBLE);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_refreshing));
        }
    }

    /**
     * True while either a header refresh or a load-more is waiting for its result.
     */
    public boolean isLoading() {
        return state == RefreshState.REFRESHING || loadingMore;
    }

    /**
     * Raises the page after both kinds of load: a refresh asked for page 1, so the next load-more
     * asks for page 2.
     */
    public void onLoadComplete() {
        page++;
        if (state == RefreshState.REFRESHING) {
            // The state is set directly so that the closing scroller targets the hidden position,
            // and its end step restores the visuals.
            state = RefreshState.PULL_TO_REFRESH;
            resetHeader();
        } else if (loadingMore) {
            loadingMore = false;
        }
    }

    /**
     * Ends the running load like onLoadComplete but keeps the page, so the same page is requested
     * again.
     */
    public void onLoadFailed() {
        if (state == RefreshState.REFRESHING) {
            state = RefreshState.PULL_TO_REFRESH;
            resetHeader();
        } else if (loadingMore) {
            loadingMore = false;
        }
    }

    /**
     * no more data: loading more is blocked until the next refresh
     */
    public void onLoadFinished() {
        // Blocks load-more until the next header refresh reaches its callback.
        loadBlocked = true;
        if (state == RefreshState.REFRESHING) {
            state = RefreshState.PULL_TO_REFRESH;
            resetHeader();
        } else if (loadingMore) {
            loadingMore = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Each branch only changes the header; every event still goes to the ListView below.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Header dragging can only begin at the top of the list and outside footer-only
                // mode.
                if (getFirstVisiblePosition() == 0) {
                    if (refreshMode == RefreshMode.REFRESH_ONLY_FOOTER) {
                        lastTouchY = -1;
                    } else {
                        lastTouchY = e.getY();
                    }
                } else {
                    lastTouchY = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Starts tracking when the list reaches the top during a gesture, or after a
                // previous release left lastTouchY at 0.
                if (lastTouchY <= 0 && getFirstVisiblePosition() == 0) {
                    if (refreshMode == RefreshMode.REFRESH_ONLY_FOOTER) {
                        lastTouchY = -1;
                    } else {
                        lastTouchY = e.getY();
                    }
                } else if (lastTouchY > 0 && getFirstVisiblePosition() == 0) {
                    // Downward moves are damped: a 48 px finger move adds 20 px of margin, while
                    // upward moves count in full.
                    float yOffset = e.getY() - lastTouchY;
                    if (yOffset > 0) {
                        yOffset = yOffset / 2.4f;
                    }
                    lastTouchY = e.getY();
                    int newMargin = Math.round(yOffset + headerMargin);
                    // The margin never goes below minus the container height, where the header is
                    // fully hidden.
                    newMargin = Math.max(newMargin, -headerContainer.getHeight());

                    // While refreshing, the header stays put even though the touch is still
                    // tracked.
                    if (newMargin != headerMargin && state != RefreshState.REFRESHING) {
                        setHeaderMargin(newMargin);
                        // Crossing margin 0 switches between pull and release, and the arrow flips
                        // in the matching direction.
                        if (state == RefreshState.PULL_TO_REFRESH && headerMargin > 0) {
                            setState(RefreshState.RELEASE_TO_REFRESH);
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(flipAnimation);
                        } else if (state == RefreshState.RELEASE_TO_REFRESH && headerMargin < 0) {
                            setState(RefreshState.PULL_TO_REFRESH);
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(reverseFlipAnimation);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only gestures that were allowed to drag the header act here; lastTouchY then
                // returns to 0, so the next move starts tracking again.
                if (lastTouchY != -1) {
                    lastTouchY = 0;
                    // A header refresh is not started while a load-more is running.
                    if (state == RefreshState.RELEASE_TO_REFRESH && loadingMore) {
                        // A load-more is still running, so the header is hidden without refreshing.
                        arrowImage.clearAnimation();
                        setState(RefreshState.PULL_TO_REFRESH);
                        resetHeader();
                    } else if (state == RefreshState.RELEASE_TO_REFRESH) {
                        // The refresh callback fires when the scroller has opened the header, not
                        // here.
                        setState(RefreshState.REFRESHING);
                        scrollHeaderToTarget();
                    } else if (state == RefreshState.PULL_TO_REFRESH) {
                        resetHeader();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture closes the header only if it had not passed the release
                // threshold.
                if (lastTouchY != -1 && state == RefreshState.PULL_TO_REFRESH) {
                    resetHeader();
                    lastTouchY = 0;
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    public void setHeaderBackgroundColor(int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
        }
    }

    /**
     * Each call adds one more view to the header's extra container.
     */
    public void setHeaderView(View customHeaderView) {
        if (otherViewContainer != null) {
            otherViewContainer.addView(customHeaderView);
        }
    }

    public void setMode(RefreshMode mode) {
        refreshMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Keeps the caller's listener for forwarding instead of replacing the internal one.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }
}
