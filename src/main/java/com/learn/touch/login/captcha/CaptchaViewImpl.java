/*
 * Renders the captcha page: it shows the phone number, copies the typed code into six
 * single-character boxes, enables submit once six characters are present, and runs a one-second
 * resend countdown through a Handler. Clicks on submit, resend and the protocol link go to the
 * fragment, which calls the presenter. A successful SMS event dismisses the loading dialog and
 * starts a new countdown, and pending ticks are dropped in hideSoftKeyboard.
 */
package com.learn.touch.login.captcha;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.tools.LoadingHelper;
import com.learn.touch.views.LastInputEditText;

import java.util.ArrayList;
import java.util.List;

public class CaptchaViewImpl extends CaptchaContract.CaptchaViewBase implements TextWatcher, View.OnClickListener{
    private TextView phoneText;
    private TextView countdownText;
    private TextView resendText;
    private LastInputEditText captchaInput;
    private List<TextView> codeBoxes;
    private TextView submitButton;
    /**
     * Bound to the looper of the thread that constructs this view; countdown ticks are posted to
     * it.
     */
    private Handler handler = new Handler();

    public CaptchaViewImpl(CaptchaContract.CaptchaFragmentBase fragment) {
        super(fragment);
    }

    /**
     * Recursive countdown: each call shows num seconds and, while num is at least 1, schedules
     * itself with num - 1 after 1000 ms. Example: startCountdown(1) shows 1 and schedules 0;
     * startCountdown(0) shows 0, hides the countdown and shows the resend link, so 60 gives about
     * 60 seconds before resend is offered.
     */
    private void startCountdown(final int num){
        countdownText.setText(getString2(R.string.login2_second, num));
        if(num - 1 >= 0){
            countdownText.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.GONE);
            final int next =  num - 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown(next);
                }
            }, 1000);
        }else{
            countdownText.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.login_captcha_fragment, null);
        phoneText = (TextView) view.findViewById(R.id.login2_phone_num);
        countdownText = (TextView) view.findViewById(R.id.login2_second);
        resendText = (TextView) view.findViewById(R.id.login2_captcha_tips);
        resendText.setOnClickListener(this);
        captchaInput = (LastInputEditText) view.findViewById(R.id.login2_captcha);
        captchaInput.addTextChangedListener(this);
        // Order matters: box i shows the i-th typed character, from login2_captcha_0 to
        // login2_captcha_5.
        codeBoxes = new ArrayList<>();
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_0));
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_1));
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_2));
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_3));
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_4));
        codeBoxes.add((TextView) view.findViewById(R.id.login2_captcha_5));
        submitButton = (TextView) view.findViewById(R.id.login2_button);
        submitButton.setOnClickListener(this);
        view.findViewById(R.id.login2_reg_link).setOnClickListener(this);
        return view;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent ev) {
        if(ev instanceof CaptchaArguments.SmsSentEvent){
            LoadingHelper.dismiss();
            // Null data means the send failed, so there is no success toast and no new countdown,
            // and the resend link stays as it was.
            if(((CaptchaArguments.SmsSentEvent) ev).smsData != null) {
                AndroidUtils.showToastById(R.string.register_sms_success);
                startCountdown(60);
            }
        }
    }

    @Override
    public void showPhone(String phone, int isNew) {
        // An isNew value above 0 labels the submit button for registration; otherwise it is
        // labelled for login.
        submitButton.setText(isNew > 0 ? R.string.login2_register : R.string.login2_login);
        phoneText.setText(phone);
        startCountdown(60);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // count stays 0 for a null Editable, which disables submit.
        int count = 0;
        if(s != null){
            // Leading and trailing spaces are trimmed first, so "12345 " counts as 5 and leaves
            // submit disabled; characters past the sixth fill no box.
            String input = s.toString().trim();
            count = input.length();
            char[] chars = input.toCharArray();
            for(int i = 0; i < codeBoxes.size(); i++){
                if(i < count){
                    codeBoxes.get(i).setText(String.valueOf(chars[i]));
                }else{
                    codeBoxes.get(i).setText("");
                }
            }
        }
        // Enabled at six or more characters, matching the six boxes.
        if(count > 5){
            submitButton.setEnabled(true);
        }else{
            submitButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.login2_button){
            // Sends the raw, untrimmed input text as the code.
            getPresenter().login(captchaInput.getText().toString());
        }else if(v.getId() == R.id.login2_captcha_tips){
            getPresenter().sendSms();
        }else if(v.getId() == R.id.login2_reg_link){
            getPresenter().showProtocol();
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // Called when the page's view is torn down: removes pending countdown ticks so none run
        // against the views after destroy.
        handler.removeCallbacksAndMessages(null);
    }
}
