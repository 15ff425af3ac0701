/*
 * Simple canvas page that hides the toolbar and points the CanvasPanel's save path at the model's
 * thumbName. On confirm, it returns that path to the calling activity when the drawing was saved.
 */
package com.learn.touch.canvassimple;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.app.BasePresenter;

public class CanvasSimpleFragment extends CanvasFragmentContract.CanvasFragmentBase {

    @Override
    protected BasePresenter<CanvasModel> createPresenter(Uri keyUri) {
        return new CanvasModel.CanvasModelProvider(keyUri);
    }

    @Override
    protected BasePresenter<CanvasModel> createPresenter(CanvasModel model) {
        return new CanvasModel.CanvasModelProvider(model);
    }

    @Override
    public String getPageName() {
        return "canvas_simple";
    }

    /**
     * True when the pen picker was open and has just been closed.
     */
    @Override
    public boolean onBackPressed2() {
        return getPresenter().closePanel();
    }

    /**
     * Panel creation goes through the protected createPanel, which a subclass can override to
     * supply its own panel.
     */
    @Override
    protected CanvasFragmentContract.CanvasPresenter createPresenter() {
        return createPanel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        // The panel's setSavePath reaches its canvas view, so this relies on the panel's view
        // already existing.
        getPresenter().setSavePath(getModel().thumbName);
    }

    @Override
    public void confirm() {
        // An empty board or a failed write makes save return false, and the page then closes
        // without a result. Otherwise the thumb extra carries the JPEG path with RESULT_OK.
        if (getPresenter().save() && AndroidUtils.isActivityAlive(getActivity())) {
            Intent intent = new Intent();
            intent.putExtra("thumb", getModel().thumbName);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else  {
            closePage();
        }
    }

    protected CanvasPanel createPanel() {
        return new CanvasPanel(this);
    }
}
