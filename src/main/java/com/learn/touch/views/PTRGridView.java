/*
 * Vertical LinearLayout that stacks an inflated pull-to-refresh header over a GridView it builds
 * itself, and asks an OnRefreshListener for pages. A downward drag that starts with the grid at
 * its very top is intercepted, and onTouchEvent moves the header's top margin, switching State
 * between PULL_TO_REFRESH and RELEASE_TO_REFRESH as the margin crosses zero. Releasing in
 * RELEASE_TO_REFRESH enters REFRESHING and animates the header with HeaderScroller, whose finish
 * requests page 1; settling near the grid's end requests the current page instead. Callers answer
 * each request with onLoadSuccess, onLoadFailed or onNoMoreData, which clear the busy flags and
 * return the header.
 */
package com.learn.touch.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;

public class PTRGridView extends LinearLayout {

    private GridView gridView;
    private View headerView;
    private OnRefreshListener refreshListener;
    /**
     * REFRESH_ONLY_HEADER blocks loadMore and REFRESH_ONLY_FOOTER stops pulls from being
     * intercepted; the default allows both.
     */
    private Mode mode = Mode.REFRESH_FROM_BOTH;
    /**
     * headerMargin mirrors the header container's top margin in pixels, kept in step by
     * setHeaderMargin: minus the container height hides it, above zero means pulled past the
     * release point; init seeds it from a dimension resource without applying it. lastRawY holds
     * the screen Y of ACTION_DOWN and is not updated on moves.
     */
    private int headerMargin, lastRawY = 0;
    /**
     * View-local Y of the previous touch point; set on ACTION_DOWN, then advanced on every handled
     * move so each drag step is measured incrementally.
     */
    private float touchStartY;
    /**
     * Only one header animation runs at a time; animateHeaderToTarget cancels the previous
     * scroller before replacing it.
     */
    private com.learn.touch.views.PTRGridView.HeaderScroller scroller;
    /**
     * Both flip animations keep their end pose (fillAfter), so the arrow stays rotated until
     * clearAnimation is called.
     */
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;
    private State state;
    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView statusText;
    private LinearLayout headerExtraLayout;
    private RelativeLayout headerContainer;
    /**
     * Bound to the main looper, so the refresh request posted from HeaderScroller runs on the UI
     * thread.
     */
    private Handler handler;
    /**
     * Caller's own listener; InnerScrollListener occupies the grid's slot and forwards every
     * callback here after its own work.
     */
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Recomputed by InnerScrollListener.onScroll; starts true.
     */
    private boolean isAtBottom = true;
    /**
     * Page number handed to onPageLoad: starts at 1, incremented by onLoadSuccess, reset to 1 when
     * a pull refresh finishes its animation.
     */
    private int page = 1;
    /**
     * True while a footer load is outstanding; it blocks pull refresh on release and makes
     * isRefreshing report busy.
     */
    private volatile boolean isLoadingMore;
    /**
     * Set by onNoMoreData; blocks loadMore until a pull refresh clears it.
     */
    private volatile boolean isNoMoreData;





    public PTRGridView(final Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        init();
    }
    public PTRGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        init();
    }

    /**
     * Inflates the header, looks up its parts, builds both arrow animations and the grid, then
     * adds header and grid as the layout's two children in that order; setState runs last because
     * it needs the looked-up views.
     */
    private void init() {
        handler = new Handler(Looper.getMainLooper());
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.ptr_header, null);
        headerExtraLayout = (LinearLayout) headerView.findViewById(R.id.ptr_other_view);
        headerContainer = (RelativeLayout) headerView.findViewById(R.id.ptr_header_view);
        statusText = (TextView) headerView.findViewById(R.id.ptr_txt_view);
        arrowImage = (ImageView) headerView.findViewById(R.id.ptr_image_view);
        progressBar = (ProgressBar) headerView.findViewById(R.id.ptr_spinner_view);
        headerMargin = getResources()
                .getDimensionPixelSize(R.dimen.ptr_head_loading_margin_top);
        // Rotates by 180 degrees around the arrow's center over 250 ms; flipDownAnimation below
        // reverses it.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);
        removeAllViews();

        gridView = new GridView(getContext());
        gridView.setGravity(Gravity.CENTER);
        gridView.setSelector(R.color.colorTransparent);
        // The grid's own scroll listener slot is taken here, so outside listeners must be
        // registered through setOnScrollListener.
        gridView.setOnScrollListener(new InnerScrollListener());
        // One params object serves both children: full width, height wrapping content.
        final LinearLayout.LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        addView(headerView, layoutParams);
        addView(gridView, layoutParams);
        setState(State.PULL_TO_REFRESH);
    }

    /**
     * Both branches use the same start, built from measured heights, e.g. header 300, container
     * 100 and extra layout 150 give 50. REFRESHING animates to margin 0 so the container shows;
     * any other state animates to minus the container height, hiding it.
     */
    private void animateHeaderToTarget() {
        int start;
        int target;
        if (state == State.REFRESHING) {
            start = (headerView.getHeight() - headerContainer.getHeight())
                    - headerExtraLayout.getHeight();
            target = 0;
        } else {
            start = (headerView.getHeight() - headerContainer.getHeight())
                    - headerExtraLayout.getHeight();
            target = -headerContainer.getHeight();
        }
        // Cancel the running scroller so two runnables never write the margin in turn.
        if (scroller != null)
            scroller.cancel();
        scroller = new com.learn.touch.views.PTRGridView.HeaderScroller(start, target);
        // The first frame only records the start time; movement begins on the next frame 20 ms
        // later.
        post(scroller);
    }

    /**
     * Callers set PULL_TO_REFRESH first, so the animated branch hides the header. When the grid's
     * first visible item is past position 0 the header is snapped hidden without animation and the
     * label reset directly.
     */
    private void resetHeader() {
        int firstPosition = gridView.getFirstVisiblePosition();
        if (firstPosition > 0) {
            setHeaderMargin(-headerContainer.getHeight());
            setState(State.PULL_TO_REFRESH);
        } else
            animateHeaderToTarget();
    }

    /**
     * Skipped in header-only mode, while either kind of load is running (isRefreshing covers both)
     * and after onNoMoreData. The flag is set before the callback so another idle scroll during
     * the request is rejected; page is sent as is and only onLoadSuccess advances it.
     */
    private void loadMore() {
        if (mode == Mode.REFRESH_ONLY_HEADER || isRefreshing() || isNoMoreData)
            return;
        isLoadingMore = true;
        if (refreshListener != null)
            refreshListener.onPageLoad(page);
    }

    /**
     * Only the top margin is set, zeroing the others; the container's layout params must be
     * MarginLayoutParams or the cast throws. The cached headerMargin is what touch and animation
     * math start from.
     */
    private void setHeaderMargin(int margin) {
        MarginLayoutParams lp = (MarginLayoutParams) headerContainer.getLayoutParams();
        lp.setMargins(0, margin, 0, 0);
        headerContainer.setLayoutParams(lp);
        headerMargin = margin;
    }

    /**
     * Updates only the spinner, arrow visibility and label; callers start or clear the arrow flip
     * animations themselves.
     */
    private void setState(State state) {
        this.state = state;
        if (state == State.PULL_TO_REFRESH) {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_pull_to_refresh));
        } else if (state == State.RELEASE_TO_REFRESH) {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_release_to_refresh));
        } else if (state == State.REFRESHING) {
            progressBar.setVisibility(View.VISIBLE);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            statusText.setText(getContext().getString(R.string.ptr_refreshing));
        }
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * An empty grid counts as at top. Otherwise the first item must be showing with its view's top
     * exactly 0, so a first row scrolled up by even one pixel (top -1) reports false.
     */
    public boolean isAtTop() {
        if (gridView.getCount() == 0)
            return true;
        if (gridView.getFirstVisiblePosition() == 0) {
            final View topChildView = gridView.getChildAt(0);
            return topChildView != null && topChildView.getTop() == 0;
        } else
            return false;
    }

    public boolean isRefreshing() {
        return (state == State.REFRESHING || isLoadingMore);
    }

    /**
     * page advances for both pull and footer results, even if no load was pending: after a pull
     * refresh loads page 1, page becomes 2 and the next footer load asks for 2. state is assigned
     * directly; resetHeader then updates the labels itself or through the scroller's finish.
     */
    public void onLoadSuccess() {
        page++;
        if (state == State.REFRESHING) { // 下拉刷新的回调
            state = State.PULL_TO_REFRESH;
            resetHeader();
        } else if (isLoadingMore) { // 上拉加载的回调
            isLoadingMore = false;
        }
    }

    /**
     * Unlike onLoadSuccess, page is left unchanged, so the next footer load asks for the same page
     * again.
     */
    public void onLoadFailed() {
        if (state == State.REFRESHING) { // 下拉刷新失败的回调
            state = State.PULL_TO_REFRESH;
            resetHeader();
        } else if (isLoadingMore) { // 上拉加载失败的回调
            isLoadingMore = false;
        }
    }

    /**
     * page is not advanced; isNoMoreData stays set until a pull refresh completes its header
     * animation.
     */
    public void onNoMoreData() {
        isNoMoreData = true;
        if (state == State.REFRESHING) { // 下拉刷新成功的回调，且没有更多数据
            state = State.PULL_TO_REFRESH;
            resetHeader();
        } else if (isLoadingMore) { // 上拉加载成功的回调，且没有更多数据
            isLoadingMore = false;
        }
    }

    /**
     * Takes over the gesture only on a move while at top that is more than AndroidUtils.dipToPx(3)
     * pixels below the press point in screen coordinates; once this returns true, the rest of the
     * gesture goes to onTouchEvent. touchStartY is recorded here because ACTION_DOWN reaches this
     * method.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        boolean consumed = false;
        int currentRawY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = (int) event.getRawY();
                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // SCEN: 仅底部刷新模式或下滑距离不足时不拦截事件
                currentRawY = (int) event.getRawY();
                if (mode == Mode.REFRESH_ONLY_FOOTER
                        || currentRawY - lastRawY <= AndroidUtils.dipToPx(3))
                    break;
                if (isAtTop())
                    consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Downward drags are damped by rate: a 36 px finger move shifts the margin by 20 px (36 /
     * 1.8), e.g. from -100 to -80; upward moves are applied in full. The margin never goes below
     * minus the container height and does not change while REFRESHING.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean consumed = false;
        float diff, rate = 1.8f;
        int newHeaderMargin;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (isAtTop()) {
                    consumed = true;
                    diff = event.getY() - touchStartY;
                    if (diff > 0)
                        diff /= rate;
                    touchStartY = event.getY();
                    newHeaderMargin = headerMargin
                            + Math.round(diff);
                    newHeaderMargin = Math.max(newHeaderMargin,
                            -headerContainer.getHeight());
                    if (newHeaderMargin != headerMargin
                            && state != State.REFRESHING) {
                        setHeaderMargin(newHeaderMargin);

                        // A margin of exactly 0 keeps the current state; the switch happens only
                        // on crossing above 0 or back below it.
                        if (state == State.PULL_TO_REFRESH
                                && headerMargin > 0) {
                            setState(State.RELEASE_TO_REFRESH);
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(flipUpAnimation);
                        } else if (state == State.RELEASE_TO_REFRESH
                                && headerMargin < 0) {
                            setState(State.PULL_TO_REFRESH);
                            arrowImage.clearAnimation();
                            arrowImage.startAnimation(flipDownAnimation);
                        }
                    }
                }
                break;
            // Release refreshes only from RELEASE_TO_REFRESH with no footer load pending; any
            // other non-refreshing state goes back to PULL_TO_REFRESH and the header is hidden.
            // While REFRESHING, the release leaves the header where it is.
            case MotionEvent.ACTION_UP:
                if (isAtTop()) {
                    consumed = true;
                    if (state == State.RELEASE_TO_REFRESH && !isLoadingMore) { // 下拉刷新操作时回调
                        setState(State.REFRESHING);
                        animateHeaderToTarget();
                    } else if (state != State.REFRESHING) {
                        // Clearing the kept flip pose returns the arrow to its unrotated
                        // direction.
                        if (state == State.RELEASE_TO_REFRESH)
                            arrowImage.clearAnimation();
                        setState(State.PULL_TO_REFRESH);
                        resetHeader();
                    }
                }
                break;
        }
        return consumed;
    }

	/*-----------------------------Listener---------------------------*/

    public void setHeaderBackgroundColor(int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
        }
    }

    /**
     * Appends to the extra layout on each call rather than replacing; that layout's height enters
     * the start margin computed in animateHeaderToTarget.
     */
    public void setHeaderView(View v) {
        if (headerExtraLayout != null) {
            headerExtraLayout.addView(v);
        }
    }

    /**
     * Read on later touch and scroll events, so it can change at any time.
     */
    public void setMode(final Mode mode) {
        this.mode = mode;
    }


    public void setOnRefreshListener(final OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Stored for forwarding only; the grid's listener stays InnerScrollListener.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }


    private enum State {
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public enum Mode {
        REFRESH_ONLY_HEADER, REFRESH_ONLY_FOOTER, REFRESH_FROM_BOTH
    }

    private class InnerScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Near the bottom means within four items of the end: first 12, visible 4, total 20
            // gives 16 >= 16, true. An empty grid gives 0 >= -4, also true.
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 4)
                isAtBottom = true;
            else
                isAtBottom = false;
            if (scrollListener != null)
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A load is asked for only when scrolling settles to idle near the bottom; touch and
            // fling states do nothing.
            if (isAtBottom) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        loadMore();
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                }
            }
            if (scrollListener != null)
                scrollListener.onScrollStateChanged(view, scrollState);
        }

    }

    /**
     * Gets 1 after a pull refresh and the current page for footer loads; each call expects
     * onLoadSuccess, onLoadFailed or onNoMoreData in reply.
     */
    public interface OnRefreshListener {
        void onPageLoad(int page);
    }

    /**
     * Animates the header margin from startMargin to targetMargin over 300 ms, reposting itself
     * every 20 ms; on reaching the target it runs the finishing step for the current state.
     */
    private class HeaderScroller implements Runnable {
        private Interpolator interpolator;
        final int duration = 300;
        final int frameDelay = 20;
        private int startMargin;
        private int targetMargin;
        /**
         * -1 marks a run that has not started; the first run records the time and leaves the
         * margin alone.
         */
        private long startTime = -1;
        private int currentMargin = -1;
        private boolean running = true;

        private HeaderScroller(final int startMargin, final int targetMargin) {
            super();
            this.startMargin = startMargin;
            this.targetMargin = targetMargin;
            interpolator = new AccelerateDecelerateInterpolator();
        }

        /**
         * Removes the pending frame so a replaced scroller stops without running its finishing
         * step.
         */
        private void cancel() {
            running = false;
            removeCallbacks(this);
        }

        @Override
        public void run() {
            long currentTime = -1;
            if (startTime == -1)
                startTime = System.currentTimeMillis();
            else {
                // Progress in thousandths of the duration, clamped to 0..1000: 150 ms elapsed
                // gives 500, AccelerateDecelerateInterpolator maps 0.5 to 0.5, so with start 50
                // and target -100 delta is 75 and the margin becomes -25. From 300 ms on, progress
                // is 1000 and the margin equals the target, ending the loop.
                currentTime = (1000 * (System.currentTimeMillis() - startTime)) / duration;
                currentTime = Math.max(Math.min(currentTime, 1000), 0);
                int delta = Math.round((startMargin - targetMargin)
                        * interpolator
                        .getInterpolation(currentTime / 1000f));
                currentMargin = startMargin - delta;
                setHeaderMargin(currentMargin);
            }
            // SCEN: 动画未结束时继续下一帧
            if (running && targetMargin != currentMargin) {
                postDelayed(this, frameDelay);
            } else {
                // SCEN: 下拉刷新时回到下拉状态时改为下拉刷新状态
                if (state == State.PULL_TO_REFRESH) {
                    // Reapplying PULL_TO_REFRESH refreshes the label and arrow after the header is
                    // hidden.
                    setState(State.PULL_TO_REFRESH);
                } else if (state == State.REFRESHING) { // 下拉刷新动画结束时回调
                    // The finished refresh resets paging and asks for page 1 in a later
                    // main-thread message rather than inside this frame.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            page = 1;
                            isNoMoreData = false;
                            if (refreshListener != null)
                                refreshListener.onPageLoad(page);
                        }
                    });
                }
            }
        }
    }


}
