/*
 * Screen where a user enters the local part of a partner email. It wires the AuthInputPresenter
 * view to an AuthController, submits the address, and routes the returned AuthResult. If isNew is
 * 1, it shows a confirmation dialog when isSuccess is 1 and an error toast otherwise. Any other
 * isNew value opens the loginPassword screen with the email and hashId. When that screen answers
 * RESULT_OK, this screen reports RESULT_OK to its own caller and finishes, passing the success
 * back up the chain.
 */
package com.learn.touch.login.partner.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class AuthFragment extends PartnerAuthContract.AuthView implements DialogInterface.OnCancelListener {

    private static final int REQUEST_LOGIN_PASSWORD = 8232;

    @Override
    protected BasePresenter<PartnerAuthParams> createPresenter(Uri uri) {
        return new PartnerAuthParams.AuthController(uri);
    }

    @Override
    protected BasePresenter<PartnerAuthParams> createPresenter(PartnerAuthParams model) {
        return new PartnerAuthParams.AuthController(model);
    }

    @Override
    protected PartnerAuthContract.AuthPresenter createPresenter() {
        return createAuthPresenter();
    }

    @Override
    public String getPageName() {
        return "login_partner_auth";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getTitleView().setText(getModel().name);
        getPresenter().showEmailHint(getModel().hint, getModel().emailSuffix);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the loginPassword screen is acted on, and only while the host
        // activity is still alive, since setResult and finish are called on that activity.
        if (requestCode == REQUEST_LOGIN_PASSWORD && resultCode == Activity.RESULT_OK && AndroidUtils.isActivityAlive(getActivity())) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof PartnerAuthParams.AuthResult) {
            // The loading indicator shown in submitEmail is dismissed for every AuthResult. This
            // includes the null-data result sent on failure, after which nothing else happens.
            LoadingHelper.dismiss();
            LoginPartnerAuthBean.LoginPartnerAuthData data = ((PartnerAuthParams.AuthResult) event).data;
            if (data != null) {
                if (data.isNew == 1) {
                    if (data.isSuccess == 1) {
                        showConfirmDialog();
                    } else {
                        AndroidUtils.showToastById(R.string.com_error_text);
                    }
                } else {
                    Map<String, Object> params = new HashMap<>();
                    params.put("email", getModel().email);
                    params.put("hashId", getModel().hashId);
                    // getModel().email already carries the suffix that requestAuth appended, so
                    // the next screen receives the full address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("loginPassword", params));
                    startActivityForResult(intent, REQUEST_LOGIN_PASSWORD);
                }
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    @Override
    public void submitEmail(String email) {
        ((PartnerAuthParams.AuthController) getPresenter2()).requestAuth(email);
        // This fragment is passed as the cancel listener, so its onCancel can release the
        // controller.
        LoadingHelper.show(getActivity(), this);
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login2_partner_auth_dialog_title);
        builder.setMessage(R.string.login2_partner_auth_dialog_message);
        builder.setPositiveButton(R.string.login2_partner_auth_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog; only the confirm button dismisses it, and
        // the screen itself stays open.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Releasing the controller cancels the pending auth request through the HTTP service.
        getPresenter2().release();
    }

    /**
     * Factory for the input view; a subclass can override it to supply a different AuthPresenter.
     */
    protected PartnerAuthContract.AuthPresenter createAuthPresenter() {
        return new AuthInputPresenter(this);
    }
}
