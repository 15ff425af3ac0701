/*
 * Confirms a new password on a second entry screen and sends it to the server. onCreate reads the
 * first entry from the activity intent's data URI. The text watcher enables the submit button once
 * the input has at least eight characters. A click compares the two entries and, if they are
 * equal, shows a loading dialog and sends a GET carrying the digested, RSA-encrypted password.
 * Only callbacks for the request held in resetRequest are acted on, and that request is cancelled
 * when the loading dialog is cancelled or the fragment is destroyed.
 */
package com.learn.touch.mine.setting.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.Digests;
import com.learn.lib.util.RsaUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class SetPasswordFragment extends BaseFragment implements DialogInterface.OnCancelListener,
        TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, RequestExecutor {

    /**
     * The first entry, read from the intent URI in onCreate. It stays null when the intent has no
     * data; String.equals(null) is false, so every submit then shows the mismatch toast.
     */
    private String expectedPassword = null;

    private EditText passwordEdit;

    private TextView submitButton;

    private CheckBox showPasswordCheck;

    /**
     * The reset call in flight. Callbacks compare against it by reference, so a response for a
     * request that has since been replaced is ignored.
     */
    private Request resetRequest;

    private void submitNewPassword(String password) {
        // Cancels any earlier reset call first, so at most one is pending when the user taps
        // submit again.
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
        String url = ApiConfig.getInstance().getBaseUrl() + "/passport/security/resetpasswd";
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("type", 2);
            // The password goes through Digests.digest and is then RSA-encrypted with the key
            // "public_key.pem". If either step throws, the exception is printed and the map holds
            // only "type".
            params.put("password", RsaUtils.encrypt(Digests.digest(password), "public_key.pem"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigning the new request here makes onSuccess and onFailure recognise its response.
        resetRequest = HttpRequest.newGet(url, params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(resetRequest, this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // Reuses the first password page's layout, retitled and with the button relabelled for the
        // confirmation step.
        View view = inflater.inflate(R.layout.password_first_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.password_title);
        textView.setText(R.string.password_title_again);
        passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        passwordEdit.addTextChangedListener(this);
        showPasswordCheck = (CheckBox) view.findViewById(R.id.password_edit_check);
        showPasswordCheck.setOnCheckedChangeListener(this);
        submitButton = (TextView) view.findViewById(R.id.password_button);
        submitButton.setText(R.string.password_button_submit);
        submitButton.setOnClickListener(this);
        return view;
    }

    @Override
    public String getPageName() {
        return "password_third";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getTitleView().setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            // Enables submit only when the length exceeds 7. For example, "abcdefgh" has length 8
            // and enables it, while seven characters keep it disabled. The button's state before
            // any typing comes from the layout.
            submitButton.setEnabled(s.toString().length() > 7);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // LoadingHelper.show(getActivity(), this) registers this fragment as the cancel listener,
        // so cancelling the loading dialog drops the pending reset call.
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the visibility checkbox is handled. Checked applies PasswordTransformationMethod,
        // which masks the characters. Unchecked applies HideReturnsTransformationMethod, which
        // shows them as typed.
        if (buttonView == showPasswordCheck) {
            if (isChecked) {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.password_button) {
            String password = passwordEdit.getText().toString();
            // The match is exact and case-sensitive. A mismatch only shows a toast and sends
            // nothing.
            if (password.equals(expectedPassword)) {
                LoadingHelper.show(getActivity(), this);
                submitNewPassword(password);
            } else {
                AndroidUtils.showToastById(R.string.password_twice_not_match);
            }
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (request == resetRequest) {
            LoadingHelper.dismiss();
            // The activity may have been finished while the request ran. Only a live one gets
            // RESULT_OK for its caller and is closed.
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        if (request == resetRequest) {
            LoadingHelper.dismiss();
            // Failure shows the server's error message; the user stays on the page and can retry.
            AndroidUtils.showToast((CharSequence)response.getErrmsg());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the password entered on the previous page arrives as a query parameter
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            expectedPassword = uri.getQueryParameter("password");
        }
    }

    @Override
    public void onDestroy() {
        // Cancels on destroy so that no callback reaches a fragment whose views are gone.
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
        super.onDestroy();
    }
}
