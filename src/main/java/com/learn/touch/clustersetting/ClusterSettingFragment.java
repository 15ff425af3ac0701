/*
 * Drives the group settings screen. On every resume it asks the network loader, obtained through
 * getPresenter2(), to fetch the group details. It then reacts in dispatchEvent to the result
 * events the model emits. Detail results retitle the page and cache a QR image. Dissolve and quit
 * results return to home, and edit results go to the contract presenter from getPresenter(). Every
 * action that shows the loading dialog passes this fragment as the cancel listener, so cancelling
 * the loading dialog releases all pending requests. Dialogs read the manager flag from the loaded
 * settingData to decide between owner and member behaviour.
 */
package com.learn.touch.clustersetting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.FileUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.qrcode.QrCodeEncoder;
import com.learn.touch.tools.LoadingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The OnCancelListener is what LoadingHelper calls back when the user cancels the loading dialog.
 */
public class ClusterSettingFragment extends ClusterSettingContract.ClusterSettingView
        implements DialogInterface.OnCancelListener {

    /**
     * Pre-renders the QR code for the group's apply scheme on a background thread so that
     * QrCodeFragment can later load it from disk. It does nothing when the scheme is empty or when
     * the file already exists.
     */
    private void saveQrCodeImage(final String schema) {
        if (!TextUtils.isEmpty(schema)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file name is the images directory plus the md5 of the scheme.
                    // QrCodeFragment.loadQrCode uses the same formula, so the two must stay in
                    // step or the cache will never be found.
                    String fileName = ConfigManager.getInstance().getImagesDir() +
                            CommonUtils.md5(schema);
                    if (!FileUtils.exists(fileName)) {
                        Bitmap temp;
                        FileOutputStream fOut = null;
                        try {
                            // The encoder may return null. In that case no file is opened and
                            // nothing is written.
                            temp = QrCodeEncoder.encode(schema, null);
                            if (temp != null) {
                                fOut = new FileOutputStream(new File(fileName));
                                // Saved as JPEG at quality 80 into the file opened above.
                                temp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                fOut.flush();
                                // The bitmap is only written to disk here, never shown, so it is
                                // recycled right after compression.
                                temp.recycle();
                            }
                        } catch (Exception e) {
                            // Encoding or write errors are only printed. The page carries on
                            // without a cached image, and QrCodeFragment would then encode again
                            // itself.
                            e.printStackTrace();
                        } finally {
                            // Closes the stream on both success and failure. A close error is
                            // printed as well.
                            if (fOut != null) {
                                try {
                                    fOut.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 显示二次确认的删除群数据
     */
    private void showDeleteConfirm() {
        // Second confirmation before dissolving. It is reached only from the owner branch of
        // showQuitDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cluster_setting_delete_msg_again);

        builder.setNegativeButton(R.string.cluster_setting_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.cluster_setting_delete_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The loading dialog stays up until a DissolveResult arrives in dispatchEvent.
                // Cancelling it calls onCancel, which releases the request.
                LoadingHelper.show(getActivity(), ClusterSettingFragment.this);
                ((ClusterSettingModel.ClusterSettingLoader) getPresenter2()).dissolveGroup();
            }
        });

        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not close it, so the user must pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds the network loader from the launching URI. Its model parses groupId from the query.
     */
    @Override
    protected BasePresenter<ClusterSettingModel> createPresenter(Uri data) {
        return new ClusterSettingModel.ClusterSettingLoader(data);
    }

    /**
     * Builds the network loader around an existing model, keeping its groupId and loaded state.
     */
    @Override
    protected BasePresenter<ClusterSettingModel> createPresenter(ClusterSettingModel pageModel) {
        return new ClusterSettingModel.ClusterSettingLoader(pageModel);
    }

    @Override
    public String getPageName() {
        return "cluster_setting";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Details arrive here on both success and failure. Failure sends null data, so the title
        // and QR cache are updated only for real data with a non-zero groupId. The event is still
        // forwarded to super in every case.
        if (event instanceof ClusterSettingModel.DetailResult) {
            ClusterSettingBean.ClusterSettingData data = ((ClusterSettingModel.DetailResult) event).data;
            if (data != null && data.groupId != 0) {
                // The title string is formatted with the group name and the member count.
                getTitleView().setText(LTApp.initInstance()
                        .getString(R.string.cluster_setting_title_num, data.groupName, data.memberNum));
                // The loader dispatches this event before it stores settingData, so the scheme is
                // read from the event rather than from the model.
                saveQrCodeImage(data.applyScheme);
            }
            super.dispatchEvent(event);
        } else if (event instanceof ClusterSettingModel.DissolveResult) {
            // 1.隐藏loading
            LoadingHelper.dismiss();
            // 2.返回首页
            if (((ClusterSettingModel.DissolveResult) event).code == 0) {
                // Code 0 is the server's success errno. On a non-zero code the loader's onFailure
                // has already shown the server message, and the page stays open.
                AndroidUtils.showToastById(R.string.cluster_setting_delete_success);
                // Leaves the settings page through the app's "home" URI.
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("home")));
            }
        } else if (event instanceof ClusterSettingModel.QuitResult) {
            // 1.隐藏loading
            LoadingHelper.dismiss();
            // 2.返回首页
            if (((ClusterSettingModel.QuitResult) event).code == 0) {
                AndroidUtils.showToastById(R.string.cluster_setting_exit_success);
                // Quitting ends the same way as dissolving: a toast, then navigation home.
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("home")));
            }
        } else if (event instanceof ClusterSettingModel.EditResult) {
            // 1.隐藏loading
            LoadingHelper.dismiss();
            // 2.修改对应字段
            if (((ClusterSettingModel.EditResult) event).code == 0) {
                // The model stored editKey and editValue when the request was sent. Only now that
                // the server has accepted them are they applied to the page.
                getPresenter().updateField(getModel().editKey, getModel().editValue);
                AndroidUtils.showToastById(R.string.cluster_setting_success);
            }
        } else {
            // Any event not handled here goes to the base class.
            super.dispatchEvent(event);
        }
    }

    @Override
    public void showEditDialog(final String field) {
        // An empty field key does nothing.
        if (!TextUtils.isEmpty(field)) {
            // Group owners (manager 1) may edit any field. Other members may edit only "alias".
            // For example, a member calling showEditDialog("class") gets no dialog.
            if (getModel().settingData.manager == 1 || field.equals("alias")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View contentView = inflater.inflate(R.layout.cluster_setting_dialog, null);
                TextView title = (TextView) contentView.findViewById(R.id.cluster_setting_dialog_title);
                final EditText editText = (EditText) contentView.findViewById(R.id.cluster_setting_dialog_edit);
                // The keyboard opens 100 ms later, after the dialog has had time to attach the
                // edit text.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSoftKeyboard(editText);
                    }
                }, 100);
                // Sets the title and hint for each key the loader understands: "organization",
                // "class", "course", "owner" and "alias". Any other key keeps the layout's default
                // text.
                if (field.equals("organization")) {
                    title.setText(R.string.cluster_setting_organization_title);
                    editText.setHint(R.string.cluster_setting_organization_hint);
                } else if (field.equals("class")) {
                    title.setText(R.string.cluster_setting_class_title);
                    editText.setHint(R.string.cluster_setting_class_hint);
                } else if (field.equals("course")) {
                    title.setText(R.string.cluster_setting_course_title);
                    editText.setHint(R.string.cluster_setting_course_hint);
                } else if (field.equals("owner")) {
                    title.setText(R.string.cluster_setting_owner_title);
                    editText.setHint(R.string.cluster_setting_owner_hint);
                } else if (field.equals("alias")) {
                    title.setText(R.string.cluster_setting_alias_title);
                    editText.setHint(R.string.cluster_setting_alias_hint);
                }
                builder.setView(contentView);
                builder.setNegativeButton(R.string.cluster_setting_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideSoftKeyboard();
                    }
                });
                builder.setPositiveButton(R.string.cluster_setting_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideSoftKeyboard();
                        // The input is trimmed. An empty or all-space entry closes the dialog
                        // without sending a request or showing the loading dialog.
                        if (editText.getText() != null) {
                            String value = editText.getText().toString().trim();
                            if (!TextUtils.isEmpty(value)) {
                                // The loading dialog is dismissed by the EditResult handled in
                                // dispatchEvent.
                                LoadingHelper.show(getActivity(), ClusterSettingFragment.this);
                                ((ClusterSettingModel.ClusterSettingLoader) getPresenter2()).editField(field, value);
                            }
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    @Override
    protected ClusterSettingContract.ClusterSettingPresenter createPresenter() {
        return createClusterPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A placeholder title, replaced by the name and member count once details load.
        getTitleView().setText(R.string.cluster_setting_title);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog cancels all four kinds of pending request. Their results
        // are therefore not expected to reach dispatchEvent.
        getPresenter2().release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the details are refreshed after returning from the member or
        // QR pages. load cancels any detail request still in flight.
        getPresenter2().load();
    }

    @Override
    public void openQrCode() {
        // settingData must already hold loaded details. The scheme and name are passed as query
        // parameters that QrCodeFragment.onCreate reads back.
        Map<String, Object> params = new HashMap<>();
        params.put("schema", getModel().settingData.applyScheme);
        params.put("groupName", getModel().settingData.groupName);
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                buildUriWithParams("clusterqrcode", params)));
    }

    @Override
    public void openMembers() {
        // Passes the manager flag, name and groupId to the member page. groupId comes from the
        // model, not from settingData.
        Map<String, Object> params = new HashMap<>();
        params.put("manager", getModel().settingData.manager);
        params.put("groupName", getModel().settingData.groupName);
        params.put("groupId", getModel().groupId);
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                buildUriWithParams("clustermember", params)));
    }

    @Override
    public void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(R.string.cluster_setting_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Owners are offered dissolve, which opens a second confirmation. Other members quit at
        // once after the loading dialog appears.
        if (getModel().settingData.manager == 1) {
            builder.setMessage(R.string.cluster_setting_delete_msg);
            builder.setPositiveButton(R.string.cluster_setting_delete_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showDeleteConfirm();
                }
            });
        } else {
            builder.setMessage(R.string.cluster_setting_exit_msg);
            builder.setPositiveButton(R.string.cluster_setting_exit_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    LoadingHelper.show(getActivity(), ClusterSettingFragment.this);
                    ((ClusterSettingModel.ClusterSettingLoader) getPresenter2()).quitGroup();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // 构造一个MVP中的Page
    protected ClusterSettingContract.ClusterSettingPresenter createClusterPresenter() {
        // A subclass can override this to supply a different contract presenter.
        return new ClusterSettingPage(this);
    }
}
