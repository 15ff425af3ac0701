// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.push.notification;

import java.io.Serializable;

/**
 * Stand-in for the RongCloud push SDK (not served): one push notification.
 */
public class PushNotificationMessage implements Serializable {
    /**
     * The SDK's push message also carries push data, target id and conversation type.
     */
    private String pushTitle;
    private String pushContent;

    public PushNotificationMessage(String pushTitle, String pushContent) {
        this.pushTitle = pushTitle;
        this.pushContent = pushContent;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public String getPushContent() {
        return pushContent;
    }
}
