/*
 * Starts the password steps, and what it does depends on the "type" query parameter of the
 * launching URI. With type 1, the typed current password is digested, RSA-encrypted and checked by
 * the validate endpoint, and passwordSecond opens only if that check succeeds. With any other
 * type, the typed text goes straight to passwordSecond as the "password" extra. Both paths open
 * passwordSecond for request code 3042 with the same type. A RESULT_OK coming back marks the
 * password as set and closes this activity with RESULT_OK. The single validate request is
 * cancelled on dialog cancel and on destroy.
 */
package com.learn.touch.mine.setting.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.lib.util.RsaUtils;
import com.learn.lib.util.Digests;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.LoadingHelper;

import java.util.HashMap;
import java.util.Map;

public class PasswordFirstFragment extends BaseFragment implements
        DialogInterface.OnCancelListener, TextWatcher,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, RequestExecutor {
    private EditText passwordInput;
    private CheckBox showPasswordCheck;
    private TextView submitButton;

    /**
     * Parsed in onCreate, default 0; 1 selects the server-validation path and every other value
     * the direct path.
     */
    private int type = 0;

    /**
     * Last validate request issued; responses are matched against it by reference.
     */
    private Request validateRequest;

    @Override
    public String getPageName() {
        return "password_first";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enabled from eight characters on, counted without trimming: seven keep the button
        // disabled and eight enable it.
        if (s != null) {
            submitButton.setEnabled(s.toString().length() > 7);
        }
    }

    private void validatePassword(String password) {
        // A pending validation is cancelled before a new one is sent.
        if (validateRequest != null) {
            LTApp.initInstance().getHttpService().cancel(validateRequest, this, true);
        }
        String apiUrl = ApiConfig.getInstance().getBaseUrl() + "/passport/security/validatepasswd";
        Map<String, Object> params = new HashMap<>();
        // An exception from digest or encryption is only printed, and the map is then left without
        // a password entry.
        try {
            params.put("password", RsaUtils.encrypt(Digests.digest(password),
                    "public_key.pem"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        validateRequest = HttpRequest.newGet(apiUrl, params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(validateRequest, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (validateRequest != null) {
            LTApp.initInstance().getHttpService().cancel(validateRequest, this, true);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already parsed type when the view is built, so the title and button
        // branches see its final value.
        View view = inflater.inflate(R.layout.password_first_fragment, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.password_title);
        if (type == 1) {
            titleView.setText(R.string.password_title_validate);
        } else {
            titleView.setText(R.string.password_title_set);
        }

        passwordInput = (EditText) view.findViewById(R.id.password_edit);
        passwordInput.addTextChangedListener(this);

        showPasswordCheck = (CheckBox) view.findViewById(R.id.password_edit_check);
        showPasswordCheck.setOnCheckedChangeListener(this);

        submitButton = (TextView) view.findViewById(R.id.password_button);
        submitButton.setOnClickListener(this);

        if (type == 1) {
            submitButton.setText(R.string.password_button_validate);
        } else {
            submitButton.setText(R.string.password_button_next);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getCoverImage().setImageResource(R.drawable.navi_close);
        getTitleView().setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3042 is the request code both paths use to open passwordSecond; any other outcome,
        // including a cancel, leaves this page open.
        if (requestCode == 3042 && resultCode == Activity.RESULT_OK) {
            // Marked as set for either type once the later pages report success.
            UserInfoManager.getInstance().setPasswordSet(1);
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Validation passed, so passwordSecond opens with the same type and no password extra,
        // because that page does not compare entries when type is 1.
        if (request == validateRequest) {
            LoadingHelper.dismiss();
            Map<String, Object> params = new HashMap<>();
            params.put("type", type);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    buildUriWithParams("passwordSecond", params));
            startActivityForResult(intent, 3042);
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        // Dismisses the indicator and shows the server's message; the typed password stays in the
        // field for another try.
        if (request == validateRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToast(response.getErrmsg());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked masks the characters; unchecked shows them, because
        // HideReturnsTransformationMethod only alters carriage returns.
        if (buttonView == showPasswordCheck) {
            if (isChecked) {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.password_button) {
            // Type 1 waits for the server check; other types hand the plain typed text to the next
            // page, which compares the repeated entry against it.
            if (type == 1) {
                LoadingHelper.show(getActivity(), this);
                validatePassword(passwordInput.getText().toString());
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("type", type);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        buildUriWithParams("passwordSecond", params));
                intent.putExtra("password", passwordInput.getText().toString());
                startActivityForResult(intent, 3042);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a URI, type stays 0; otherwise the query value is parsed with 0 as the fallback.
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            type = CommonUtils.parseInt(uri.getQueryParameter("type"), 0);
        }
    }

    @Override
    public void onDestroy() {
        // An outstanding validation is cancelled before the fragment goes away.
        if (validateRequest != null) {
            LTApp.initInstance().getHttpService().cancel(validateRequest, this, true);
        }
        super.onDestroy();
    }
}
