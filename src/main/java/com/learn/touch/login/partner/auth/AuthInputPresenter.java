/*
 * Builds the email input view for the partner auth screen. It inflates the layout, enables the
 * next button only while the field has text, and shows the partner's hint and suffix. A click on
 * next forwards the raw typed text to the fragment's submitEmail; the suffix is added later.
 */
package com.learn.touch.login.partner.auth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;

public class AuthInputPresenter extends PartnerAuthContract.AuthPresenter implements TextWatcher, View.OnClickListener {

    private EditText emailField;

    private TextView suffixView;

    private TextView nextButton;

    public AuthInputPresenter(PartnerAuthContract.AuthView view) {
        super(view);
    }

    @Override
    public void hideSoftKeyboard() {
        //do nothing
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.login_partner_auth_fragment, null);
        emailField = (EditText) view.findViewById(R.id.login2_email);
        emailField.addTextChangedListener(this);
        suffixView = (TextView) view.findViewById(R.id.login2_email_suffix);
        nextButton = (TextView) view.findViewById(R.id.login2_next);
        nextButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        //do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The identity check ignores any Editable other than this field's own. An empty field, for
        // example after the last character is deleted, disables next.
        if (s == null || s != emailField.getText()) {
            return;
        }

        nextButton.setEnabled(s.toString().length() > 0);
    }

    @Override
    public void showEmailHint(String hint, String emailSuffix) {
        emailField.setHint(hint);
        suffixView.setText(emailSuffix);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login2_next) {
            // Only the typed local part is sent; AuthController.requestAuth appends the email
            // suffix.
            getPresenter().submitEmail(emailField.getText().toString());
        }
    }

}
