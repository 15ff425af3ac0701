/*
 * Runs one third-party login and then closes. onCreate reads the "type" extra and sends either a
 * QQ SDK login or a WeChat SendAuth request. QQ results come back through onActivityResult into
 * qqListener. WeChat results come back as an "action.wx.login" broadcast from WXEntryActivity,
 * caught by wxReceiver. Both paths pass a success to the callback held by ThirdAuthManager and
 * then finish. onDestroy clears that callback and unregisters the receiver.
 */
package com.learn.lib.third.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.learn.lib.R;
import com.learn.lib.third.ThirdAuthManager;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.CommonUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class ThirdLoginActivity extends Activity {
    /**
     * A new random value for each activity instance, which WeChat echoes back in the auth reply;
     * the receiver accepts a code only when the returned state equals it.
     */
    private String wxState = "learner_wx_login_" + CommonUtils.randomUuid();

    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            try {
                // A response that is not a JSONObject, or one missing either key, throws here and
                // ends in the failure toast instead of the callback.
                JSONObject jsonObject = ((JSONObject)response);
                String openId = jsonObject.getString("openid");
                String accessToken = jsonObject.getString("access_token");
                if (ThirdAuthManager.getInstance().getCallback() != null) {
                    ThirdAuthManager.getInstance().getCallback().onQqLogin(openId, accessToken);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                AndroidUtils.showToastById(R.string.qq_login_failure);
            }
            finish();
        }
        @Override
        public void onError(UiError uiError) {
            AndroidUtils.showToastById(R.string.qq_login_failure);
            finish();
        }
        @Override
        public void onCancel() {
            AndroidUtils.showToastById(R.string.qq_login_cancel);
            finish();
        }
    };

    private BroadcastReceiver wxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                finish();
            }
            else {
                String code = intent.getStringExtra("code");
                String state = intent.getStringExtra("state");
                // Error broadcasts from WXEntryActivity carry no extras, so state is null, this
                // check fails and the screen simply closes.
                if (wxState.equals(state) && ! TextUtils.isEmpty(code)) {
                    if (ThirdAuthManager.getInstance().getCallback() != null) {
                        ThirdAuthManager.getInstance().getCallback().onWxCode(code);
                    }
                    finish();
                }
                else {
                    finish();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the QQ login
        if(requestCode == 11101){
            // The SDK decodes the result and calls onComplete, onError or onCancel on qqListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.wx.login");
        // Registered before either request is sent and unregistered in onDestroy, so it lives as
        // long as this activity.
        registerReceiver(wxReceiver, filter);
        // A type other than "qq" or "wx" sends no request.
        if ("qq".equals(getIntent().getStringExtra("type"))) {
            Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            mTencent.login(this,"all", qqListener);
        }
        else if ("wx".equals(getIntent().getStringExtra("type"))) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = wxState;
            ThirdAuthManager.getInstance().getWxApi().sendReq(req);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared on every exit, so each login call has to supply its callback again.
        ThirdAuthManager.getInstance().clearCallback();
        unregisterReceiver(wxReceiver);
        super.onDestroy();
    }

}
