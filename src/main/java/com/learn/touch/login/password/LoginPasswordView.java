/*
 * Builds the password form from its layout and serves as its text watcher, visibility toggle and
 * click listener. It forwards the login click with the typed password, and the register link
 * click, to the presenter. Model events are ignored here.
 */
package com.learn.touch.login.password;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

public class LoginPasswordView extends LoginPasswordContract.PasswordViewDelegate
        implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private EditText passwordInput;
    private CheckBox passwordToggle;
    private TextView loginButton;

    public LoginPasswordView(LoginPasswordContract.PasswordPresenter presenter) {
        super(presenter);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.login_password_fragment, null);
        passwordInput = (EditText) rootView.findViewById(R.id.login2_password);
        passwordInput.addTextChangedListener(this);
        passwordToggle = (CheckBox) rootView.findViewById(R.id.login2_password_check);
        passwordToggle.setOnCheckedChangeListener(this);
        loginButton = (TextView) rootView.findViewById(R.id.login2_login);
        loginButton.setOnClickListener(this);
        rootView.findViewById(R.id.login2_reg_link).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            // The button is enabled only for 8 or more characters, so 7 typed characters keep it
            // disabled and the 8th enables it. Before the first edit, it keeps its state from the
            // layout.
            loginButton.setEnabled(s.toString().length() > 7);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void hideSoftKeyboard() {
        // Do nothing
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == passwordToggle) {
            // Checked masks the password and unchecked shows it as plain text, so the box acts as
            // a hide switch.
            if (isChecked) {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login2_login) {
            // The text goes out as typed; the length check only gates the button.
            this.getPresenter().login(passwordInput.getText().toString());
        } else if (v.getId() == R.id.login2_reg_link) {
            this.getPresenter().openRegister();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
