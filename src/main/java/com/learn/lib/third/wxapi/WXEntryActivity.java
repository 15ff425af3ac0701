/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the incoming intent to the shared
 * IWXAPI, which calls onReq or onResp. onResp handles auth and share responses: it shows a toast,
 * sends a broadcast and finishes. Auth responses use "action.wx.login", which ThirdLoginActivity
 * listens for. Share responses use "action.wx.share", which ThirdShareActivity listens for. Only a
 * successful auth broadcast carries data, the code and state that ThirdLoginActivity checks; every
 * other broadcast only makes the waiting screen close.
 */
package com.learn.lib.third.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.learn.lib.R;
import com.learn.lib.third.ThirdAuthManager;
import com.learn.lib.util.AndroidUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThirdAuthManager.getInstance().getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed as well as onCreate because the activity can receive a new intent while it is
        // still alive; each intent is handled the same way.
        ThirdAuthManager.getInstance().getWxApi().handleIntent(intent, this);
    }

    @Override
    public final void onReq(BaseReq req) {
        AndroidUtils.debugPrint("ThirdWXEntryActivity: req.getType()=" + req.getType());
        // The switch has only a default case, so requests from WeChat are logged and otherwise
        // ignored.
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public final void onResp(BaseResp resp) {
        AndroidUtils.debugPrint("ThirdWXEntryActivity: resp.errCode=" + resp.errCode +
                ", resp.getType()=" + resp.getType());
        switch (resp.errCode){
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                // This toast is shown before the type is checked, so it appears for any response
                // type.
                AndroidUtils.showToastById(R.string.wx_not_support);
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    sendBroadcast(new Intent("action.wx.login"));
                    finish();
                }
                else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    sendBroadcast(new Intent("action.wx.share"));
                    finish();
                }
                break;
            // For a denied auth or share, the toast differs by response type but the broadcast
            // carries no extras, just as for cancel.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    AndroidUtils.showToastById(R.string.wx_login_failure);
                    sendBroadcast(new Intent("action.wx.login"));
                    finish();
                }
                else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    AndroidUtils.showToastById(R.string.share_failure);
                    sendBroadcast(new Intent("action.wx.share"));
                    finish();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    AndroidUtils.showToastById(R.string.wx_login_cancel);
                    sendBroadcast(new Intent("action.wx.login"));
                    finish();
                }
                else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    AndroidUtils.showToastById(R.string.share_cancel);
                    sendBroadcast(new Intent("action.wx.share"));
                    finish();
                }
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The cast depends on the type check above: only auth responses are
                    // SendAuth.Resp.
                    String code = ((SendAuth.Resp)resp).code;
                    String state = ((SendAuth.Resp)resp).state;
                    Intent intent = new Intent("action.wx.login");
                    // Limits delivery of the intent that carries the code to this app's receivers;
                    // the other broadcasts carry no extras.
                    intent.setPackage(getPackageName());
                    intent.putExtra("code", code);
                    intent.putExtra("state", state);
                    sendBroadcast(intent);
                    finish();
                }
                else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    // The success toast is shown here, so ThirdShareActivity's receiver only needs
                    // to close its screen.
                    AndroidUtils.showToastById(R.string.share_success);
                    sendBroadcast(new Intent("action.wx.share"));
                    finish();
                }
                break;
            default:
                // Any other error code closes this screen without a toast or broadcast, so a
                // waiting login or share screen gets no signal from here.
                finish();
                break;
        }
    }

}
