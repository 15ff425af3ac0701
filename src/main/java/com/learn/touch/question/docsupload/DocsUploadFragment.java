/*
 * Hosts the document upload screen: on creation it loads the upload address, and the page's
 * complete button leads to submitUpload, which asks the server for the uploaded media. Results
 * come back through dispatchEvent: a completion result opens a confirm dialog, and confirming
 * either returns the media at once if a file exists at its resource path or downloads it first,
 * then returns it to the calling activity under "docsMedia". LoadingHelper is shown before each
 * request and dismissed on every event, and onCancel releases all of the presenter's pending
 * requests.
 */
package com.learn.touch.question.docsupload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.topic.TopicMedia;

import java.io.File;

public class DocsUploadFragment extends DocsUploadContract.DocsUploadFragmentBase
        implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

    /**
     * The message is formatted from the media's name and size, and the dialog ignores outside
     * taps, so the user must pick a button.
     */
    private void showDownloadDialog(final TopicMedia media) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.question_docs_dialog_title);
        builder.setMessage(LTApp.initInstance().getString(R.string.question_docs_dialog_message, media.name, media.size));
        builder.setNegativeButton(R.string.question_docs_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.question_docs_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Use the local copy when present, otherwise download it first.
                if (new File(ConfigManager.getInstance().getResourcePath(media.id)).exists()) {
                    finishWithMedia(media);
                } else {
                    // The download result arrives later as an UploadMediaEvent handled in
                    // dispatchEvent.
                    LoadingHelper.show(getActivity(), DocsUploadFragment.this);
                    ((DocsUploadState.DocsUploadPresenter) getPresenter2()).downloadMedia(media);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * When the activity is no longer alive, nothing is set and no finish happens.
     */
    private void finishWithMedia(TopicMedia media) {
        Intent data = new Intent();
        data.putExtra("docsMedia", media);
        if (AndroidUtils.isActivityAlive(getActivity())) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    protected BasePresenter<DocsUploadState> createPresenter(Uri uri) {
        return new DocsUploadState.DocsUploadPresenter(uri);
    }

    @Override
    protected BasePresenter<DocsUploadState> createPresenter(DocsUploadState state) {
        return new DocsUploadState.DocsUploadPresenter(state);
    }

    @Override
    public String getPageName() {
        return "docs_upload";
    }

    @Override
    protected DocsUploadContract.DocsUploadPageBase createPresenter() {
        // Delegates to createUploadPage, a protected hook that lets a subclass supply its own
        // page.
        return createUploadPage();
    }

    protected DocsUploadContract.DocsUploadPageBase createUploadPage() {
        return new DocsUploadPage(this);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof DocsUploadState.UploadMediaEvent) {
            LoadingHelper.dismiss();
            // A null media means the download failed; the presenter has already shown a toast and
            // the screen stays open.
            if (((DocsUploadState.UploadMediaEvent) event).media != null) {
                finishWithMedia(((DocsUploadState.UploadMediaEvent) event).media);
            }
        } else if (event instanceof DocsUploadState.UploadCompleteEvent) {
            LoadingHelper.dismiss();
            // A null completeData means the completion request failed or returned no media; the
            // screen stays open.
            if (((DocsUploadState.UploadCompleteEvent) event).completeData != null) {
                showDownloadDialog(((DocsUploadState.UploadCompleteEvent) event).completeData.media);
            }
        } else {
            // Every other event also closes the loading indicator before the base class handles
            // it.
            LoadingHelper.dismiss();
            super.dispatchEvent(event);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_docs_refresh) {
            // Refresh re-requests the upload address; load cancels any address request still in
            // flight.
            LoadingHelper.show(getActivity(), this);
            getPresenter2().load();
        }
        // Returns true for every item, marking the click as handled.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCloseButton().setImageResource(R.drawable.navi_close);
        getTitleView().setText(R.string.question_photo_dialog_select_docs);
        getToolbar().inflateMenu(R.menu.menu_docs_refresh);
        getToolbar().setOnMenuItemClickListener(this);
        // Starts the address request as soon as the toolbar is set up.
        getPresenter2().load();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog cancels the address, completion and download requests
        // together.
        getPresenter2().release();
    }

    @Override
    public void submitUpload() {
        // Shows the loader first, since the completion result arrives later through dispatchEvent.
        LoadingHelper.show(getActivity(), this);
        ((DocsUploadState.DocsUploadPresenter) getPresenter2()).requestUploadComplete();
    }

}
