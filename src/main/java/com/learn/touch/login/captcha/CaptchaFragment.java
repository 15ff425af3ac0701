/*
 * Hosts the captcha page: it builds the presenter from the page URI or a model, wires the toolbar
 * menu, and turns view actions into presenter calls while showing a loading dialog. Cancelling
 * that dialog releases the presenter, which cancels pending requests. Login results arrive here as
 * events; code 0 closes the activity with RESULT_OK, as does an OK result from the password page
 * opened from the menu.
 */
package com.learn.touch.login.captcha;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class CaptchaFragment extends CaptchaContract.CaptchaFragmentBase implements DialogInterface.OnCancelListener, Toolbar.OnMenuItemClickListener{
    @Override
    public String getPageName() {
        return "login_captcha";
    }

    @Override
    protected CaptchaContract.CaptchaViewBase createPresenter() {
        // Returns the view object as the page's view-side presenter; the network presenter comes
        // from the createPresenter overloads below and is reached through getPresenter2.
        return createView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2232 is the request code passed when opening the password page, so an OK from that page
        // closes this one with OK as well.
        if (requestCode == 2232 && resultCode == Activity.RESULT_OK) {
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getTitleView().setVisibility(View.GONE);
        getToolbar().inflateMenu(R.menu.menu_login_captcha);
        getToolbar().setOnMenuItemClickListener(this);
        // The first menu item shows only when isPasswordSet is above 0.
        getToolbar().getMenu().getItem(0).setVisible(getModel().isPasswordSet > 0);
        // Fills in the phone and the button label, and starts the first 60-second resend
        // countdown.
        getPresenter().showPhone(getModel().phone, getModel().isNew);
    }

    @Override
    public void sendSms() {
        ((CaptchaArguments.CaptchaPresenterImpl)getPresenter2()).sendSms();
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void login(String code) {
        ((CaptchaArguments.CaptchaPresenterImpl)getPresenter2()).login(code);
        LoadingHelper.show(getActivity(), this);
    }

    @Override
    public void showProtocol() {
        // Without loaded config data there is no protocol URL, so the tap does nothing.
        if(ConfigManager.getInstance().getConfigData() != null) {
            Map<String, Object> urlData = new HashMap<>();
            urlData.put("title", LTApp.initInstance().getString(R.string.register_info_title));
            urlData.put("url", ConfigManager.getInstance().getConfigData().protocolUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("web", urlData));
            startActivity(intent);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.action_login_password){
            Map<String, Object> urlData = new HashMap<>();
            urlData.put("phone", getModel().phone);
            // A third-party account being bound goes on to the password screen as well.
            if (!TextUtils.isEmpty(getModel().wxOpenId)) {
                urlData.put("wxOpenId", getModel().wxOpenId);
            }
            if (!TextUtils.isEmpty(getModel().qqOpenId)) {
                urlData.put("qqOpenId", getModel().qqOpenId);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, buildUriWithParams("loginPassword", urlData));
            // Opened for a result with 2232 so that onActivityResult can close this page when the
            // password login succeeds.
            startActivityForResult(intent, 2232);
        }
        // Returns true for every item, which marks the click as handled even for other IDs.
        return true;
    }

    @Override
    protected BasePresenter<CaptchaArguments> createPresenter(CaptchaArguments model) {
        return new CaptchaArguments.CaptchaPresenterImpl(model);
    }

    @Override
    protected BasePresenter<CaptchaArguments> createPresenter(Uri uri) {
        return new CaptchaArguments.CaptchaPresenterImpl(uri);
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent ev) {
        if(ev instanceof CaptchaArguments.LoginResultEvent){
            LoadingHelper.dismiss();
            // A nonzero code only dismisses the loading dialog here; any error toast comes from
            // the presenter's failure path.
            if(((CaptchaArguments.LoginResultEvent) ev).resultCode == 0){
                AndroidUtils.showToastById(R.string.login_success);
                if(AndroidUtils.isActivityAlive(getActivity())){
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }else{
            // Events other than login results, such as the SMS event, go to the base handling.
            super.dispatchEvent(ev);
        }
    }

    protected CaptchaContract.CaptchaViewBase createView() {
        return new CaptchaViewImpl(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the loading dialog aborts any pending SMS or login request.
        getPresenter2().release();
    }
}
