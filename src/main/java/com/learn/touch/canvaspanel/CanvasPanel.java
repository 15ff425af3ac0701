/*
 * Builds the drawing panel's view and links its toolbar buttons, two seek bars, a PDF page view
 * and a CanvasView, forwarding submit, cancel and media picking to the presenter. createView
 * inflates the layout and stores every widget in fields, so it must run before the other methods,
 * most of which dereference those fields. initCanvas picks the make or play toolbar from a mode
 * number and loads canvas data. openDocument and hideDocs show or hide the document layer and set
 * currentMediaPath, which the page buttons pass to canvasView.recordPageChange together with
 * currentPage. hideSoftKeyboard releases and nulls canvasView; calls guarded by a null check then
 * do nothing.
 */
package com.learn.touch.canvaspanel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import com.learn.touch.canvaspanel.model.DrawCanvas;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.topic.TopicMedia;
import com.learn.touch.views.CanvasView;
import com.learn.touch.views.ClusterPDFView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Suppresses the lint warning raised because both createView and the media dialog inflate layouts
 * with a null parent.
 */
@SuppressLint("InflateParams")
public class CanvasPanel extends CanvasContract.CanvasPresenter implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, com.github.barteksc.pdfviewer.listener.OnPageChangeListener, CanvasPanelListener {

	private ImageView playButton, recordButton, eraserButton;
	private CanvasView canvasView;
	private ClusterPDFView docsView;
	private ContainerView docsContainer;
	/**
	 * Both values come from the PDF view's onPageChanged callback; the page buttons also step
	 * currentPage, keeping it within 0 to pageCount - 1.
	 */
	private int pageCount, currentPage;
	private SeekBar scaleSeekBar, penSizeSeekBar;
	private LinearLayout makeArea, playArea;
	private TextView docsLeftButton, docsRightButton;
	/**
	 * Set by openDocument and cleared by hideDocs, so a page change recorded with no document open
	 * passes null.
	 */
	private String currentMediaPath;

	private View penCoverArea, penSelectArea, penSizeBackground;
	private List<ImageView> penColorViews = new ArrayList<>();
	/**
	 * Kept in dip and converted to pixels each time it is applied; onProgressChanged holds it
	 * between 1.5 and 15.
	 */
	private float penSize = 3;
	/**
	 * This default is always replaced in the constructor by a random index.
	 */
	private int penColorIndex = 2;
	/**
	 * The order of penColors, penSizeBackgrounds and penColorViews must match, because one index
	 * selects from all three. Field initializers run after the super constructor, so
	 * getPresenter() is available here.
	 */
	private int[] penColors = new int[] {
			getPresenter().getResources().getColor(
					R.color.canvas_pen_black),
			getPresenter().getResources().getColor(R.color.canvas_pen_red),
			getPresenter().getResources().getColor(
					R.color.canvas_pen_orange),
			getPresenter().getResources().getColor(
					R.color.canvas_pen_green),
			getPresenter().getResources().getColor(R.color.canvas_pen_blue),
			getPresenter().getResources().getColor(
					R.color.canvas_pen_silver) };
	/**
	 * Same order as penColors, so a single index picks both the pen colour and its matching
	 * size-preview background.
	 */
	private Drawable[] penSizeBackgrounds = new Drawable[] {
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_black),
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_red),
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_orange),
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_green),
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_blue),
			getPresenter().getResources().getDrawable(
					R.drawable.pen_size_scale_bg_silver) };

	public CanvasPanel(CanvasContract.CanvasFragmentBase fragmentBase) {
		super(fragmentBase);

		// Starts each panel with a random pen colour; with six colours this is an index from 0 to
		// 5.
		penColorIndex = new Random().nextInt(penColors.length);
	}

	/**
	 * Show clear paths dialog
	 */
	private void showClearDialog() {
		android.support.v7.app.AlertDialog.Builder canvasClearDialog = new android.support.v7.app.AlertDialog.Builder(getPresenter()
				.getActivity());
		canvasClearDialog.setMessage(R.string.canvas_clear_message);
		canvasClearDialog.setNegativeButton(R.string.canvas_clear_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}

				});
		canvasClearDialog.setPositiveButton(R.string.canvas_clear_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// canvasView may already be released and set to null while the dialog is
						// still open.
						if (canvasView != null) {
							canvasView.clearPaths();
						}
					}

				});

		android.support.v7.app.AlertDialog alertDialog = canvasClearDialog
				.create();
		// The dialog can only be closed through its two buttons, so an accidental tap outside does
		// not dismiss it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Show select media dialog
	 */
	private void showSelectMediaDialog() {
		final Dialog dialog = new Dialog(getPresenter()
				.getActivity(), R.style.CustomPhotoDialog);

		LayoutInflater inflater = getPresenter()
				.getActivity().getLayoutInflater();
		LinearLayout mainView = (LinearLayout) inflater.inflate(
				R.layout.canvas_select_media_dialog, null);
		// A minimum width larger than any screen pushes the content to the widest size the dialog
		// allows.
		mainView.setMinimumWidth(10000);

		TextView clearText = (TextView) mainView
				.findViewById(R.id.canvas_select_media_clear);
		clearText.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						canvasView.removeMedia();
						// While recording (record button selected), the presenter's media
						// selection is kept; otherwise it is cleared along with the canvas media.
						if (!recordButton
								.isSelected()) {
							getPresenter()
									.clearSelectedMedias();
						}

						dialog.dismiss();
					}
				});

		TextView selectText = (TextView) mainView
				.findViewById(R.id.canvas_select_media_select);
		selectText
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getPresenter()
										.openMediaPicker();
								dialog.dismiss();
							}
						});

		TextView cancelText = (TextView) mainView
				.findViewById(R.id.canvas_select_media_cancel);
		cancelText
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

		// The dialog is configured and shown only if it has a window; otherwise nothing appears.
		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.x = 0; // 新位置X坐标
			lp.y = -1000; // 新位置Y坐标
			// Gravity.BOTTOM anchors the sheet to the screen's lower edge, and lp.y is measured
			// relative to that edge.
			lp.gravity = Gravity.BOTTOM;
			dialog.onWindowAttributesChanged(lp);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(mainView);
			dialog.show();
		}
	}

	@Override
	public View createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.canvas_panel_fragment, null);

		makeArea = (LinearLayout) view.findViewById(R.id.canvas_make_area);
		view.findViewById(R.id.canvas_select_media).setOnClickListener(this);
		view.findViewById(R.id.canvas_expand).setOnClickListener(this);
		view.findViewById(R.id.canvas_pen).setOnClickListener(this);
		eraserButton = (ImageView) view.findViewById(R.id.canvas_eraser);
		eraserButton.setOnClickListener(this);
		view.findViewById(R.id.canvas_clear).setOnClickListener(this);
		recordButton = (ImageView) view.findViewById(R.id.canvas_record);
		recordButton.setOnClickListener(this);
		view.findViewById(R.id.canvas_ok).setOnClickListener(this);

		playArea = (LinearLayout) view.findViewById(R.id.canvas_play_area);
		view.findViewById(R.id.canvas_close).setOnClickListener(this);
		playButton = (ImageView) view.findViewById(R.id.canvas_play);
		playButton.setOnClickListener(this);

		scaleSeekBar = (SeekBar) view.findViewById(R.id.canvas_scale);
		scaleSeekBar.setOnSeekBarChangeListener(CanvasPanel.this);

		docsLeftButton = (TextView) view.findViewById(R.id.canvas_docs_left);
		docsLeftButton.setOnClickListener(this);
		docsRightButton = (TextView) view.findViewById(R.id.canvas_docs_right);
		docsRightButton.setOnClickListener(this);

		docsContainer = (ContainerView) view
				.findViewById(R.id.canvas_docs_container);

		docsView = (ClusterPDFView) view.findViewById(R.id.canvas_docs);

		canvasView = (CanvasView) view.findViewById(R.id.canvas_view);
		// Applies the randomly chosen colour and the default size of 3 dip, converted to pixels.
		canvasView.setPenColor(penColors[penColorIndex]);
		canvasView.setPenSize(AndroidUtils.dipToPx(penSize));
		canvasView.setOnCanvasListener(CanvasPanel.this);

		penCoverArea = view.findViewById(R.id.canvas_pen_cover_area);
		penCoverArea.setOnClickListener(this);
		penSelectArea = view.findViewById(R.id.canvas_pen_select_area);
		penSelectArea.setOnClickListener(this);
		penSizeSeekBar = (SeekBar) view.findViewById(R.id.canvas_pen_size_scale);
		penSizeSeekBar.setOnSeekBarChangeListener(CanvasPanel.this);
		penSizeBackground = view.findViewById(R.id.canvas_pen_size_bg);
		penSizeBackground.setBackground(penSizeBackgrounds[penColorIndex]);

		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_black));
		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_red));
		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_orange));
		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_green));
		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_blue));
		penColorViews.add((ImageView) view
				.findViewById(R.id.canvas_pen_color_silver));
		// Each colour view stores its list index as a tag, so onClick can map the tapped view to
		// penColors without a lookup table.
		for (int i = 0; i < penColorViews.size(); i++) {
			penColorViews.get(i).setTag(R.id.view_tag, i);
			penColorViews.get(i).setOnClickListener(this);
			penColorViews.get(i).setSelected(i == penColorIndex);
		}

		return view;
	}

	@Override
	public void updateContainerOffset(float offsetX, float offsetY) {
		docsContainer.setOffset(offsetX, offsetY);
	}

	@Override
	public void updateDocsPosition(int page) {
		// Jumps only while a document is shown, which is the case between openDocument and
		// hideDocs.
		if (docsView.getVisibility() == View.VISIBLE) {
			docsView.jumpTo(page);
		}
	}

	/**
	 * Page change callback of the PDF view
	 */
	@Override
	public void onPageChanged(int page, int pageCount) {
		this.currentPage = page;
		this.pageCount = pageCount;
	}

	@Override
	public void dispatchEvent(BaseModel.TimedEvent event) {
	}

	@Override
	public void addMedia(final TopicMedia topicMedia) {
		if (canvasView != null) {
			canvasView.setTopicMedia(topicMedia);
		}
	}

	@Override
	public void openDocument(String docPath, int page) {
		// docPath is resolved through ConfigManager, so callers pass the path as stored, not an
		// absolute file.
		File canvasDir = new File(ConfigManager.getInstance().getResourcePath(
				docPath));
		// docPath is the document media's id; its file is in the resource directory.
		docsView.fromFile(canvasDir).enableSwipe(true).onPageChange(CanvasPanel.this)
				.defaultPage(page).load();
		docsView.setVisibility(View.VISIBLE);

		currentMediaPath = docPath;
		// The page buttons are shown only when the canvas is not in play view.
		if (canvasView.getViewType() != CanvasView.ViewType.PLAY_VIEW) {
			docsLeftButton.setVisibility(View.VISIBLE);
			docsRightButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean initCanvas(int mode, String path, String topicId) {
		boolean finished = false;

		if (canvasView != null) {
			if (mode == 0) {
				playArea.setVisibility(View.GONE);
				makeArea.setVisibility(View.VISIBLE);
				canvasView.setupCanvas(CanvasView.ViewType.TOUCH_VIEW, path, null);
				finished = true;
			} else if (mode == 2) {
				playArea.setVisibility(View.GONE);
				makeArea.setVisibility(View.VISIBLE);

				DrawCanvas canvasData = canvasView.setupCanvas(
						CanvasView.ViewType.TOUCH_VIEW, path, topicId);
				if (canvasData != null) {
					// Marks the canvas horizontal only when it is strictly wider than tall:
					// 800x600 gives true, 600x600 gives false.
					getPresenter()
							.setHorizontal(
									canvasData.initialWidth > canvasData.initialHeight);
					// Restores the media list saved before recording, so the presenter's selection
					// matches the restored canvas.
					if (canvasData.mediasBeforeRecord != null
							&& canvasData.mediasBeforeRecord.length > 0) {
						getPresenter().restoreSelectedMedias(
								canvasData.mediasBeforeRecord);
					}

					finished = true;
				}
			} else {
				playArea.setVisibility(View.VISIBLE);
				makeArea.setVisibility(View.GONE);

				DrawCanvas canvasData = canvasView.setupCanvas(
						CanvasView.ViewType.PLAY_VIEW, path, null);
				if (canvasData != null) {
					getPresenter()
							.setHorizontal(
									canvasData.initialWidth > canvasData.initialHeight);
					// Playback is offered only when the saved canvas holds at least one recorded
					// operation.
					if (canvasData.recordedOperations != null
							&& canvasData.recordedOperations.length > 0) {
						playButton.setVisibility(View.VISIBLE);
					} else {
						playButton.setVisibility(View.GONE);
					}

					finished = true;
				}
			}
		}

		return finished;
	}

	/**
	 * Called as the view is destroyed: releases the canvas's recorder, player and bitmap.
	 */
	@Override
	public void hideSoftKeyboard() {
		if (canvasView != null) {
			canvasView.release();
			canvasView = null;
		}
	}

	@Override
	public void resizeContainer(int width, int height) {
		// Casts to RelativeLayout.LayoutParams, so the container's parent in the layout must be a
		// RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) docsContainer
				.getLayoutParams();
		lp.width = width;
		lp.height = height;
		docsContainer.setLayoutParams(lp);
	}

	@Override
	public DrawCanvas getCanvas() {
		DrawCanvas drawCanvas = null;
		if (canvasView != null) {
			// Returns null once the canvas has been released.
			drawCanvas = canvasView.saveCanvas();
		}

		return drawCanvas;
	}

	@Override
	public boolean closePenPanel() {
		// Returns true only when the pen panel was open and has now been hidden, so the caller can
		// tell whether anything changed.
		boolean closed = false;
		if (penSelectArea.getVisibility() == View.VISIBLE) {
			penSelectArea.setVisibility(View.GONE);
			penCoverArea.setVisibility(View.GONE);
			closed = true;
		}

		return closed;
	}

	@Override
	public boolean isModified() {
		return canvasView != null && canvasView.isModified();
	}

	@Override
	public boolean isMultiMedia() {
		// The record button is set selected when recording starts and is never deselected in this
		// class, so this stays true for the rest of the panel's life.
		return recordButton != null && recordButton.isSelected();
	}

	@Override
	public void hideDocs() {
		// INVISIBLE keeps the document view's layout space, unlike GONE, which is used for the
		// page buttons.
		docsView.setVisibility(View.INVISIBLE);
		docsLeftButton.setVisibility(View.GONE);
		docsRightButton.setVisibility(View.GONE);

		currentMediaPath = null;
	}

	@Override
	public void resetPlayButton() {
		playButton.setImageResource(R.drawable.ic_canvas_play);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.canvas_select_media) {
			// With an empty canvas and no open document, the picker opens directly; otherwise the
			// dialog lets the user clear or replace the current media.
			if (!canvasView.hasBitmap() && docsView.getVisibility() != View.VISIBLE) {
				getPresenter().openMediaPicker();
			} else {
				showSelectMediaDialog();
			}
		} else if (v.getId() == R.id.canvas_expand) {
			if (canvasView != null && canvasView.enlargeCanvas()) {
				// setProgress here is programmatic, so onProgressChanged gets fromUser false and
				// does not zoom again.
				scaleSeekBar.setProgress(0);
			}
		} else if (v.getId() == R.id.canvas_pen) {
			penCoverArea.setVisibility(View.VISIBLE);
			penSelectArea.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.canvas_eraser) {
			// Toggles between erase and draw mode; the button's selected state records which mode
			// is active.
			if (eraserButton.isSelected()) {
				if (canvasView != null) {
					eraserButton.setSelected(false);
					canvasView.setViewType(CanvasView.ViewType.TOUCH_VIEW);
				}
			} else {
				if (canvasView != null) {
					eraserButton.setSelected(true);
					canvasView.setViewType(CanvasView.ViewType.ERASE_VIEW);
				}
			}
		} else if (v.getId() == R.id.canvas_clear) {
			if (canvasView != null && canvasView.hasPaths()) {
				showClearDialog();
			}
		} else if (v.getId() == R.id.canvas_record) {
			// Recording can only start once; later taps on a selected record button are ignored.
			if (!recordButton.isSelected()) {
				if (canvasView != null) {
					recordButton.setSelected(true);
					canvasView.startRecording();
				}
			}
		} else if (v.getId() == R.id.canvas_ok) {
			getPresenter().submit();
		} else if (v.getId() == R.id.canvas_close) {
			getPresenter().cancel();
		} else if (v.getId() == R.id.canvas_play) {
			// Toggles playback and shows the icon for the next action: pause while playing, play
			// while paused.
			if (canvasView != null && canvasView.isPlaying()) {
				playButton.setImageResource(R.drawable.ic_canvas_play);
				canvasView.pausePlay();
			} else {
				if (canvasView != null) {
					playButton.setImageResource(R.drawable.ic_canvas_pause);
					canvasView.resumePlay();
				}
			}
		} else if (v.getId() == R.id.canvas_pen_cover_area
				|| v.getId() == R.id.canvas_pen_select_area) {
			penCoverArea.setVisibility(View.GONE);
			penSelectArea.setVisibility(View.GONE);
		} else if (v.getId() == R.id.canvas_pen_color_black
				|| v.getId() == R.id.canvas_pen_color_red
				|| v.getId() == R.id.canvas_pen_color_orange
				|| v.getId() == R.id.canvas_pen_color_green
				|| v.getId() == R.id.canvas_pen_color_blue
				|| v.getId() == R.id.canvas_pen_color_silver) {
			// The tag is the index stored in createView, matching the order of penColors and
			// penSizeBackgrounds.
			penColorIndex = (Integer) v.getTag(R.id.view_tag);
			canvasView.setPenColor(penColors[penColorIndex]);
			for (int i = 0; i < penColorViews.size(); i++) {
				penSizeBackground.setBackground(penSizeBackgrounds[penColorIndex]);
				penColorViews.get(i).setSelected(i == penColorIndex);
			}
		} else if (v.getId() == R.id.canvas_docs_left) {
			// The first page is 0; at currentPage 0 a toast is shown instead of moving back.
			if (currentPage > 0) {
				currentPage--;
				canvasView.recordPageChange(currentMediaPath, currentPage);
			} else {
				AndroidUtils.showToastById(R.string.canvas_docs_left_tips);
			}
		} else if (v.getId() == R.id.canvas_docs_right) {
			// With pageCount 10, currentPage 9 is the last page, so a toast is shown instead of
			// moving forward.
			if (currentPage < pageCount - 1) {
				currentPage++;
				canvasView.recordPageChange(currentMediaPath, currentPage);
			} else {
				AndroidUtils.showToastById(R.string.canvas_docs_right_tips);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags zoom the canvas. The canvas and document container get the same factor
		// so they stay aligned; for example, progress 150 gives 1.5.
		if (seekBar == scaleSeekBar && fromUser) {
			if (canvasView != null) {
				float scaleTime = progress / 100f;
				canvasView.setZoom(scaleTime);
				docsContainer.zoomBy(scaleTime);
			}
		} else if (seekBar == penSizeSeekBar && fromUser) {
			// Maps progress to dip in steps of 0.1: progress 30 gives 4.5, and progress 200 gives
			// 21.5, which is clamped to 15.
			penSize = 1.5f + progress / 10f;
			if (penSize > 15f) {
				penSize = 15f;
			}
			if (penSize < 1.5f) {
				penSize = 1.5f;
			}

			canvasView.setPenSize(AndroidUtils.dipToPx(penSize));
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) penSizeBackground
					.getLayoutParams();
			// The preview bar's height matches the pen thickness in pixels, giving a visual
			// preview of the stroke.
			lp.height = AndroidUtils.dipToPx(penSize);
			penSizeBackground.setLayoutParams(lp);
		}
	}

	/**
	 * The interface requires both tracking callbacks; all work happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
