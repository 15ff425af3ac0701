/*
 * Runs the media picker page and links the toolbar, the camera and gallery pickers, the crop
 * screen and the upload. On creation it configures the toolbar and hands the model's initial media
 * to the panel. The add action opens a bottom dialog. A capture or gallery result goes to
 * CropPhotoActivity, and a successful crop is uploaded through
 * CanvasMediaState.CanvasMediaUploader. The upload answer returns as a CanvasMediaEvent in
 * dispatchEvent, which appends the media to the grid. Tapping a tile ends the page with that media
 * as its result. The capture file and crop path live in the model, so each new* call must come
 * before the matching get*.
 */
package com.learn.touch.canvasmedia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.tools.CropPhotoActivity;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.TopicMedia;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class CanvasMediaFragment extends CanvasMediaContract.CanvasMediaPresenter implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

    /**
     * The three request codes tell apart the results that onActivityResult handles;
     * RESULT_CROP_ERROR is the result code it expects from the crop screen on failure.
     */
    private static final int REQUEST_CAPTURE = 6171;
    private static final int REQUEST_GALLERY = 6172;
    private static final int REQUEST_CROP = 6173;
    private static final int RESULT_CROP_ERROR = 404;

    /**
     * For a fresh page, the uploader builds its CanvasMediaState from the Uri query parameters;
     * the overload below wraps an existing state instead.
     */
    @Override
    protected BasePresenter<CanvasMediaState> createPresenter(Uri uri) {
        return new CanvasMediaState.CanvasMediaUploader(uri);
    }

    @Override
    protected BasePresenter<CanvasMediaState> createPresenter(CanvasMediaState instance) {
        return new CanvasMediaState.CanvasMediaUploader(instance);
    }

    @Override
    public String getPageName() {
        return "canvas_media";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // The uploader posts this event on both success and failure (failure carries null media),
        // so the loading indicator is dismissed either way and only a real media reaches the grid.
        if (event instanceof CanvasMediaState.CanvasMediaEvent) {
            LoadingHelper.dismiss();
            CanvasMediaState.CanvasMediaEvent canvasMediaEvent = (CanvasMediaState.CanvasMediaEvent)event;
            TopicMedia media = canvasMediaEvent.media;
            if (media != null) {
                // Keeps the server value in URL and points url at the local cropped file, so the
                // new tile shows the local image. This relies on cropPath still holding the path
                // set before this upload.
                media.URL = media.url;
                media.url = getModel().getCropPath();
                getPresenter().showMedia(media);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public void onMediaSelected(TopicMedia media) {
        // The chosen media goes back to the calling activity as the "media" extra with RESULT_OK;
        // if the activity is no longer alive, the page is closed instead.
        if (AndroidUtils.isActivityAlive(getActivity())) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("media", media);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        } else {
            closePage();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.action_media_add:
            showSelectDialog();
            break;
        default:
            break;
        }
        // True is returned for every item id, so every menu click counts as handled.
        return true;
    }

    @Override
    protected CanvasMediaContract.CanvasMediaView createPresenter() {
        return createPanel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCloseButton().setImageResource(R.drawable.navi_close);
        getTitleView().setText(R.string.canvas_media_select_title);
        getToolbar().inflateMenu(R.menu.menu_canvas_media);
        getToolbar().setOnMenuItemClickListener(this);
        // Runs after the view exists, so the panel can show the selected and parent media parsed
        // from the launch Uri.
        getPresenter().showMedias(getModel().selectedMedia, getModel().medias);
    }

    private void showSelectDialog() {
        // Reuses the question photo dialog layout; only the capture, gallery and cancel rows stay
        // visible, and each choice dismisses the dialog after starting its action.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomPhotoDialog);
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.question_select_photo_dialog, null);
        layout.setMinimumWidth(10000); //占满父亲控件
        View captureText = layout.findViewById(R.id.select_capture);
        View galleryText = layout.findViewById(R.id.select_gallery);
        View canvasText = layout.findViewById(R.id.select_canvas);
        View canvasLine = layout.findViewById(R.id.select_canvas_line);
        View docsText = layout.findViewById(R.id.select_docs);
        View docsLine = layout.findViewById(R.id.select_docs_line);
        View cancelText = layout.findViewById(R.id.select_cancel);
        captureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImage();
                dialog.dismiss();
            }
        });

        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
                dialog.dismiss();
            }
        });

        canvasText.setVisibility(View.GONE);
        canvasLine.setVisibility(View.GONE);
        docsText.setVisibility(View.GONE);
        docsLine.setVisibility(View.GONE);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is configured and shown only when it has a window; without one, nothing
        // appears.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.x = 0;
            lp.y = -1000;
            lp.gravity = Gravity.BOTTOM;
            dialog.onWindowAttributesChanged(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(layout);
            dialog.show();
        }
    }

    private void captureImage() {
        // newCaptureFile stores the file in the model, so onActivityResult can find the photo the
        // camera writes there.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getModel().newCaptureFile()));
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void pickFromGallery() {
        // If no app handles ACTION_GET_CONTENT, the ACTION_PICK request against the external image
        // store is tried with the same request code.
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e1) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(i, REQUEST_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // After a capture, cropping starts only if the camera actually wrote the file.
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            File captureFile = getModel().getCaptureFile();
            if (captureFile.exists()) {
                // newCropPath is called before cropping, so getCropPath returns this destination
                // when the crop result arrives.
                File croppedFile = new File(getModel().newCropPath());
                cropImage(Uri.fromFile(getModel().getCaptureFile()), Uri.fromFile(croppedFile));
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // A gallery result carries the chosen image as its data Uri; a missing intent or Uri
            // is ignored.
            if (result != null) {
                if (result.getData() != null) {
                    File croppedFile = new File(getModel().newCropPath());
                    cropImage(result.getData(), Uri.fromFile(croppedFile));
                }
            }
        } else if (requestCode == REQUEST_CROP) {
            // A successful crop uploads the cropped file and shows a loading indicator with this
            // page as its cancel listener, so cancelling it reaches onCancel.
            if (resultCode == Activity.RESULT_OK) {
                ((CanvasMediaState.CanvasMediaUploader)getPresenter2()).uploadFile(getModel().getCropPath());
                LoadingHelper.show(getActivity(), this);
            } else if (resultCode == RESULT_CROP_ERROR) {
                // The crop screen's error is read from the result intent and shown as a toast.
                AndroidUtils.showToast(Crop.getError(result).getMessage());
            }
        }
    }

    private void cropImage(Uri sourceUri, Uri destUri) {
        // The crop screen gets the source as the intent data and the destination file through
        // EXTRA_OUTPUT.
        Intent cropIntent = new Intent(getActivity(), CropPhotoActivity.class);
        cropIntent.setData(sourceUri);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        startActivityForResult(cropIntent, REQUEST_CROP);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    /**
     * Creates the panel that createPresenter returns; subclasses can override it to supply another
     * view.
     */
    protected CanvasMediaContract.CanvasMediaView createPanel() {
        return new CanvasMediaPanel(this);
    }
}
