/*
 * Toolbar and pen picker around a SimpleCanvasView. It inflates the layout, listens to its buttons
 * and seek bars, and forwards the chosen pen color, pen size, zoom and eraser mode to the canvas
 * view. The host page returned by getPresenter() supplies resources and the activity, and it
 * receives confirm() when OK is tapped. In turn the host calls setSavePath, save and closePanel
 * here. createView has to run before those calls, because it is what assigns canvasView and the
 * picker views.
 */
package com.learn.touch.canvassimple;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 画板面板
 */
public class CanvasPanel extends CanvasFragmentContract.CanvasPresenter implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private SimpleCanvasView canvasView;
    private SeekBar scaleBar;
    private SeekBar penSizeBar;
    private View penSizeBackground;
    private ImageView eraserButton;

    private View penSelectArea;
    private View penCoverArea;

    private List<ImageView> colorViews = new ArrayList<>();

    /**
     * Pen size in dp, converted to pixels with dipToPx before it reaches the canvas; the size bar
     * keeps it between 1.5 and 15.
     */
    private float penSize;
    /**
     * Index into penColors, penBackgrounds and colorViews, which all share one order: black, red,
     * orange, green, blue, silver.
     */
    private int colorIndex;
    private int penColors[];
    private Drawable penBackgrounds[];

    public CanvasPanel(CanvasFragmentContract.CanvasFragmentBase parentView) {
        super(parentView);
        // Defaults: a 3 dp pen in orange, which is index 2 of the color arrays below.
        penSize = 3;
        colorIndex = 2;
        // This order must match penBackgrounds below and the colorViews added in createView,
        // because a single colorIndex selects from all three.
        penColors = new int[]{getPresenter().getResources().getColor(R.color.canvas_pen_black),
                getPresenter().getResources().getColor(R.color.canvas_pen_red),
                getPresenter().getResources().getColor(R.color.canvas_pen_orange),
                getPresenter().getResources().getColor(R.color.canvas_pen_green),
                getPresenter().getResources().getColor(R.color.canvas_pen_blue),
                getPresenter().getResources().getColor(R.color.canvas_pen_silver)};
        // Backgrounds for the pen size preview, one per pen color in the same order.
        penBackgrounds = new Drawable[]{getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_black),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_red),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_orange),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_green),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_blue),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_silver)
        };
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.canvas_simple_fragment, null);

        view.findViewById(R.id.canvas_pen).setOnClickListener(this);
        eraserButton = view.findViewById(R.id.canvas_eraser);
        eraserButton.setOnClickListener(this);
        view.findViewById(R.id.canvas_clear).setOnClickListener(this);
        view.findViewById(R.id.canvas_ok).setOnClickListener(this);

        scaleBar = view.findViewById(R.id.canvas_scale);
        scaleBar.setOnSeekBarChangeListener(this);
        canvasView = view.findViewById(R.id.canvas_view);
        // Pushes the panel's default color and size to the view right away, so the first stroke
        // uses them rather than the view's own colorPrimary default.
        canvasView.setPenColor(penColors[colorIndex]);
        canvasView.setPenSize(AndroidUtils.dipToPx(penSize));

        penCoverArea = view.findViewById(R.id.canvas_pen_cover_area);
        penCoverArea.setOnClickListener(this);
        penSelectArea = view.findViewById(R.id.canvas_pen_select_area);
        penSelectArea.setOnClickListener(this);

        penSizeBar = view.findViewById(R.id.canvas_pen_size_scale);
        penSizeBar.setOnSeekBarChangeListener(this);
        penSizeBackground = view.findViewById(R.id.canvas_pen_size_bg);
        // The size preview starts with the default color's background.
        penSizeBackground.setBackground(penBackgrounds[colorIndex]);
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_black));
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_red));
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_orange));
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_green));
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_blue));
        colorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_silver));
        // Each swatch carries its index as a tag, which onClick reads back to pick the color; only
        // the default swatch starts selected.
        for (int i = 0; i < colorViews.size(); i++) {
            colorViews.get(i).setTag(R.id.view_tag, i);
            colorViews.get(i).setOnClickListener(this);
            colorViews.get(i).setSelected(i == colorIndex ? true : false);
        }
        return view;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {

    }

    /**
     * Requires createView to have run, since canvasView is assigned there.
     */
    @Override
    public void setSavePath(String path) {
        canvasView.setSavePath(path);
    }

    @Override
    public void hideSoftKeyboard() {

    }

    /**
     * True only when the view had at least one stroke and wrote the JPEG without an exception; see
     * SimpleCanvasView.saveToFile.
     */
    @Override
    public boolean save() {
        return canvasView.saveToFile();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Back-press hook: returns true when the pen picker was open and has now been hidden, and
     * false when nothing was open.
     */
    @Override
    public boolean closePanel() {
        if (penSelectArea.getVisibility() == View.VISIBLE) {
            penSelectArea.setVisibility(View.GONE);
            penCoverArea.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser skips progress that was set by code. Zoom is 1 plus progress over 100, so
        // progress 50 calls setZoom(0.5) and gives a 1.5x scale.
        if (seekBar == scaleBar && fromUser && canvasView != null) {
            canvasView.setZoom(progress /100f);
        } else if (seekBar == penSizeBar && fromUser) {
            // Progress maps to 1.5 dp plus a tenth of the progress. For example, 60 gives 7.5 dp,
            // while 200 gives 21.5 and is clamped to 15.
            penSize = (progress / 10f) + 1.5f;
            if (penSize > 15) {
                penSize = 15f;
            }
            if (penSize < 1.5f) {
                penSize = 1.5f;
            }
            // The canvas and the preview strip get the same pixel size, so the strip's height
            // shows the stroke thickness.
            canvasView.setPenSize(AndroidUtils.dipToPx(penSize));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) penSizeBackground.getLayoutParams();
            params.height = AndroidUtils.dipToPx(penSize);
            penSizeBackground.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.canvas_pen) {
            penCoverArea.setVisibility(View.VISIBLE);
            penSelectArea.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.canvas_eraser) {
            // Toggles between erase and draw; the button's selected state mirrors the mode set on
            // the view.
            if (eraserButton.isSelected() && canvasView != null) {
                eraserButton.setSelected(false);
                canvasView.setViewType(SimpleCanvasView.CanvasMode.TOUCH_VIEW);
            } else if (canvasView != null) {
                eraserButton.setSelected(true);
                canvasView.setViewType(SimpleCanvasView.CanvasMode.ERASE_VIEW);
            }
        } else if (v.getId() == R.id.canvas_clear) {
            // Asks for confirmation only when there is something to clear.
            if (canvasView != null && canvasView.hasPaths()) {
                showClearDialog();
            }
        } else if (v.getId() == R.id.canvas_ok) {
            // Hands off to the host, which saves the drawing and then closes the page or returns a
            // result.
            getPresenter().confirm();
        } else if (v.getId() == R.id.canvas_pen_cover_area || v.getId() == R.id.canvas_pen_select_area) {
            // Tapping either the cover behind the picker or the picker itself hides both.
            penCoverArea.setVisibility(View.GONE);
            penSelectArea.setVisibility(View.GONE);
        } else if (v.getId() == R.id.canvas_pen_color_black
                || v.getId() == R.id.canvas_pen_color_red
                || v.getId() == R.id.canvas_pen_color_orange
                || v.getId() == R.id.canvas_pen_color_green
                || v.getId() == R.id.canvas_pen_color_blue
                || v.getId() == R.id.canvas_pen_color_silver) {
            // The tag set in createView gives the index. The color takes effect from the next
            // stroke, because the view builds each stroke's paint when that stroke starts.
            colorIndex = (Integer) v.getTag(R.id.view_tag);
            canvasView.setPenColor(penColors[colorIndex]);

            // Only the tapped swatch stays selected, and the preview background switches to that
            // color.
            for (int i = 0; i < colorViews.size(); i++) {
                penSizeBackground.setBackground(penBackgrounds[colorIndex]);
                colorViews.get(i).setSelected(i == colorIndex ? true : false);
            }
        }
    }

    /**
     * Confirmation dialog for clearing. Touches outside it do not dismiss it, so only its two
     * buttons close it, and the confirm button removes every stroke through clearAll.
     */
    private void showClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getPresenter().getActivity());
        builder.setMessage(R.string.canvas_clear_message);
        builder.setNegativeButton(R.string.canvas_clear_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.canvas_clear_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (canvasView != null) {
                    canvasView.clearAll();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
