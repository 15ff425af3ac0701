/*
 * Collects the task text for a time range chosen earlier and submits it. onCreate reads the start,
 * end, group and manager flag from the launch URI. A text watcher updates the length counter and
 * shows the toolbar submit item only when the trimmed text is longer than one character. Choosing
 * submit opens a confirmation dialog; its personal or public button shows a loading indicator and
 * sends the request. At most one request is tracked. It is cancelled before a new submit, on
 * cancel and on destroy, and the callbacks act only on that request.
 */
package com.learn.touch.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

/****
 *提交任务
 */
public class ScheduleSubmitFragment extends BaseFragment implements DialogInterface.OnCancelListener,
        Toolbar.OnMenuItemClickListener, TextWatcher, RequestExecutor {

    /**
     * startTime is 0 when the user skipped the start time.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long groupId;
    private int manager;
    private EditText contentEdit;
    private TextView countText;
    /**
     * The latest request. Callbacks that carry any other request are ignored.
     */
    private Request request;

    /**
     * whoseView is 0 from the personal button and 1 from the public one. The trimmed text, both
     * times and the group are sent as a GET to /daily/task/index.
     */
    private void submitTask(int whoseView) {
        // The previous request is cancelled first, so only the newest one can match this.request
        // in the callbacks.
        if (request != null) {
            LTApp.initInstance().getHttpService().cancel(request, this, true);
        }
        String url = ApiConfig.getInstance().getBaseUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("taskContent", contentEdit.getText().toString().trim());
        params.put("type", whoseView);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("groupId", groupId);
        request = HttpRequest.newGet(url + "/daily/task/index", params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(request, this);
    }

    private void showSubmitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog title is the task text, so the user can check it before sending.
        builder.setTitle(contentEdit.getText().toString().trim());
        // A start of 0, from a skipped start, shows only the end time; otherwise both times are
        // shown.
        if (startTime > 0) {
            builder.setMessage(getString(R.string.schedule_time_normal, CommonUtils.formatTime(startTime), CommonUtils.formatTime(endTime)));
        } else {
            builder.setMessage(getString(R.string.schedule_time_end_at, CommonUtils.formatTime(endTime)));
        }

        // Managers get three buttons: modify, personal and public. Everyone else gets modify and
        // personal. Modify only closes the dialog, so the text can still be edited.
        if (manager > 0) {
            builder.setNeutralButton(R.string.schedule_submit_modify, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.schedule_submit_person, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // LoadingHelper is given this fragment, whose onCancel cancels the pending
                    // request.
                    LoadingHelper.show(getActivity(), ScheduleSubmitFragment.this);
                    submitTask(0);
                }
            });
            builder.setPositiveButton(R.string.schedule_submit_public, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ScheduleSubmitFragment.this);
                    submitTask(1);
                }
            });
        } else {
            builder.setNegativeButton(R.string.schedule_submit_modify, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.schedule_submit_person, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoadingHelper.show(getActivity(), ScheduleSubmitFragment.this);
                    submitTask(0);
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, so the user has to choose a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View contentView = inflater.inflate(R.layout.schedule_submit_fragment, viewGroup, false);
        contentEdit = (EditText) contentView.findViewById(R.id.schedule_edit);
        contentEdit.addTextChangedListener(this);
        countText = (TextView) contentView.findViewById(R.id.schedule_edit_count);
        // Starts with the minimum-count message for length 0, which matches the empty field.
        countText.setText(LTApp.initInstance().getString(R.string.schedule_submit_count_min, 0));
        return contentView;
    }

    @Override
    public String getPageName() {
        return "schedule_submit";
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The identity check ignores callbacks from a request that was cancelled or replaced.
        if (request == this.request) {
            LoadingHelper.dismiss();
            AndroidUtils.showToastById(R.string.schedule_submit_success);
            // With a group, the flow ends on that group's detail screen; without one, the page
            // just closes.
            if (groupId > 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("groupId", groupId);
                Uri uri = buildUriWithParams("clusterdetail", params);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                closePage();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_schedule_submit) {
            showSubmitDialog();
        }
        // Returns true for every item, which marks the click as handled.
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable != null && contentEdit != null) {
            // The trimmed length decides what is shown. "ab" has length 2, so it shows the
            // max-count message and the submit item. " a " trims to length 1 and hides the item,
            // as empty text does. Item 0 is the submit action inflated in onActivityCreated.
            int editLen = editable.toString().trim().length();
            if (editLen > 1) {
                countText.setText(LTApp.initInstance().getString(R.string.schedule_submit_count_max, editLen));
                getToolbar().getMenu().getItem(0).setVisible(true);
            } else {
                countText.setText(LTApp.initInstance().getString(R.string.schedule_submit_count_min, editLen));
                getToolbar().getMenu().getItem(0).setVisible(false);
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        if (request == this.request) {
            LoadingHelper.dismiss();
            // The server's error message is shown, and the loading indicator is already closed.
            AndroidUtils.showToast(response.getErrmsg());
        }
    }

    /**
     * Left empty, because only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu has to be inflated here before afterTextChanged can toggle item 0.
        getToolbar().inflateMenu(R.menu.menu_schedule_submit);
        // The item stays hidden until the text is long enough; see afterTextChanged.
        getToolbar().getMenu().getItem(0).setVisible(false);
        getToolbar().setOnMenuItemClickListener(this);
        getTitleView().setText(R.string.schedule_title_submit);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (request != null) {
            LTApp.initInstance().getHttpService().cancel(request, this, true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Missing parameters parse to 0, which means no start time, no end time, no group and not
        // a manager.
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            startTime = CommonUtils.parseLong(uri.getQueryParameter("start"), 0L);
            endTime = CommonUtils.parseLong(uri.getQueryParameter("end"), 0L);
            groupId = CommonUtils.parseLong(uri.getQueryParameter("groupId"), 0L);
            manager = CommonUtils.parseInt(uri.getQueryParameter("manager"), 0);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending request before the fragment goes away.
        if (request != null) {
            LTApp.initInstance().getHttpService().cancel(request, this, true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The soft keyboard is opened through the edit field's message queue 100 ms after resume
        // rather than at once.
        contentEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(contentEdit);
            }
        }, 100L);
    }

    /**
     * Left empty, like beforeTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
