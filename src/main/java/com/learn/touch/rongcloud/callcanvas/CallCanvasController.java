/*
 * Runs the call's shared drawing canvas: it builds the screen, turns user taps and slider moves
 * into pen, eraser, zoom and page actions on a LiveCanvasView, and feeds strokes, erases, canvas
 * settings and media arriving from elsewhere into that same view. A PDF document can sit under the
 * canvas and is shown or hidden through openDocument and hideDocs. The page index reported by the
 * PDF viewer drives the bounds of the left and right page buttons. createView must run before any
 * other method, because it assigns every view field the rest of the class reads. Once
 * hideSoftKeyboard has released and cleared the canvas, the canvas calls that check for null do
 * nothing.
 */
package com.learn.touch.rongcloud.callcanvas;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.canvaspanel.ContainerView;
import com.learn.touch.canvaspanel.CanvasPanelListener;
import com.learn.touch.canvaspanel.model.DrawLine;
import com.learn.touch.canvaspanel.model.EraseLine;
import com.learn.touch.canvaspanel.model.MediaOperation;
import com.learn.touch.canvaspanel.model.SetCanvas;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.rongcloud.IMInteractionCommand;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.views.ClusterPDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CallCanvasController extends CallCanvasContract.CallCanvasPresenter implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, com.github.barteksc.pdfviewer.listener.OnPageChangeListener, CanvasPanelListener {
    private List<ImageView> penColorViews = new ArrayList<>();
    /**
     * Index into both penColors and penBackgrounds, which run in the same color order; the
     * constructor replaces this starting value with a random one.
     */
    private int selectedColorIndex = 2;
    private LiveCanvasView liveCanvas;
    private ClusterPDFView docsView;
    private ContainerView docsContainer;
    private ImageView eraserButton;
    /**
     * Path of the open document, sent with page changes; it is null when no document has been
     * opened or after hideDocs.
     */
    private String currentDocPath;
    private SeekBar docsScaleBar;
    private TextView docsLeftButton;
    private TextView docsRightButton;
    /**
     * Page state last reported by the PDF viewer through onPageChanged, used as bounds by the page
     * buttons.
     */
    private int currentPage;
    private int pageCount;
    private int[] penColors;
    /**
     * Pen width in dp, converted to pixels whenever it is applied.
     */
    private float penSize = 3.0f;
    private SeekBar penSizeBar;
    private Drawable[] penBackgrounds;
    private View penCoverArea;
    private View penSizeBackground;

    public CallCanvasController(CallCanvasContract.CallCanvasView view) {
        super(view);
        // Six pen colors, in the same order as the drawables below and the color views added in
        // createView; a shared index picks the matching pair.
        penColors = new int[]{
                getPresenter().getResources().getColor(R.color.canvas_pen_black),
                getPresenter().getResources().getColor(R.color.canvas_pen_red),
                getPresenter().getResources().getColor(R.color.canvas_pen_orange),
                getPresenter().getResources().getColor(R.color.canvas_pen_green),
                getPresenter().getResources().getColor(R.color.canvas_pen_blue),
                getPresenter().getResources().getColor(R.color.canvas_pen_silver),};
        penBackgrounds = new Drawable[]{
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_black),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_red),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_orange),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_green),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_blue),
                getPresenter().getResources().getDrawable(R.drawable.pen_size_scale_bg_silver),};
        // Picks a random starting color from 0 to 5, so the pen color varies between sessions.
        selectedColorIndex = new Random().nextInt(penColors.length);
    }

    private View penSelectArea;

    /**
     * Asks for confirmation before wiping the canvas; the confirm handler checks the canvas again
     * because it may have been released while the dialog was open.
     */
    private void showClearDialog() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getPresenter().getActivity());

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
                if (liveCanvas != null) {
                    liveCanvas.clearCanvas();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        // Touching outside the dialog does not dismiss it, so the user must choose cancel or
        // confirm.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Offers clear, choose again or cancel for the current media; it is only reached when the
     * canvas already has a bitmap or a document is showing.
     */
    private void showMediaDialog() {
        final Dialog dialog = new Dialog(getPresenter().getActivity(), R.style.CustomPhotoDialog);
        LinearLayout layout = (LinearLayout) getPresenter().getActivity().getLayoutInflater()
                .inflate(R.layout.canvas_select_media_dialog, null);
        // A minimum width larger than any screen makes the layout take all the width the dialog
        // window allows.
        layout.setMinimumWidth(10000);

        TextView clearButton = layout.findViewById(R.id.canvas_select_media_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                liveCanvas.clearMedia();
                dialog.dismiss();
            }
        });

        TextView selectButton = layout.findViewById(R.id.canvas_select_media_select);
        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPresenter().openMediaPicker();
                dialog.dismiss();
            }
        });

        TextView cancelButton = layout.findViewById(R.id.canvas_select_media_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // If the dialog has no window, nothing is configured and the dialog is not shown.
        if (dialog.getWindow() != null) {
            // Show the dialog docked at the bottom of the screen
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.x = 0;
            params.y = -1000;
            params.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(params);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);
            dialog.show();
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.rong_call_canvas_fragment, null);
        view.findViewById(R.id.canvas_select_media).setOnClickListener(this);
        view.findViewById(R.id.canvas_expand).setOnClickListener(this);
        view.findViewById(R.id.canvas_pen).setOnClickListener(this);
        eraserButton = view.findViewById(R.id.canvas_eraser);
        eraserButton.setOnClickListener(this);
        view.findViewById(R.id.canvas_clear).setOnClickListener(this);
        view.findViewById(R.id.canvas_ok).setOnClickListener(this);
        docsScaleBar = view.findViewById(R.id.canvas_scale);
        docsScaleBar.setOnSeekBarChangeListener(this);
        docsLeftButton = view.findViewById(R.id.canvas_docs_left);
        docsLeftButton.setOnClickListener(this);
        docsRightButton = view.findViewById(R.id.canvas_docs_right);
        docsRightButton.setOnClickListener(this);
        docsContainer = view.findViewById(R.id.canvas_docs_container);
        docsView = view.findViewById(R.id.canvas_docs);
        liveCanvas = view.findViewById(R.id.canvas_view);
        // The starting color and size are pushed to the canvas here, so they match the selected
        // swatch and the slider from the start.
        liveCanvas.setPenColor(penColors[selectedColorIndex]);
        liveCanvas.setPenSize(AndroidUtils.dipToPx(penSize));
        liveCanvas.setOnCanvasListener(this);

        penCoverArea = view.findViewById(R.id.canvas_pen_cover_area);
        penCoverArea.setOnClickListener(this);
        penSelectArea = view.findViewById(R.id.canvas_pen_select_area);
        penSelectArea.setOnClickListener(this);
        penSizeBar = view.findViewById(R.id.canvas_pen_size_scale);
        penSizeBar.setOnSeekBarChangeListener(this);
        penSizeBackground = view.findViewById(R.id.canvas_pen_size_bg);
        penSizeBackground.setBackground(penBackgrounds[selectedColorIndex]);

        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_black));
        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_red));
        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_orange));
        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_green));
        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_blue));
        penColorViews.add((ImageView) view.findViewById(R.id.canvas_pen_color_silver));

        // Each color view carries its index into penColors / penBackgrounds
        for (int i = 0; i < penColorViews.size(); i++) {
            penColorViews.get(i).setTag(R.id.view_tag, i);
            penColorViews.get(i).setOnClickListener(this);
            penColorViews.get(i).setSelected(i == selectedColorIndex);
        }
        return view;
    }

    @Override
    public void updateContainerOffset(float x, float y) {
        docsContainer.setOffset(x, y);
    }

    @Override
    public void updateDocsPosition(int position) {
        // While the document view is hidden, position updates are ignored, so a hidden PDF is not
        // moved.
        if (docsView.getVisibility() == View.VISIBLE) {
            docsView.jumpTo(position);
        }
    }

    @Override
    public void onPageChanged(int currentPage, int pageCount) {
        this.currentPage = currentPage;
        this.pageCount = pageCount;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent timedEvent) {

    }

    @Override
    public void onDrawLine(final DrawLine line) {
        if (liveCanvas != null && line != null) {
            liveCanvas.post(new Runnable() {
                @Override
                public void run() {
                    if (liveCanvas != null) {
                        liveCanvas.addLine(line);
                    }
                }
            });
        }
    }

    @Override
    public void onEraseLine(final EraseLine line) {
        if (liveCanvas != null && line != null) {
            liveCanvas.post(new Runnable() {
                @Override
                public void run() {
                    if (liveCanvas != null) {
                        liveCanvas.applyErase(line);
                    }
                }
            });
        }
    }

    @Override
    public void onMediaOperation(MediaOperation operation) {
        if (liveCanvas != null && operation != null) {
            liveCanvas.applyMediaOperation(operation);
        }
    }

    @Override
    public void onSetCanvas(final SetCanvas canvas) {
        if (liveCanvas != null && canvas != null) {
            liveCanvas.post(new Runnable() {
                @Override
                public void run() {
                    if (liveCanvas != null) {
                        liveCanvas.applySetCanvas(canvas);
                    }
                }
            });
        }
    }

    @Override
    public void onTopicMedia(TopicMedia media) {
        if (liveCanvas !=null) {
            liveCanvas.setTopicMedia(media);
        }
    }

    @Override
    public void openDocument(String path, int position) {
        File file = new File(ConfigManager.getInstance().getResourcePath(path));

        docsView.fromFile(file).enableSwipe(true).onPageChange(this).defaultPage(position).load();
        docsView.setVisibility(View.VISIBLE);
        docsLeftButton.setVisibility(View.VISIBLE);
        docsRightButton.setVisibility(View.VISIBLE);
        currentDocPath = path;
    }

    @Override
    public void onInteractionCommand(String requestType, IMInteractionCommand command) {
        if (liveCanvas != null) {
            liveCanvas.loadCanvas(requestType, command);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        if (liveCanvas != null) {
            liveCanvas.releaseBitmap();
            liveCanvas = null;
        }
    }

    @Override
    public void resizeContainer(int width, int height) {
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) docsContainer.getLayoutParams());
        layoutParams.width = width;
        layoutParams.height = height;
        docsContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void handleBack() {
        if (penSelectArea.getVisibility() == View.VISIBLE) {
            penSelectArea.setVisibility(View.GONE);
            penCoverArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetPlayButton() {

    }

    @Override
    public void hideDocs() {
        docsView.setVisibility(View.INVISIBLE);
        docsLeftButton.setVisibility(View.GONE);
        docsRightButton.setVisibility(View.GONE);
        currentDocPath = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.canvas_select_media) {
            // With no bitmap and no document showing there is nothing to clear, so the picker
            // opens directly without the options dialog.
            if (liveCanvas.hasBitmap() || docsView.getVisibility() == View.VISIBLE) {
                showMediaDialog();
            } else {
                getPresenter().openMediaPicker();
            }
        } else if (v.getId() == R.id.canvas_expand) {
            // When enlarge reports a change, the zoom slider is reset to 0; setProgress is not a
            // user change, so onProgressChanged does not zoom again.
            if (liveCanvas != null && liveCanvas.enlarge()) {
                docsScaleBar.setProgress(0);
            }
        } else if (v.getId() == R.id.canvas_pen) {
            penCoverArea.setVisibility(View.VISIBLE);
            penSelectArea.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.canvas_eraser) {
            // Toggles between erase and touch mode, keeping the button's selected state in step
            // with the canvas mode.
            if (eraserButton.isSelected() && liveCanvas != null) {
                eraserButton.setSelected(false);
                liveCanvas.setViewType(LiveCanvasView.ViewType.TOUCH_VIEW);
            } else if (liveCanvas != null) {
                eraserButton.setSelected(true);
                liveCanvas.setViewType(LiveCanvasView.ViewType.ERASE_VIEW);
            }
        } else if (v.getId() == R.id.canvas_clear) {
            if (liveCanvas != null) {
                // Clearing a canvas with no strokes does nothing, and no dialog appears.
                if (liveCanvas.hasStrokes()) {
                    showClearDialog();
                }
            }
        } else if (v.getId() == R.id.canvas_ok) {
            getPresenter().handleExit();
        } else if (v.getId() == R.id.canvas_pen_cover_area || v.getId() == R.id.canvas_pen_select_area) {
            penCoverArea.setVisibility(View.GONE);
            penSelectArea.setVisibility(View.GONE);
        } else if (v.getId() == R.id.canvas_pen_color_black || v.getId() == R.id.canvas_pen_color_red || v.getId() == R.id.canvas_pen_color_orange || v.getId() == R.id.canvas_pen_color_green || v.getId() == R.id.canvas_pen_color_blue || v.getId() == R.id.canvas_pen_color_silver) {
            // The tag set in createView gives the index into both color arrays; the size indicator
            // takes the matching background and only the tapped swatch stays selected.
            selectedColorIndex = (int) v.getTag(R.id.view_tag);
            liveCanvas.setPenColor(penColors[selectedColorIndex]);
            for (int i = 0; i < penColorViews.size(); i++) {
                penSizeBackground.setBackground(penBackgrounds[selectedColorIndex]);
                penColorViews.get(i).setSelected(i == selectedColorIndex);
            }
        } else if (v.getId() == R.id.canvas_docs_left) {
            // The page is not turned here; the new index is sent through the canvas together with
            // the document path. For example, on page 0 the button shows a tip instead.
            if (currentPage > 0) {
                currentPage--;
                liveCanvas.sendPageChange(currentDocPath, currentPage);
            } else {
                AndroidUtils.showToastById(R.string.canvas_docs_left_tips);
            }
        } else if (v.getId() == R.id.canvas_docs_right) {
            // With pageCount 5, the last valid index is 4; at currentPage 4 a tip is shown instead
            // of sending page 5.
            if (currentPage < pageCount - 1) {
                currentPage++;
                liveCanvas.sendPageChange(currentDocPath, currentPage);
            } else {
                AndroidUtils.showToastById(R.string.canvas_docs_right_tips);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == docsScaleBar && fromUser) {
            if (liveCanvas != null) {
                // Progress is treated as a percentage; for example 50 gives 0.5, applied to both
                // the canvas zoom and the document container.
                float scale = (float) progress / 100;
                liveCanvas.setZoom(scale);
                docsContainer.zoomBy(scale);
            }
        } else if (seekBar == penSizeBar && fromUser) {
            // Map progress to a pen size in dp, clamped to [1.5, 15]
            penSize = 1.5f + (float) progress / 10;
            if (penSize > 15) {
                penSize = 15;
            }
            if (penSize < 1.5) {
                penSize = 1.5f;
            }
            // The stroke width and the height of the size indicator use the same pixel value, so
            // the preview matches the pen.
            liveCanvas.setPenSize(AndroidUtils.dipToPx(penSize));
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) penSizeBackground.getLayoutParams());
            layoutParams.height = AndroidUtils.dipToPx(penSize);
            penSizeBackground.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
