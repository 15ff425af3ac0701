/*
 * Drives the login home screen: LoginHomeView forwards taps to sendSmsCode, requestQqLogin or
 * requestWxLogin, which hand off to LoginState.LoginRequester or ThirdAuthManager and show a
 * loading dialog. ThirdAuthManager replies through onWxCode or onQqLogin, which forward to the
 * requester. Request results come back as timed events in dispatchEvent. There the fragment either
 * logs in directly, opens the password or captcha page with the phone and any stored openId, or
 * passes the event on. Pages opened for result under codes 2230 to 2232 end this screen when they
 * return OK, and finishWithResult either opens the caller's _destination URI or returns RESULT_OK.
 */
package com.learn.touch.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.learn.lib.third.ThirdAuthManager;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class LoginHomeFragment extends LoginContract.LoginPresenter implements DialogInterface.OnCancelListener,
        Toolbar.OnMenuItemClickListener, ThirdAuthManager.LoginCallback{
    /**
     * Returns the view, not a presenter, built through createLoginView.
     */
    @Override
    protected LoginContract.LoginView createPresenter() {
        return createLoginView();
    }

    /**
     * New screens get a requester built from the launch URI; the overload below builds one from a
     * saved LoginState instead.
     */
    @Override
    protected BasePresenter<LoginState> createPresenter(Uri request) {
        return new LoginState.LoginRequester(request);
    }

    @Override
    protected BasePresenter<LoginState> createPresenter(LoginState restoreState) {
        return new LoginState.LoginRequester(restoreState);
    }

    /**
     * Restyles the shared toolbar: white background, close icon, hidden title and the login menu
     * whose partner item is handled in onMenuItemClick.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getCloseButton().setImageResource(R.drawable.navi_close);
        getTitleView().setVisibility(View.GONE);
        getToolbar().inflateMenu(R.menu.menu_login_home);
        getToolbar().setOnMenuItemClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any of these pages returning OK finishes this screen as well; a cancelled result leaves
        // it open.
        super.onActivityResult(requestCode, resultCode, data);
        // 2230: captcha login, 2231: password login, 2232: partner list
        if ((requestCode == 2230 ||requestCode == 2231
                || requestCode == 2232) && resultCode == Activity.RESULT_OK) {
            finishWithResult();
        }
    }

    /**
     * LoadingHelper.show is given this fragment as its cancel listener, so cancelling the loading
     * dialog releases the requester and cancels every request it still holds.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        getPresenter2().release();
    }

    @Override
    public String getPageName() {
        return "login_home";
    }

    @Override
    public void requestQqLogin() {
        // Only starts the QQ flow; its result arrives in onQqLogin.
        ThirdAuthManager.getInstance().loginWithQQ(getActivity(),this);
    }

    @Override
    public void requestWxLogin() {
        ThirdAuthManager.getInstance().loginWithWeChat(getActivity(),this);
    }

    /**
     * phone is the raw input text; LoginHomeView enables the next button only at 11 characters.
     */
    @Override
    public void sendSmsCode(String phone) {
        ((LoginState.LoginRequester) getPresenter2()).sendSmsCode(phone);
        LoadingHelper.show(getActivity(),this);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Every login event dismisses the loading dialog first, including failures, which arrive
        // with null data.
        if (event instanceof LoginState.SmsLoginEvent) {
            LoadingHelper.dismiss();
            LoginSmsBean.LoginSmsData smsData = ((LoginState.SmsLoginEvent) event).data;
            if (smsData != null) {
                // With isSuccess 0, only an account with isPasswordSet above 0 moves on, to the
                // password page under 2231; otherwise no page opens.
                if (smsData.isSuccess == 0) {
                    if (smsData.isPasswordSet > 0) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("phone", ((LoginState) getModel()).phone);
                        // wxData or qqData is present after a WeChat or QQ reply, and LoginState
                        // keeps at most one of them, so at most one openId is added.
                        if (((LoginState) getModel()).wxData != null) {
                            params.put("wxOpenId", ((LoginState) getModel()).wxData.openId);
                        }
                        if (((LoginState) getModel()).qqData != null) {
                            params.put("qqOpenId", ((LoginState) getModel()).qqData.openId);
                        }
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("loginPassword", params)),
                                2231);
                    }
                } else {
                    // A non-zero isSuccess opens the captcha page under 2230, passing isNew and
                    // isPasswordSet along with the phone.
                    Map<String, Object> params = new HashMap<>();
                    params.put("phone", ((LoginState) getModel()).phone);
                    params.put("isNew", smsData.isNew);
                    params.put("isPasswordSet", smsData.isPasswordSet);
                    if (((LoginState) getModel()).wxData != null) {
                        params.put("wxOpenId", ((LoginState) getModel()).wxData.openId);
                    }
                    if (((LoginState) getModel()).qqData != null) {
                        params.put("qqOpenId", ((LoginState) getModel()).qqData.openId);
                    }
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, buildUriWithParams("loginCaptcha", params)),
                            2230);
                }
            }
        } else if (event instanceof LoginState.WxLoginEvent) {
            LoadingHelper.dismiss();
            LoginThirdBean.LoginThirdData data = ((LoginState.WxLoginEvent) event).data;
            // Login completes here only for an account already bound to a phone (isBindPhone 1)
            // with a non-empty token; isBindPhone 0 or a failed request goes to the base dispatch
            // instead.
            if (data != null && data.isBindPhone == 1 && !TextUtils.isEmpty(data.token)) {
                AndroidUtils.showToastById(R.string.login_success);
                LoginManager.getInstance().login(data.token);
                finishWithResult();
            } else {
                super.dispatchEvent(event);
            }
        } else if (event instanceof LoginState.QqLoginEvent) {
            LoadingHelper.dismiss();
            LoginThirdBean.LoginThirdData data = ((LoginState.QqLoginEvent) event).data;
            if (data != null && data.isBindPhone == 1 && !TextUtils.isEmpty(data.token)) {
                AndroidUtils.showToastById(R.string.login_success);
                LoginManager.getInstance().login(data.token);
                finishWithResult();
            } else {
                super.dispatchEvent(event);
            }
        } else {
            super.dispatchEvent(event);
        }
    }

    protected LoginContract.LoginView createLoginView() {
        return new LoginHomeView(this);
    }

    /**
     * Does nothing if the activity is already gone.
     */
    private void finishWithResult(){
        if (AndroidUtils.isActivityAlive(getActivity())) {
            String destination = getActivity().getIntent().getStringExtra("_destination");
            // For example, a _destination extra holding a URI string opens that URI as a VIEW
            // intent and the login activity finishes without setting a result; with no extra the
            // caller gets RESULT_OK.
            if (!TextUtils.isEmpty(destination)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
                getActivity().finish();
            } else {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onWxCode(String code) {
        // An empty code is dropped without sending a request or showing the loading dialog.
        if (!TextUtils.isEmpty(code)) {
            ((LoginState.LoginRequester) getPresenter2()).requestWxLogin(code);
            LoadingHelper.show(getActivity(),this);
        }

    }

    @Override
    public void onQqLogin(String openId, String accessToken) {
        // Both values must be non-empty before the QQ request is sent.
        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
            ((LoginState.LoginRequester) getPresenter2()).requestQqLogin(openId,accessToken);
            LoadingHelper.show(getActivity(),this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for every item, not only the partner entry.
        if (item.getItemId() == R.id.action_login_cooperator) {
            startActivityForResult(new Intent(Intent.ACTION_VIEW,buildUri("loginPartnerList")),2232);
        }
        return true;
    }
}
