/*
 * Shares one ShareData item and then closes. onCreate reads the item from the "share" extra and
 * picks a route by shareType. Type 1 goes to Weibo through WbShareHandler, type 4 goes to QQ
 * through the Tencent SDK, and types 2 and 3 go to WeChat through the shared IWXAPI. Any other
 * value, or no item, closes the screen at once. Weibo results come back in onNewIntent, QQ results
 * through onActivityResult, and WeChat results through an "action.wx.share" broadcast from
 * WXEntryActivity. Each result path shows a toast (WeChat shows it from WXEntryActivity) and then
 * finishes.
 */
package com.learn.lib.third.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.learn.lib.R;
import com.learn.lib.third.ThirdAuthManager;
import com.learn.lib.util.AndroidUtils;
import com.learn.lib.util.FileUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThirdShareActivity extends Activity implements WbShareCallback {
    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    private static final String imageDir = storageRoot + "/Learner/images/";
    /**
     * The logo is cached as a file on external storage because the QQ share needs a local image
     * path when no image URL is given.
     */
    private static final String logoPath = imageDir + "mine_logo";

    /**
     * Created only on the Weibo route; stays null for every other share type.
     */
    private WbShareHandler shareHandler = null;

    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            AndroidUtils.showToastById(R.string.share_success);
            finish();
        }
        @Override
        public void onError(UiError uiError) {
            AndroidUtils.showToastById(R.string.share_failure);
            finish();
        }
        @Override
        public void onCancel() {
            AndroidUtils.showToastById(R.string.share_cancel);
            finish();
        }
    };

    /**
     * Closes on any "action.wx.share" broadcast, whatever the outcome; WXEntryActivity has already
     * shown the matching toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the QQ share
        if(requestCode == 10103){
            // The SDK routes the result to qqListener, which toasts and finishes.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.wx.share");
        // Registered for every share type, though only WeChat shares produce this broadcast.
        registerReceiver(receiver, filter);
        ShareData shareData = (ShareData) getIntent().getSerializableExtra("share");
        if (shareData != null && shareData.shareType == 1) { // share to weibo
            shareHandler = new WbShareHandler(this);
            shareHandler.registerApp();
            shareWeibo(shareData);
        }
        else if (shareData != null && shareData.shareType == 4) { // share to qq
            shareToQQ2(shareData);
        }
        else if (shareData != null && (shareData.shareType == 3 || shareData.shareType == 2)) {
            share(shareData);
        }
        else {
            // A missing extra or an unknown type ends the screen without sharing.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo delivers its result by sending a new intent to this activity; doResultIntent turns
        // it into one of the onWbShare callbacks below.
        if (shareHandler != null) {
            shareHandler.doResultIntent(intent, this);
        }
    }

    @Override
    public void onWbShareSuccess() {
        AndroidUtils.showToastById(R.string.share_success);
        finish();
    }

    @Override
    public void onWbShareCancel() {
        AndroidUtils.showToastById(R.string.share_cancel);
        finish();
    }

    @Override
    public void onWbShareFail() {
        AndroidUtils.showToastById(R.string.share_failure);
        finish();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // share to wx friends or wx friend circle
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void share(final ShareData share) {
        // A remote image is loaded first and the share is sent from Glide's callback; without a
        // URL, the bundled logo is used at once.
        if (! TextUtils.isEmpty(share.imageUrl)) {
            Glide.with(this)
                    .asBitmap()
                    .load(share.imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            shareToWeChat(share, bitmap);
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load falls back to the logo, so the share is still sent.
                            shareToWeChat(share, BitmapFactory.decodeResource(getResources(), R.drawable.thumb_logo));
                        }
                    });
        }
        else {
            shareToWeChat(share, BitmapFactory.decodeResource(getResources(), R.drawable.thumb_logo));
        }
    }

    private void shareToWeChat(ShareData shareData, Bitmap bitmap) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = shareData.title;
        msg.description = shareData.description;
        // WeChat receives a thumbnail, never the full image; see scaleBitmap for the size.
        msg.setThumbImage(scaleBitmap(bitmap));
        // Without a target URL the message becomes plain text built from the description; with one
        // it becomes a web page link.
        if (TextUtils.isEmpty(shareData.targetUrl)) {
            WXTextObject textObj = new WXTextObject(shareData.description);
            msg.mediaObject = textObj;
        }
        else {
            WXWebpageObject webpage = new WXWebpageObject(shareData.targetUrl);
            msg.mediaObject = webpage;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (shareData.shareType == 2) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        else if (shareData.shareType == 3) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // The result comes back through WXEntryActivity, not to this method.
        ThirdAuthManager.getInstance().getWxApi().sendReq(req);
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Scales so that the longer side becomes 150 and keeps the aspect ratio. A 600x300 bitmap
        // gives ratio min(0.25, 0.5) = 0.25, so 150x75. A 100x50 bitmap is enlarged: ratio 1.5, so
        // 150x75.
        float ratio = Math.min((float) 150 / bitmap.getWidth(), (float) 150 / bitmap.getHeight());
        int width = (int) (ratio * bitmap.getWidth());
        int height = (int) (ratio * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // share to QQ
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void shareToQQ2(ShareData shareData) {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.description);
        bundle.putString("targetUrl", shareData.targetUrl);
        // With no image URL, a local logo file path is sent under a different key instead of a
        // URL.
        if (TextUtils.isEmpty(shareData.imageUrl)) {
            bundle.putString("imageLocalUrl", getLogoPath());
        }
        else {
            bundle.putString("imageUrl", shareData.imageUrl);
        }
        // The result arrives in onActivityResult with request code 10103.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mTencent.shareToQQ(this, bundle, qqListener);
    }

    /**
     * Writes the bundled logo once as a JPEG file and returns the same fixed path on every call.
     */
    private String getLogoPath() {
        File logoFile = new File(logoPath);
        // An existing regular file is reused without being rewritten.
        if (logoFile.exists() && logoFile.isFile()) {
            return logoPath;
        }
        FileUtils.createDir(imageDir);
        // Clears any non-file entry at the path before writing; File.delete removes a directory
        // only if it is empty.
        logoFile.delete();
        Drawable drawable = getResources().getDrawable(R.drawable.thumb_logo);
        if (drawable != null) {
            // The cast requires thumb_logo to resolve to a BitmapDrawable; any other drawable type
            // throws ClassCastException.
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            try {
                FileOutputStream out = new FileOutputStream(logoFile);
                // JPEG at quality 85, written to a path with no file extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returned even when the write above threw, since the IOException is only printed.
        return logoPath;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // share to sina weibo
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void shareWeibo(final ShareData shareData) {
        // Same load-then-share pattern as the WeChat route, except that a failed or missing image
        // passes null rather than the logo.
        if (! TextUtils.isEmpty(shareData.imageUrl)) {
            Glide.with(this)
                    .asBitmap()
                    .load(shareData.imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            shareWeiboMessage(shareData, bitmap);
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            shareWeiboMessage(shareData, null);
                        }
                    });
        }
        else {
            shareWeiboMessage(shareData, null);
        }
    }

    private void shareWeiboMessage(ShareData shareData, Bitmap bitmap) {
        TextObject textObject = new TextObject();
        textObject.text = shareData.description;
        ImageObject imageObject = new ImageObject();
        // With no bitmap the ImageObject stays empty but is still attached to the message.
        if (bitmap != null) {
            imageObject.setImageObject(bitmap);
        }
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = shareData.title;
        mediaObject.description = shareData.description;
        mediaObject.actionUrl = shareData.targetUrl;
        Bitmap thumb = bitmap;
        if (thumb == null) {
            // The web page card always gets a thumbnail: the loaded image if there is one,
            // otherwise the bundled logo.
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_logo);
        }
        // A fixed literal, not taken from shareData.
        mediaObject.defaultText = "defaultText";
        mediaObject.setThumbImage(scaleBitmap(thumb));
        // 2. 初始化从第三方到微博的消息请求
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = mediaObject;
        weiboMessage.imageObject = imageObject;
        weiboMessage.textObject = textObject;
        // 3. 发送请求消息到微博，唤起微博分享界面
        if (shareHandler != null) {
            shareHandler.shareMessage(weiboMessage, false);
        }
    }

}
