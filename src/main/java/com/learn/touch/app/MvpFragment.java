/*
 * Base fragment that ties one model and one view ("presenter") into a page. In onCreate the model
 * is restored from saved state or built from the activity intent's data URI, and the fragment
 * registers as its observer. onCreateView wraps the view's content in a common toolbar and a tip
 * layout, which shows loading, error, invalid or login-needed panels based on the model's state
 * number. Model events arrive through dispatchEvent and are routed by a handler that holds the
 * fragment weakly. On the main thread they are handled at once; from any other thread they are
 * queued. Lifecycle callbacks are forwarded to the view, and the model is saved under
 * modelSaveKey.
 */
package com.learn.touch.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.learn.lib.app.BaseFragment;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.WeakHandler;
import com.learn.touch.R;
import com.learn.touch.common.ConfigManager;

/**
 * MVP架构展示层的基础Fragment
 */
public abstract class MvpFragment<V extends BaseView, M extends BaseModel> extends BaseFragment implements BaseModel.Listener {

    /**
     * Bundle key under which the whole model is serialized in onSaveInstanceState and looked up
     * again in onCreate.
     */
    public static final String modelSaveKey = MvpFragment.class.getName() + ".model.save";

    private FrameLayout leftSpace;

    private TextView titleView;

    private ImageView closeButton;

    private Toolbar toolbar;

    private M model;

    private V presenter;

    private View contentView;

    private TipView tipView;

    /**
     * Created in onCreate only after the model exists and nulled in onDestroy. While it is null,
     * dispatchEvent drops every event.
     */
    private MessageHandler handler = null;

    /**
     * Static class, so queued messages do not hold the fragment strongly. It reaches the fragment
     * only through the WeakHandler owner.
     */
    private static class MessageHandler extends WeakHandler<MvpFragment> {

        private MessageHandler(MvpFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MvpFragment fragment = getOwner();
            // Stops when the owner is gone, or after onDestroyView has cleared the view, so no
            // event reaches a destroyed view.
            if (fragment == null || fragment.presenter == null) {
                return;
            }

            //全部更新
            if (msg.what == 1) {
                if (fragment.tipView != null) {
                    fragment.tipView.updateState();
                }
                if (fragment.presenter != null) {
                    fragment.presenter.dispatchEvent((BaseModel.TimedEvent) msg.obj);
                }
                //只更新进度
            } else if (msg.what == 2) {
                if (fragment.tipView != null) {
                    fragment.tipView.setLoadingPercent((Integer) msg.obj);
                }
            }
        }
    }

    /**
     * 设置model对象的状态，多次调用有可能丢失以前的状态
     */
    protected void setState(int state) {
        getModel().setState(state);
        if (tipView != null) {
            tipView.updateState();
        }
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent timedEvent) {
        // Events are ignored until onCreate has built the handler and after onDestroy has cleared
        // it.
        if (handler != null) {
            Message msg = new Message();
            // Indexed events are reduced to their index so that only the loading percent is
            // updated. Any other event is passed through whole.
            if (timedEvent instanceof BaseModel.IndexedEvent) {
                msg.what = 2;
                msg.obj = ((BaseModel.IndexedEvent) timedEvent).getIndex();
            } else {
                msg.what = 1;
                msg.obj = timedEvent;
            }
            // On the main thread the message is handled synchronously, so the view is updated
            // before this call returns. From a worker thread it is posted to the handler's looper
            // instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                handler.dispatchMessage(msg);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * model创建
     *
     * @param data 传入获取数据
     */
    protected abstract M createModel(Uri data) throws IllegalArgumentException;

    /**
     * model恢复
     */
    protected abstract M restoreModel(M model);

    /**
     * Presenter创建
     */
    protected abstract V createPresenter();

    /**
     * 重试操作
     */
    protected void onRetry(){
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    protected FrameLayout getLeftSpace() {
        return leftSpace;
    }

    protected ImageView getCloseButton() {
        return closeButton;
    }

    protected TextView getTitleView() {
        return titleView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes the page if the activity is no longer alive by the time this fragment attaches to
        // it.
        if (!AndroidUtils.isActivityAlive(getActivity())) {
            closePage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while restoring or creating the model, including a bad cast of the saved
        // value, closes the page. In that case the handler stays null, so no events flow.
        try {
            if (savedInstanceState != null && savedInstanceState.containsKey(modelSaveKey)) {
                model = restoreModel((M) savedInstanceState.getSerializable(modelSaveKey));
            } else {
                model = createModel(getActivity().getIntent().getData());
            }
            handler = new MessageHandler(this);
            model.addObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
            closePage();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.mvp_base_fragment, container, false);

        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitleMargin(0,0,0,0);
        leftSpace = (FrameLayout) fragmentView.findViewById(R.id.toolbar_left_space);
        titleView = (TextView) fragmentView.findViewById(R.id.toolbar_title);
        closeButton = (ImageView) fragmentView.findViewById(R.id.toolbar_close);

        // The close button first offers the press to onBackPressed2, and it only closes the page
        // when that returns false.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onBackPressed2()) {
                    closePage();
                }
            }
        });

        // The tip panels must exist before the presenter is created, because their root's layout
        // params are reused for the content view below.
        tipView = new TipView(fragmentView.findViewById(R.id.tip_layout));

        presenter = createPresenter();

        contentView = presenter.createView(inflater);

        if (contentView != null) {
            // The content view is inserted at index 0 so it sits beneath any children already in
            // the content layout. It takes the same layout params as the tip layout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipView.getRootView().getLayoutParams();
            ((FrameLayout) fragmentView.findViewById(R.id.content_layout)).addView(contentView, 0, params);
        }

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Pending messages are dropped, and the handler is nulled, so later model callbacks cannot
        // reach a destroyed fragment.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (model != null) {
            model.removeObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // The keyboard is hidden while the view still exists, and the presenter is then cleared so
        // that handler messages arriving later are ignored.
        if (presenter != null) {
            presenter.hideSoftKeyboard();
            presenter = null;
        }
        // The content view is detached from its container so it does not keep a parent once the
        // view hierarchy is discarded.
        if (contentView != null) {
            ((ViewGroup) (contentView.getParent())).removeAllViews();
            contentView = null;
        }

        View rootView = getView();
        if (rootView != null && rootView instanceof ViewGroup) {
            ((ViewGroup) rootView).removeAllViews();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            presenter.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view writes its state into the model's extras before the model itself is serialized,
        // so both are restored together in onCreate.
        if (outState != null && model != null) {
            if (presenter != null) {
                presenter.onSaveState(model.getExtras());
            }
            outState.putSerializable(modelSaveKey, model);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tip panels are refreshed when the page becomes visible again, in case the model
        // state changed while it was stopped.
        if (tipView != null) {
            tipView.updateState();
        }
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.onStop();
        }

        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The view reads back what it stored in onSaveState, now from the model that onCreate
        // restored.
        if (presenter != null && model != null) {
            presenter.onRestoreState(model.getExtras());
        }
    }

    protected final M getModel() {
        return model;
    }

    protected final V getPresenter() {
        return presenter;
    }

    /**
     * Inner class that reads the enclosing fragment's model and content view to decide which
     * single panel is shown.
     */
    private class TipView implements View.OnClickListener {

        private View rootView;

        private TextView loadingText;

        private View errorView;

        private View invalidView;

        private View needLoginView;

        private TipView(View view) {
            loadingText = (TextView) view.findViewById(R.id.tip_loading);
            errorView = view.findViewById(R.id.tip_error);
            errorView.setOnClickListener(this);
            invalidView = view.findViewById(R.id.tip_invalid);
            needLoginView = view.findViewById(R.id.tip_need_login);
            view.findViewById(R.id.tip_need_login_button).setOnClickListener(this);
            view.findViewById(R.id.tip_need_help_button).setOnClickListener(this);
            rootView = view;
        }

        private View getRootView() {
            return rootView;
        }

        /**
         * The value is shown as a percentage after the loading string; this method does not change
         * which panels are visible.
         */
        private void setLoadingPercent(int state) {
            loadingText.setText(LTApp.initInstance().getString(R.string.loading_text) + " " + state + "%");
        }

        /**
         * Each known state shows exactly one of the invalid, loading, error or login panels, or it
         * shows the content and hides the tip layout (state 2). An unknown state closes the page.
         */
        private void updateState() {
            switch (model.getState()) {
                case 0:
                    invalidView.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    needLoginView.setVisibility(View.GONE);
                    rootView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    invalidView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    needLoginView.setVisibility(View.GONE);
                    rootView.setVisibility(View.GONE);
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 13:
                    invalidView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    needLoginView.setVisibility(View.GONE);
                    rootView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                    break;
                case 12:
                    invalidView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText(R.string.loading_text);
                    errorView.setVisibility(View.GONE);
                    needLoginView.setVisibility(View.GONE);
                    rootView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                    break;
                case 11:
                    invalidView.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    needLoginView.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    MvpFragment.this.closePage();
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // The login page is opened for a result with request code 9121, using a URI built by
            // buildUri from "login".
            if (view.getId() == R.id.tip_need_login_button) {
                startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUri("login")), 9121);
            } else if (view.getId() == R.id.tip_need_help_button) {
                // The help link comes from remote config and is opened only if it is non-empty and
                // starts with the app's own scheme.
                String url = ConfigManager.getInstance().getConfigData().commonHelp;

                if (!TextUtils.isEmpty(url) && url.startsWith(LTApp.initInstance().getScheme())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else if(view.getId()==R.id.tip_error){
                // Tapping the error panel is the retry trigger; subclasses decide what onRetry
                // does.
                onRetry();
            }
        }
    }
}
