/*
 * Builds the login home layout and routes its taps to the presenter: the next button sends the
 * typed phone for an SMS code, and the QQ and WeChat icons start third-party login. The next
 * button follows the input's length. A third-party result with isBindPhone 0 switches the subtitle
 * to the bind-phone text and hides the QQ and WeChat icons.
 */
package com.learn.touch.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

public class LoginHomeView extends LoginContract.LoginView implements TextWatcher,View.OnClickListener {
    private EditText phoneInput;
    private TextView nextButton;
    private TextView subtitleView;
    private View thirdPartyArea;
    public LoginHomeView(LoginContract.LoginPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Listeners are attached here, so afterTextChanged and onClick only fire once createView
        // has run.
        View root = inflater.inflate(R.layout.login_home_fragment,null);
        subtitleView = (TextView) root.findViewById(R.id.login2_subtitle);
        phoneInput = (EditText) root.findViewById(R.id.login2_phone);
        phoneInput.addTextChangedListener(this);
        nextButton = (TextView) root.findViewById(R.id.login2_next);
        nextButton.setOnClickListener(this);
        thirdPartyArea = root.findViewById(R.id.login2_qq_wx_area);
        root.findViewById(R.id.login2_wechat).setOnClickListener(this);
        root.findViewById(R.id.login2_qq).setOnClickListener(this);
        return root;
    }

    @Override
    public void hideSoftKeyboard() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // the next button is only enabled for an 11-digit phone number
        if (s != null && s == phoneInput.getText()) {
            nextButton.setEnabled(s.toString().length() == 11);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login2_next) {
            // Sends the text as typed, with no trimming.
            getPresenter().sendSmsCode(phoneInput.getText().toString());
        } else if (v.getId() == R.id.login2_qq) {
            getPresenter().requestQqLogin();
        } else if (v.getId() == R.id.login2_wechat) {
            getPresenter().requestWxLogin();
        }
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        // Only a result with isBindPhone 0 changes the screen; after it the user can continue only
        // through the phone field, and LoginState keeps the third-party data for the SMS step.
        if (event instanceof LoginState.WxLoginEvent) {
            LoginThirdBean.LoginThirdData data = ((LoginState.WxLoginEvent) event).data;
            if (data != null && data.isBindPhone == 0) {
                subtitleView.setText(R.string.login2_third_bind_phone);
                thirdPartyArea.setVisibility(View.GONE);
            }
        } else if (event instanceof LoginState.QqLoginEvent) {
            LoginThirdBean.LoginThirdData data = ((LoginState.QqLoginEvent) event).data;
            if (data != null && data.isBindPhone == 0) {
                subtitleView.setText(R.string.login2_third_bind_phone);
                thirdPartyArea.setVisibility(View.GONE);
            }
        }
    }
}
