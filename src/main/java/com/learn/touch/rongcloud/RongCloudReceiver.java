/*
 * Hooks for push notifications. The arrival callback and the click callback each only log the
 * notification's push content through the debug printer and return false, so this receiver does no
 * other notification handling.
 */
package com.learn.touch.rongcloud;

import android.content.Context;

import com.learn.lib.util.AndroidUtils;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class RongCloudReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        AndroidUtils.debugPrint("onNotificationMessageArrived: " + pushNotificationMessage.getPushContent());
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        AndroidUtils.debugPrint("onNotificationMessageClicked: " + pushNotificationMessage.getPushContent());
        return false;
    }
}
