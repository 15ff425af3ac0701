/*
 * Implements the canvas view side: the route URI becomes a CanvasModel held by CanvasModelHolder,
 * and the CanvasPanel presenter is created through newPresenter. After setup the presenter's
 * initCanvas must succeed or the page closes. Media picked in the canvasmedia page come back
 * through onActivityResult into the presenter and the model's selection, and submit broadcasts the
 * canvas size and the selected media before finishing. Back presses are routed through the
 * presenter's pen panel and modification checks.
 */
package com.learn.touch.canvaspanel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.canvaspanel.model.DrawMedia;
import com.google.gson.Gson;
import com.learn.touch.topic.TopicMedia;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CanvasPanelFragment extends CanvasContract.CanvasFragmentBase {

    /**
     * Two createPresenter overloads build the model holder, either from the route URI or around an
     * existing model.
     */
    @Override
    protected BasePresenter<CanvasModel> createPresenter(Uri routeData) {
        return new CanvasModel.CanvasModelHolder(routeData);
    }

    @Override
    protected BasePresenter<CanvasModel> createPresenter(CanvasModel model) {
        return new CanvasModel.CanvasModelHolder(model);
    }

    @Override
    public String getPageName() {
        return "canvas";
    }

    @Override
    public void setHorizontal(boolean horizontal) {
        if (horizontal) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void restoreSelectedMedias(DrawMedia[] draws) {
        // Only draws whose id matches a candidate are selected, in draw order, using the candidate
        // instance; a repeated draw id adds the candidate twice, and unmatched ids are dropped.
        if (draws != null && draws.length != 0) {
            for (DrawMedia media : draws) {
                for (TopicMedia topicMedia : getModel().candidateMedias) {
                    if (media.id.equals(topicMedia.id)) {
                        getModel().selectedMedias.add(topicMedia);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackPressed2() {
        boolean handled = false;
        // An open pen panel is closed, and back goes no further. Else, if modified, the user is
        // asked before leaving. Otherwise false is returned so the default back handling runs.
        if (getPresenter().closePenPanel()) {
            handled = true;
        } else if (getPresenter().isModified()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.canvas_exit_message);
            builder.setNegativeButton(R.string.canvas_exit_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.canvas_exit_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closePage();
                        }
                    });

            AlertDialog dialog = builder.create();
            // A touch outside the dialog does not dismiss it; cancel only dismisses, confirm
            // closes the page.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            handled = true;
        }
        return handled;
    }

    @Override
    protected CanvasContract.CanvasPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getToolbar().setVisibility(View.GONE);

        // initCanvas receives the values parsed from the route; on false a toast is shown and the
        // page closes.
        if (!getPresenter().initCanvas(getModel().type, getModel().topicId, getModel().parentId)) {
            AndroidUtils.showToastById(R.string.canvas_panel_init_fail);
            closePage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5231 is the request code openMediaPicker uses; other request codes and non-OK results
        // are ignored.
        if (requestCode == 5231 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                TopicMedia media = (TopicMedia) data.getSerializableExtra("media");
                if (media != null) {
                    // The presenter always receives the media first; the model's selection then
                    // grows when multi-select is on, or is reduced to just this media otherwise.
                    getPresenter().addMedia(media);
                    if (getPresenter().isMultiMedia()) {
                        getModel().selectedMedias.add(media);
                    } else {
                        // 不能多选的，替换
                        clearSelectedMedias();
                        getModel().selectedMedias.add(media);
                    }
                }
            }
        }
    }

    @Override
    public void submit() {
        // Only types 0 and 2 produce a result; any other type closes the page without
        // broadcasting.
        if (getModel().type != 0 && getModel().type != 2) {
            closePage();
            return;
        }

        final DrawCanvas canvas = getPresenter().getCanvas();
        if (canvas != null) {
            // The result goes out as a broadcast with this action rather than as an activity
            // result.
            Intent intent = new Intent("action.trans.data");
            intent.putExtra("finalWidth", canvas.finalWidth);
            intent.putExtra("finalHeight", canvas.finalHeight);

            // 选择的媒资不为空
            if (getModel().selectedMedias.size() > 0) {
                // 重新组装已选媒资
                for (TopicMedia selected : getModel().selectedMedias) {
                    for (TopicMedia media : getModel().candidateMedias) {
                        if (selected.id.equals(media.id)) {
                            selected.url = media.url;
                            selected.size = media.size;
                            selected.width = media.width;
                            selected.height = media.height;
                            selected.type = media.type;
                            break;
                        }
                    }
                }

                // The cast selects the Serializable putExtra overload; with no selection the
                // canvasMedias extra is absent.
                TopicMedia[] medias = new TopicMedia[getModel().selectedMedias.size()];
                getModel().selectedMedias.toArray(medias);
                intent.putExtra("canvasMedias", (Serializable) medias);
            }

            // Broadcast and finish happen only while the activity is alive; otherwise nothing is
            // sent.
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            }
        } else {
            // A null canvas closes the page with no broadcast.
            closePage();
        }
    }

    @Override
    public void cancel() {
        closePage();
    }

    @Override
    public void openMediaPicker() {
        Map<String, Object> params = new HashMap<>();
        // The picker receives the same selectMedias, parentId and parentResource keys this page
        // was routed with, re-serialized to JSON; absent values are left out.
        if (getModel().questionMedia != null) {
            params.put("selectMedias", new Gson().toJson(getModel().questionMedia));
        }
        if (!TextUtils.isEmpty(getModel().parentId)) {
            params.put("parentId", getModel().parentId);
        }
        if (getModel().parentResource != null) {
            params.put("parentResource", new Gson().toJson(getModel().parentResource));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("canvasmedia", params));
        startActivityForResult(intent, 5231);
    }

    @Override
    public void clearSelectedMedias() {
        getModel().selectedMedias.clear();
    }

    /**
     * createPresenter uses this method, so a subclass can override it to supply another presenter.
     */
    protected CanvasPanel newPresenter() {
        return new CanvasPanel(this);
    }
}
