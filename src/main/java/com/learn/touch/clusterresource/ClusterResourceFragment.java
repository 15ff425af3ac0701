/*
 * Hosts the resource page. It creates the loader as presenter and the PDF delegate as the body,
 * and starts loading once the activity exists. FileEvents that carry a path replace the title with
 * the file name and reveal the book menu item before the superclass handles them. BookEvents close
 * the loading dialog and then open an email dialog or show a toast. The menu item calls loadBook
 * under a cancellable loading dialog, whose cancel releases all presenter calls.
 */
package com.learn.touch.clusterresource;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.tools.LoadingHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClusterResourceFragment extends ClusterResourceContract.ResourceView implements
        DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

    /**
     * Builds the loader from the page URI; the overload below reuses existing args instead.
     */
    @Override
    protected BasePresenter<ClusterResourceArgs> createPresenter(Uri uri) {
        return new ClusterResourceArgs.ClusterResourceLoader(uri);
    }

    @Override
    protected BasePresenter<ClusterResourceArgs> createPresenter(ClusterResourceArgs p) {
        return new ClusterResourceArgs.ClusterResourceLoader(p);
    }

    @Override
    public String getPageName() {
        return "cluster_resource";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof ClusterResourceArgs.FileEvent) {
            String path = ((ClusterResourceArgs.FileEvent) event).path;
            // The title changes only when a path arrived and the file name is non-empty; otherwise
            // the title from the URI stays.
            if (path != null && getModel().resource != null && !TextUtils.isEmpty(getModel().resource.fileName)) {
                getTitleView().setText(getModel().resource.fileName);
                // Item 0 was hidden in onActivityCreated and becomes visible only once a file is
                // ready.
                getToolbar().getMenu().getItem(0).setVisible(true);
            }
            super.dispatchEvent(event);
        } else if (event instanceof ClusterResourceArgs.BookEvent) {
            // The loading dialog shown in onMenuItemClick closes whatever the outcome.
            LoadingHelper.dismiss();
            // Errno 20000017 opens the email dialog and 0 shows the server's toast; any other code
            // only closes the loading dialog, since a failure was already toasted by the loader.
            if (((ClusterResourceArgs.BookEvent) event).code == 20000017) {
                showEmailDialog();
            } else if (((ClusterResourceArgs.BookEvent) event).code == 0) {
                AndroidUtils.showToast((CharSequence) ((ClusterResourceArgs.BookEvent) event).bookData.toast);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_cluster_resource_book) {
            ((ClusterResourceArgs.ClusterResourceLoader) getPresenter2()).loadBook();
            LoadingHelper.show(getActivity(), this);
        }
        // Returns true for every item, consuming the click.
        return true;
    }

    @Override
    public void showImage(String image) {
        // Nothing opens when saveSnapshot returned null or the file is missing.
        if (!TextUtils.isEmpty(image) && new File(image).exists()) {
            Map<String, Object> args = new HashMap<>();
            // The group id comes from the resource, which is set once the detail request has
            // succeeded.
            args.put("groupId", getModel().resource.groupId);
            args.put("image", image);
            startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("question", args)));
        }
    }

    @Override
    protected ClusterResourceContract.ResourcePresenter createPresenter() {
        return createPdfDelegate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().inflateMenu(R.menu.menu_cluster_resource);
        // Stays hidden until a FileEvent with a path arrives.
        getToolbar().getMenu().getItem(0).setVisible(false);
        getToolbar().setOnMenuItemClickListener(this);
        if (!TextUtils.isEmpty(getModel().title)) {
            getTitleView().setText(getModel().title);
        }
        // Loading starts after the toolbar menu exists, so the FileEvent handler can find item 0.
        getPresenter2().load();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog releases all three calls, not only the book request.
        getPresenter2().release();
    }

    @Override
    public String getResourceId() {
        return getModel().resourceId;
    }

    protected ClusterResourceContract.ResourcePresenter createPdfDelegate() {
        return new ClusterResourcePdfDelegate(this);
    }

    /**
     * The confirm button opens the setting page, and the dialog ignores touches outside it.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cluster_resource_email_title);
        builder.setMessage(R.string.cluster_resource_email_message);
        builder.setNegativeButton(R.string.cluster_resource_email_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cluster_resource_email_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("setting")));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
