// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

import io.rong.imlib.model.Conversation;

/**
 * Stand-in for the RongCloud CallLib (not served): one call. targetId is the other user.
 */
public class RongCallSession {
    private String callId;
    private String targetId;
    private String callerUserId;
    private String extra;
    private Conversation.ConversationType conversationType;
    private RongCallCommon.CallMediaType mediaType;
    boolean connected;

    RongCallSession(String callId, String targetId, String callerUserId, String extra,
                    Conversation.ConversationType conversationType, RongCallCommon.CallMediaType mediaType) {
        this.callId = callId;
        this.targetId = targetId;
        this.callerUserId = callerUserId;
        this.extra = extra;
        this.conversationType = conversationType;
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

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }
}
