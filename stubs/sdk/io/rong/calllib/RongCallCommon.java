// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

/**
 * Stand-in for the RongCloud CallLib (not served): call enums.
 */
public class RongCallCommon {

    public enum CallMediaType {
        AUDIO,
        VIDEO
    }

    /**
     * The SDK's enum has further reasons than these ten.
     */
    public enum CallDisconnectedReason {
        CANCEL,
        REJECT,
        HANGUP,
        BUSY_LINE,
        NO_RESPONSE,
        REMOTE_CANCEL,
        REMOTE_REJECT,
        REMOTE_HANGUP,
        REMOTE_BUSY_LINE,
        REMOTE_NO_RESPONSE
    }

    public enum CallErrorCode {
        ENGINE_NOT_FOUND,
        NETWORK_UNAVAILABLE
    }
}
