/*
 * Runs the password login screen. It builds the presenter from a Uri or an existing model, builds
 * a LoginPasswordView delegate, and shows a loading indicator while a login or email validation
 * request runs. The indicator closes when the matching event comes back. This fragment is the
 * indicator's cancel listener, so cancelling it releases the presenter's requests. The toolbar's
 * forget item and the register link lead to dialogs or a web page.
 */
package com.learn.touch.login.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ConfigManager;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class LoginPasswordFragment extends LoginPasswordContract.PasswordPresenter implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener {

    @Override
    protected BasePresenter<LoginPasswordArgs> createPresenter(Uri uri) {
        return new LoginPasswordArgs.LoginPasswordPresenterImpl(uri);
    }

    @Override
    protected BasePresenter<LoginPasswordArgs> createPresenter(LoginPasswordArgs bindPhoneArgs) {
        return new LoginPasswordArgs.LoginPasswordPresenterImpl(bindPhoneArgs);
    }

    @Override
    protected LoginPasswordContract.PasswordViewDelegate createPresenter() {
        return createLoginPasswordDelegate();
    }

    @Override
    public String getPageName() {
        return "login_password";
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        super.dispatchEvent(event);
        // Errno 0 means success: a toast, then RESULT_OK and finish, but only while the activity
        // is alive, because the answer arrives asynchronously. Any other errno just clears the
        // loading indicator; the error toast came from the presenter's onFailure.
        if (event instanceof LoginPasswordArgs.LoginEvent) {
            LoadingHelper.dismiss();
            long errno = ((LoginPasswordArgs.LoginEvent) event).code;
            if (errno == 0) {
                AndroidUtils.showToastById(R.string.login_success);
                if (AndroidUtils.isActivityAlive(this.getActivity())) {
                    this.getActivity().setResult(Activity.RESULT_OK);
                    this.getActivity().finish();
                }
            }
        } else if (event instanceof LoginPasswordArgs.PasswordResetEvent) {
            LoadingHelper.dismiss();
            long errno = ((LoginPasswordArgs.PasswordResetEvent) event).code;
            if (errno == 0) {
                AndroidUtils.showToastById(R.string.login2_partner_password_forget_success);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Phone takes precedence, so with both phone and email the informational dialog appears
        // rather than the email reset one. The click is reported as handled for every item.
        if (item.getItemId() == R.id.action_login_forget) {
            if (!TextUtils.isEmpty(getModel().phone)) {
                showForgetPasswordDialog();
            } else if (!TextUtils.isEmpty(getModel().email)) {
                showPartnerForgetPasswordDialog();
            }
        }
        return true;
    }

    @Override
    public void login(String password) {
        ((LoginPasswordArgs.LoginPasswordPresenterImpl) getPresenter2()).login(password);
        // The request is sent before the indicator appears; cancelling the indicator reaches
        // onCancel, which cancels both requests.
        LoadingHelper.show(this.getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getToolbar().inflateMenu(R.menu.menu_login_password);
        getToolbar().setOnMenuItemClickListener(this);
        // The title shows the email for email accounts and is hidden for the others.
        if (TextUtils.isEmpty(getModel().email)) {
            getTitleView().setVisibility(View.GONE);
        } else {
            getTitleView().setVisibility(View.VISIBLE);
            getTitleView().setText(getModel().email);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    /**
     * Only informs the user; its single button closes the dialog and no request is sent.
     */
    private void showForgetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login2_password_forget);
        builder.setMessage(R.string.login2_password_forget_info);
        builder.setPositiveButton(R.string.login2_password_forget_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // Touches outside do not close the dialog, so it closes through its button or back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void showPartnerForgetPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login2_partner_password_forget_title);
        builder.setMessage(R.string.login2_partner_password_forget_message);
        builder.setNegativeButton(R.string.login2_partner_password_forget_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.login2_partner_password_forget_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Loading is shown before validateEmail runs; the answer comes back as a
                // PasswordResetEvent, and dispatchEvent dismisses the indicator on it.
                LoadingHelper.show(LoginPasswordFragment.this.getActivity(), LoginPasswordFragment.this);
                ((LoginPasswordArgs.LoginPasswordPresenterImpl) LoginPasswordFragment.this.getPresenter2())
                        .validateEmail();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void openRegister() {
        // Without loaded config data the tap does nothing. Otherwise the register title and
        // protocol URL go to the web page as Uri parameters.
        if (ConfigManager.getInstance().getConfigData() != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("title", LTApp.initInstance().getString(R.string.register_info_title));
            params.put("url", ConfigManager.getInstance().getConfigData().protocolUrl);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    buildUriWithParams("web", params)));
        }
    }

    protected LoginPasswordContract.PasswordViewDelegate createLoginPasswordDelegate() {
        return new LoginPasswordView(this);
    }
}
