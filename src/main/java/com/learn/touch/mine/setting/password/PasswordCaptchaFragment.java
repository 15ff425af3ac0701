/*
 * Lets the user enter a six-character SMS code and submits it, together with a new password, to
 * the reset endpoint. The typed code is mirrored one character per cell into six cells. The new
 * password comes from the launching intent's "password" extra, which PasswordSecondFragment sets
 * when its SMS request succeeds; it is digested and RSA-encrypted before sending. A 60-second
 * countdown, driven by a Handler, hides the resend link until it runs out. Resend issues a new SMS
 * request and restarts the countdown once that request succeeds. Both requests are kept in fields
 * so that responses can be matched by reference, and both are cancelled on dialog cancel and on
 * destroy.
 */
package com.learn.touch.mine.setting.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.RsaUtils;
import com.learn.lib.util.Digests;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.app.LTApp;
import com.learn.touch.common.ApiConfig;
import com.learn.touch.mine.UserInfoManager;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.views.LastInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PasswordCaptchaFragment extends BaseFragment implements
        DialogInterface.OnCancelListener, TextWatcher, View.OnClickListener, RequestExecutor {
    private TextView secondsText;
    private TextView resendView;
    private LastInputEditText captchaInput;
    private List<TextView> captchaCells;
    private TextView submitButton;

    /**
     * Bound to the looper of the thread that creates the fragment, so countdown ticks run on it;
     * onDestroy removes every queued tick.
     */
    private Handler handler = new Handler();

    // Ticks once per second; the resend link shows again when the countdown ends.
    private void startCountdown(final int seconds) {
        secondsText.setText(getString(R.string.login2_second, seconds));
        // Each call shows its value and, while next is not negative, schedules itself with next.
        // Trace from 60: "60" shows at once, "0" shows about 60 s later, and that last call finds
        // next = -1, hides the counter and shows resend, which ends the chain.
        final int next = seconds - 1;
        if (next >= 0) {
            secondsText.setVisibility(View.VISIBLE);
            resendView.setVisibility(View.GONE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown(next);
                }
            }, 1000);
        } else {
            secondsText.setVisibility(View.GONE);
            resendView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getPageName() {
        return "password_captcha";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Starts at 0, so a null Editable leaves the submit button disabled.
        int length = 0;
        if (s != null) {
            // The text is trimmed, then cell i shows character i and cells past the end are
            // cleared; "123" fills cells 0–2 with 1, 2 and 3 and blanks cells 3–5, and characters
            // after the sixth are not shown.
            String text = s.toString().trim();
            length = text.length();
            for (int i = 0; i < captchaCells.size(); i++) {
                if (i < length) {
                    captchaCells.get(i).setText(String.valueOf(text.toCharArray()[i]));
                } else {
                    captchaCells.get(i).setText("");
                }
            }
        }
        // Needs at least six characters after trimming: "12345" keeps the button disabled and
        // "123456" enables it.
        submitButton.setEnabled(length > 5);
    }

    /**
     * Read from the launching intent in onCreate and only used inside resetPassword.
     */
    private String password = null;
    /**
     * onSuccess and onFailure compare by reference against these fields, so a response to a
     * request that has since been replaced matches neither branch.
     */
    private Request resetRequest;
    private Request smsRequest;

    private void resetPassword(String code) {
        // A still-pending reset is cancelled before a new one is issued, so only the latest is
        // tracked.
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
        String apiUrl = ApiConfig.getInstance().getBaseUrl() + "/passport/security/resetpasswd";
        Map<String, Object> params = new HashMap<>();
        // An exception from digest or encryption is printed and not rethrown; the type and code
        // entries already put stay in the map.
        try {
            params.put("type", 1);
            params.put("code", code);
            params.put("password", RsaUtils.encrypt(Digests.digest(password),
                    "public_key.pem"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Results come back to this fragment through onSuccess or onFailure, parsed as
        // BaseNetBean.
        resetRequest = HttpRequest.newGet(apiUrl, params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(resetRequest, this);
    }

    private void sendSms() {
        if (smsRequest != null) {
            LTApp.initInstance().getHttpService().cancel(smsRequest, this, true);
        }
        String apiUrl = ApiConfig.getInstance().getBaseUrl() + "/passport/common/sendsms";
        Map<String, Object> params = new HashMap<>();
        params.put("type", 1);
        smsRequest = HttpRequest.newGet(apiUrl, params, BaseNetBean.class);
        LTApp.initInstance().getHttpService().execute(smsRequest, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
        if (smsRequest != null) {
            LTApp.initInstance().getHttpService().cancel(smsRequest, this, true);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the login captcha layout; the registration info area is hidden and the button
        // relabelled below.
        View view = inflater.inflate(R.layout.login_captcha_fragment, null);
        TextView phoneNumText = (TextView) view.findViewById(R.id.login2_phone_num);
        String phoneNum = UserInfoManager.getInstance().getUserInfo().phone;
        phoneNumText.setText(phoneNum);

        secondsText = (TextView) view.findViewById(R.id.login2_second);
        resendView = (TextView) view.findViewById(R.id.login2_captcha_tips);
        resendView.setOnClickListener(this);

        captchaInput = (LastInputEditText) view.findViewById(R.id.login2_captcha);
        captchaInput.addTextChangedListener(this);
        captchaCells = new ArrayList<>();
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_0));
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_1));
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_2));
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_3));
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_4));
        captchaCells.add((TextView)view.findViewById(R.id.login2_captcha_5));

        view.findViewById(R.id.login2_reg_info_area).setVisibility(View.GONE);

        submitButton = (TextView) view.findViewById(R.id.login2_button);
        submitButton.setText(R.string.password_button_submit);
        submitButton.setOnClickListener(this);

        // PasswordSecondFragment opens this page only after its SMS request succeeds, so the
        // countdown begins as soon as the view is built.
        startCountdown(60);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setBackgroundResource(R.color.colorWhite);
        getTitleView().setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The reset was accepted, so RESULT_OK goes back to PasswordSecondFragment's 3043 handler,
        // which finishes in turn.
        if (request == resetRequest) {
            LoadingHelper.dismiss();
            if (AndroidUtils.isActivityAlive(getActivity())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if (request == smsRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToastById(R.string.password_sms_success);
            // The resend link is visible only after the previous chain has ended, so this restart
            // begins a single new chain.
            startCountdown(60);
        }
    }

    @Override
    public void onFailure(Request request, Response response) {
        // Both kinds of failure dismiss the indicator and show the server's message; the countdown
        // and the entered code are left untouched.
        if (request == resetRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToast(response.getErrmsg());
        } else if (request == smsRequest) {
            LoadingHelper.dismiss();
            AndroidUtils.showToast(response.getErrmsg());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login2_button) {
            LoadingHelper.show(getActivity(), this);
            resetPassword(captchaInput.getText().toString());
        } else if (v.getId() == R.id.login2_captcha_tips) {
            LoadingHelper.show(getActivity(), this);
            sendSms();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before any submit; it holds the entry that PasswordSecondFragment confirmed
        // against the first page.
        password = getActivity().getIntent().getStringExtra("password");
    }

    @Override
    public void onDestroy() {
        if (resetRequest != null) {
            LTApp.initInstance().getHttpService().cancel(resetRequest, this, true);
        }
        if (smsRequest != null) {
            LTApp.initInstance().getHttpService().cancel(smsRequest, this, true);
        }
        // Drops queued countdown ticks so that startCountdown never touches these views after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
