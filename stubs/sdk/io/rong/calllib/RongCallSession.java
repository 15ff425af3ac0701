// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

/**
 * Stand-in for the RongCloud CallLib (not served): one call. targetId is the other user.
 */
public class RongCallSession {
    private String callId;
    private String targetId;
    private String callerUserId;
    private String extra;
    private RongCallCommon.CallMediaType mediaType;
    boolean connected;

    RongCallSession(String callId, String targetId, String callerUserId, String extra,
                    RongCallCommon.CallMediaType mediaType) {
        this.callId = callId;
        this.targetId = targetId;
        this.callerUserId = callerUserId;
        this.extra = extra;
        this.mediaType = mediaType;
    }

    public String getCallId() {
        return callId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getCallerUserId() {
        return callerUserId;
    }

    public String getExtra() {
        return extra;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }
}
