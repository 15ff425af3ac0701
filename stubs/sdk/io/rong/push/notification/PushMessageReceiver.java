// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.push.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for the RongCloud push SDK (not served): the app's receiver gets pushes as broadcasts
 * with these actions, the notification in {@link #EXTRA_MESSAGE}. When the receiver leaves a push
 * to the SDK (answers false), the SDK posts its notification, whose tap comes back as
 * {@link #ACTION_MESSAGE_CLICKED}; a tap left to the SDK opens the app's launcher activity.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_MESSAGE_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL = "rong_push";
    private static int notified;

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = (PushNotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message == null) {
            return;
        }
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            if (!onNotificationMessageArrived(context, message)) {
                notify(context, message);
            }
        } else if (ACTION_MESSAGE_CLICKED.equals(intent.getAction())) {
            if (!onNotificationMessageClicked(context, message)) {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

    /** Posts the push's title and text; a tap broadcasts the push back as ACTION_MESSAGE_CLICKED. */
    private static void notify(Context context, PushNotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "推送", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent click = new Intent(ACTION_MESSAGE_CLICKED).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message);
        int id = ++notified;
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.getPushTitle())
                .setContentText(message.getPushContent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
