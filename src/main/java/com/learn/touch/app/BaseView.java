/*
 * Abstract base for the view half of the MVP pairing. It holds the owning fragment, passed in at
 * construction, and exposes it as its presenter. Subclasses build the content view, render model
 * events that the fragment has already moved onto the UI thread, and hide the keyboard. Its
 * lifecycle and save/restore hooks do nothing unless overridden, and it offers string lookups
 * through the application instance.
 */
package com.learn.touch.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 基础展示层
 */
public abstract class BaseView<Presenter extends MvpFragment> {

    /**
     * The fragment that created this view, fixed at construction. MvpFragment forwards lifecycle
     * calls and model events to the view through it.
     */
    private Presenter presenter;

    public BaseView(Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 创建主展示界面
     */
    public abstract View createView(LayoutInflater inflater);

    /**
     * model上的数据变化时触发，利用MessageHandler(WeakHandler子类)将异步回调的数据转移到UI线程
     */
    public abstract void dispatchEvent(BaseModel.TimedEvent timedEvent);

    /**
     * 隐藏键盘
     */
    public abstract void hideSoftKeyboard();

    protected Presenter getPresenter() {
        return presenter;
    }

    /**
     * Formats a string resource with the given arguments through the application instance, so it
     * needs no Context of its own.
     */
    protected final String getString2(int resId, Object... formatArgs) {
        return LTApp.initInstance().getString(resId, formatArgs);
    }

    /**
     * Receives the model's extras bundle from MvpFragment.onViewStateRestored. It pairs with
     * onSaveState, which writes into the same bundle.
     */
    public void onRestoreState(Bundle extras) {
    }

    /**
     * Called by MvpFragment.onSaveInstanceState just before the model is serialized, so anything
     * written here travels with the model.
     */
    public void onSaveState(Bundle extras) {
    }

    protected final String getStringById(int id) {
        return LTApp.initInstance().getString(id);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
