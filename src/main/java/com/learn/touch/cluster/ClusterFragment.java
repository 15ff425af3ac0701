/*
 * Drives the cluster list screen. It owns a lazily built ClusterListView that renders the list,
 * and it reaches through getPresenter2 a ClusterModel.ClusterLoader that sends the list, create
 * and dissolve requests. Loading starts from onActivityCreated or onResume when the user is logged
 * in and needsRefresh is set. Model events come back through dispatchEvent, where a successful
 * create or dissolve reloads page 1. Toolbar items 0 and 1 follow the login state, and dialogs
 * gate creating and opening clusters on the user's validation status.
 */
package com.learn.touch.cluster;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.cluster.model.Cluster;
import com.learn.touch.home.HomeActivity;
import com.learn.touch.login.LoginManager;
import com.learn.touch.mine.UserInfoBean;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.ClusterHistory;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class ClusterFragment extends ClusterContract.ClusterView implements DialogInterface.OnCancelListener,
        Toolbar.OnMenuItemClickListener, HomeActivity.IntentListener, LoginManager.LoginListener {

    /**
     * Single ClusterListView reused by every createLoader call; onDestroy clears it, so any later
     * createLoader builds a new one.
     */
    private ClusterListView loader = null;
    /**
     * Starts true so the first onActivityCreated while logged in loads page 1. Login changes set
     * it again, and it is cleared once a load starts or reloadData runs.
     */
    private boolean needsRefresh = true;

    /**
     * Both overloads wrap a ClusterLoader, which sends the HTTP requests and posts their results
     * as events on its ClusterModel.
     */
    @Override
    protected BasePresenter<ClusterModel> createPresenter(Uri uri) {
        return new ClusterModel.ClusterLoader(uri);
    }

    /**
     * Keeps the given model, so its current state is not reset to 12 by the ClusterModel
     * constructor.
     */
    @Override
    protected BasePresenter<ClusterModel> createPresenter(ClusterModel model) {
        return new ClusterModel.ClusterLoader(model);
    }

    @Override
    public String getPageName() {
        return "cluster";
    }

    @Override
    public void onIntent(Intent intent) {
        // A missing code extra defaults to 0, which takes the reload branch.
        long errno = intent.getLongExtra("code", 0);
        // these error codes switch the page to the logged-out state
        if (errno == 10000005 || errno == 20000001) {
            // The lookup by position relies on menu_cluster, inflated in onActivityCreated, having
            // at least two items in this order.
            getToolbar().getMenu().getItem(0).setVisible(false);
            getToolbar().getMenu().getItem(1).setVisible(false);
            setState(11);
        } else {
            getPresenter2().load();
        }
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // The loading dialog is dismissed for every create or dissolve result. Only code 0 reloads
        // page 1, because failures already toasted the server message in ClusterLoader.onFailure.
        if (event instanceof ClusterModel.CreateEvent) {
            LoadingHelper.dismiss();
            if (((ClusterModel.CreateEvent) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_create_success);
                getPresenter2().load();
            }
        } else if (event instanceof ClusterModel.DissolveEvent) {
            LoadingHelper.dismiss();
            if (((ClusterModel.DissolveEvent) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_setting_delete_success);
                getPresenter2().load();
            }
        } else {
            // Other events, ListEvent among them, go to the base class.
            super.dispatchEvent(event);
        }
    }

    @Override
    public void openCluster(Cluster cluster) {
        // There are three outcomes. A status 0 cluster the user manages (manager 1) is blocked
        // according to validation state. A status 0 cluster managed by someone else only gets a
        // toast. Any other status opens the detail screen; for example, status 1 with groupId 42
        // opens clusterdetail with groupId=42 and records it in ClusterHistory.
        if (cluster != null) {
            if (cluster.status == 0 && cluster.manager == 1) {
                UserInfoBean.UserInfoData data = UserInfoManager.getInstance().getUserInfo();
                // isValidate 2 and 1 each get their own toast. Null user info or any other value
                // brings up the validation dialog with a delete option.
                if (data != null && data.isValidate == 2) {
                    AndroidUtils.showToastById(R.string.cluster_status_1_tips);
                } else if (data != null && data.isValidate == 1) {
                    AndroidUtils.showToastById(R.string.user_validating_tips);
                } else {
                    showValidateDialog(true, cluster);
                }
            } else if (cluster.status == 0) {
                AndroidUtils.showToastById(R.string.cluster_status_0_tips);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("groupId", cluster.groupId);
                startActivity(new Intent(Intent.ACTION_VIEW, buildUriWithParams("clusterdetail", params)));
                // The history entry is written only on this branch, after the detail activity
                // starts.
                ClusterHistory.save(cluster.groupId, cluster.groupName);
            }
        }
    }

    /**
     * With askDelete true, cancel becomes the neutral button and delete the negative one. With
     * askDelete false, cancel takes the negative button. cluster is read only by the delete
     * button, so it may be null when askDelete is false, as in the call from onMenuItemClick.
     */
    private void showValidateDialog(boolean askDelete, final Cluster cluster) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.user_validate_title);
        builder.setMessage(R.string.user_validate_message);
        if (askDelete) {
            builder.setNeutralButton(R.string.user_validate_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.user_validate_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDeleteDialog(cluster);
                }
            });
        } else {
            builder.setNegativeButton(R.string.user_validate_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(R.string.user_validate_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("validate")));
            }
        });
        final AlertDialog dialog = builder.create();
        // Outside touches do not close the dialog, so the user must pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Second confirmation before dissolving; the result comes back as a DissolveEvent handled in
     * dispatchEvent.
     */
    private void showDeleteDialog(final Cluster cluster) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cluster_setting_delete_msg_again);
        builder.setNegativeButton(R.string.cluster_setting_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.cluster_setting_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This fragment is handed over as the OnCancelListener, and its onCancel calls
                // release on the loader, cancelling the pending requests.
                LoadingHelper.show(getActivity(), ClusterFragment.this);
                ((ClusterModel.ClusterLoader) getPresenter2()).dissolveCluster(cluster.groupId);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Creating a cluster is allowed for cooperation users or for isValidate 2. isValidate 1 gets a
     * waiting toast, and null user info or other values show the validation dialog without delete.
     * Returns true for every item, marking the click handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_cluster_search) {
            showSearch();
        } else if (item.getItemId() == R.id.action_cluster_create) {
            UserInfoBean.UserInfoData data = UserInfoManager.getInstance().getUserInfo();
            if (data != null && (data.isCooperation == 1 || data.isValidate == 2)) {
                showCreateDialog();
            } else if (data != null && data.isValidate == 1) {
                AndroidUtils.showToastById(R.string.user_validating_tips);
            } else {
                showValidateDialog(false, null);
            }
        }
        return true;
    }

    /**
     * ClusterListView.onRefresh calls this for paging. The cast requires getPresenter2 to return a
     * ClusterModel.ClusterLoader.
     */
    @Override
    public void loadPage(int curPage) {
        ((ClusterModel.ClusterLoader) getPresenter2()).loadOwnClusters(curPage);
    }

    @Override
    public void onLoginStateChanged(int state) {
        // Only marks the flag; the reload happens in onResume if the user is logged in at that
        // point.
        needsRefresh = true;
    }

    /**
     * Shows both toolbar items again and clears needsRefresh, so the next onResume does not load a
     * second time.
     */
    @Override
    protected void reloadData() {
        super.reloadData();
        getToolbar().getMenu().getItem(0).setVisible(true);
        getToolbar().getMenu().getItem(1).setVisible(true);
        needsRefresh = false;
    }

    /**
     * Returns the shared ClusterListView, which renders the list and calls loadPage, openCluster
     * and openApproval back on this fragment.
     */
    @Override
    protected ClusterContract.ClusterPresenter createPresenter() {
        return createLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCloseButton().setVisibility(View.GONE);
        getToolbar().inflateMenu(R.menu.menu_cluster);
        getToolbar().setOnMenuItemClickListener(this);
        getTitleView().setText(R.string.cluster_title);
        addQrcodeMenu();
        // Toolbar items follow the login state. A logged-in first run sets state 12 and loads page
        // 1, and clearing needsRefresh keeps the following onResume from loading again.
        if (LoginManager.getInstance().isLoggedIn()) {
            getToolbar().getMenu().getItem(0).setVisible(true);
            getToolbar().getMenu().getItem(1).setVisible(true);
            if (needsRefresh) {
                setState(12);
                getPresenter2().load();
                needsRefresh = false;
            }
        } else {
            getToolbar().getMenu().getItem(0).setVisible(false);
            getToolbar().getMenu().getItem(1).setVisible(false);
            setState(11);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9022 is the request code used by showSearch, so a successful return from search reloads
        // page 1.
        if (requestCode == 9022 && resultCode == Activity.RESULT_OK) {
            getPresenter2().load();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the loading dialog is cancelled; release cancels the list, create and dissolve
        // requests.
        getPresenter2().release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so onLoginStateChanged is called only while
        // the fragment exists.
        LoginManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        // Drops the list view so a later createLoader call builds a new one.
        if (loader != null) {
            loader.hideSoftKeyboard();
            loader = null;
        }
        LoginManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles login changes made while the fragment was in the background: the needsRefresh
        // flag set by onLoginStateChanged triggers one reload.
        if (LoginManager.getInstance().isLoggedIn() && needsRefresh) {
            getToolbar().getMenu().getItem(0).setVisible(true);
            getToolbar().getMenu().getItem(1).setVisible(true);
            setState(12);
            getPresenter2().load();
            needsRefresh = false;
        }
    }

    @Override
    public void openApproval() {
        startActivity(new Intent(Intent.ACTION_VIEW, buildUri("clusterapproval")));
    }

    protected ClusterContract.ClusterPresenter createLoader() {
        // Lazy creation keeps one list view per fragment, and ClusterListView.createView also
        // caches its root view.
        if (loader == null) {
            loader = new ClusterListView(ClusterFragment.this);
        }
        return loader;
    }

    /**
     * Puts a clickable qrcode entry into the toolbar's left space that opens the qrcode page.
     */
    private void addQrcodeMenu() {
        View qrcodeEntry = LayoutInflater.from(getActivity()).inflate(R.layout.qrcode_menu_entry, null);
        getLeftSpace().addView(qrcodeEntry);
        TextView qrcode = (TextView) qrcodeEntry.findViewById(R.id.toolbar_qrcode);
        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("qrcode")));
            }
        });
    }

    public void showSearch() {
        Map<String, Object> params = new HashMap<>();
        // type 1 is sent to the search page, and its result returns to onActivityResult under
        // request code 9022.
        params.put("type", 1);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("search", params)), 9022);
    }

    /**
     * The dialog stays open until the user taps cancel or submits a valid confirm; both hide the
     * keyboard and then dismiss it.
     */
    private void showCreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.cluster_create_dialog, null);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText nameEdit = (EditText) layout.findViewById(R.id.cluster_create_edit_name);
        final EditText organizationEdit = (EditText) layout.findViewById(R.id.cluster_create_edit_organization);
        final EditText classEdit = (EditText) layout.findViewById(R.id.cluster_create_edit_class);
        final EditText subjectEdit = (EditText) layout.findViewById(R.id.cluster_create_edit_course);
        final EditText ownerEdit = (EditText) layout.findViewById(R.id.cluster_create_edit_owner);
        final TextView cancelView = (TextView) layout.findViewById(R.id.cluster_create_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                dialog.dismiss();
            }
        });
        TextView confirmView = (TextView) layout.findViewById(R.id.cluster_create_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is required. It is trimmed, so input of only spaces counts as
                // empty and shows the tip. The other fields fall back to an empty string when
                // their text is null.
                if (nameEdit.getText() != null) {
                    String name = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        AndroidUtils.showToastById(R.string.cluster_create_edit_name_tips);
                    } else {
                        String organization = organizationEdit.getText() != null ? organizationEdit.getText().toString().trim() : "";
                        String clazz = classEdit.getText() != null ? classEdit.getText().toString().trim() : "";
                        String course = subjectEdit.getText() != null ? subjectEdit.getText().toString().trim() : "";
                        String remark = ownerEdit.getText() != null ? ownerEdit.getText().toString().trim() : "";
                        // Loading is shown before the request and the dialog closes at once. The
                        // CreateEvent in dispatchEvent later dismisses the loading and reloads on
                        // code 0.
                        LoadingHelper.show(getActivity(), ClusterFragment.this);
                        ((ClusterModel.ClusterLoader) getPresenter2()).createCluster(name, organization, clazz, course, remark);
                        hideSoftKeyboard();
                        dialog.dismiss();
                    }
                } else {
                    AndroidUtils.showToastById(R.string.cluster_create_edit_name_tips);
                }
            }
        });
    }

}
