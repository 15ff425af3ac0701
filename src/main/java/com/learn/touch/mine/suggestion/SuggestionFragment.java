/*
 * Feedback screen: a counter tracks the trimmed length of the typed text, and a submit menu item
 * appears only once that length exceeds nine characters. Submitting shows a loading dialog and
 * sends the text as a GET request. Success shows a toast and closes the page; failure keeps the
 * page open and shows the server message. Cancelling the loading dialog, resubmitting or
 * destroying the fragment cancels the pending request. Pressing back with enough text asks for
 * confirmation before leaving.
 */
package com.learn.touch.mine.suggestion;

import android.content.DialogInterface;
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
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈.
 */
public class SuggestionFragment extends BaseFragment implements
        DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener, TextWatcher, RequestExecutor {

    private EditText suggestionEdit;
    private TextView countView;
    /**
     * The latest feedback request; callbacks compare against it, so only the current submission is
     * handled.
     */
    private Request submitRequest;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.suggestion_fragment, container, false);
        suggestionEdit = (EditText) view.findViewById(R.id.suggestion_edit);
        suggestionEdit.addTextChangedListener(this);
        countView = (TextView) view.findViewById(R.id.suggestion_edit_count);
        // The counter starts at zero in the below-minimum format.
        countView.setText(LTApp.initInstance().getString(R.string.suggestion_submit_count_min, 0));
        return view;
    }

    @Override
    public String getPageName() {
        return "suggestion";
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (request == submitRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToastById(R.string.suggestion_submit_success);
            closePage();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // This fragment is passed to LoadingHelper and implements onCancel, which cancels the
        // request when the loading dialog is cancelled. The method returns true for any item.
        if (item.getItemId() == R.id.action_suggestion_submit) {
            // 显示等待提示
            LoadingHelper.show(getActivity(), this);
            // 请求提交意见反馈
            submitFeedback();
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().inflateMenu(R.menu.menu_suggestion);
        // Item 0 is treated as the submit item here and in afterTextChanged. It stays hidden until
        // the text is long enough.
        getToolbar().getMenu().getItem(0).setVisible(false);
        getToolbar().setOnMenuItemClickListener(this);
        getTitleView().setText(R.string.suggestion_title);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (null != submitRequest) {
            LTApp.initInstance().getHttpService().cancel(submitRequest, this, true);
        }
    }

    @Override
    public void onDestroy() {
        // The pending request is cancelled before the fragment's own teardown runs.
        if (null != submitRequest) {
            LTApp.initInstance().getHttpService().cancel(submitRequest, this, true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        suggestionEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(suggestionEdit);
            }
        }, 100);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (null == s || null == suggestionEdit) {
            return;
        }
        // Leading and trailing spaces are not counted. Typing "  hello world  " gives 11, which is
        // above 9, so the max-format counter shows and submit appears; a count of 9 or fewer hides
        // it.
        int count = s.toString().trim().length();
        if (count > 9) {
            countView.setText(LTApp.initInstance().getString(R.string.suggestion_submit_count_max, count));
            getToolbar().getMenu().getItem(0).setVisible(true);
        } else {
            countView.setText(LTApp.initInstance().getString(R.string.suggestion_submit_count_min, count));
            getToolbar().getMenu().getItem(0).setVisible(false);
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        // Failure only dismisses the loading dialog and shows the server message, leaving the text
        // for another try.
        if (request == submitRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToast(response.getErrmsg());
        }
    }

    @Override
    public boolean onBackPressed2() {
        boolean submitDialog = false;
        // Uses the same more-than-nine rule as the submit item and returns true only when the
        // dialog is shown. The dialog's confirm button closes the page without submitting, and its
        // cancel button only dismisses it.
        if (null != suggestionEdit.getText() && suggestionEdit.getText().toString().trim().length() > 9) {
            // 显示是否提交的提示
            showSubmitDialog();
            submitDialog = true;
        }
        return submitDialog;
    }

    /**
     * 显示意见反馈提交提示.
     */
    private void showSubmitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.suggestion_submit_cancel);
        builder.setNegativeButton(R.string.suggestion_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.setPositiveButton(R.string.suggestion_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closePage();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't close it, so the user must pick one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 提交意见反馈.
     */
    private void submitFeedback() {
        if (null != submitRequest) {
            LTApp.initInstance().getHttpService().cancel(submitRequest, this, true);
        }
        String url = ApiConfig.getInstance().getBaseUrl() + "/common/feedback/index";
        Map<String, Object> params = new HashMap<>();
        // The feedback type is fixed at 1, and the content is the trimmed text, the same string
        // the counter measured.
        params.put("type", 1);
        params.put("content", suggestionEdit.getText().toString().trim());
        submitRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(submitRequest, this);
    }
}
