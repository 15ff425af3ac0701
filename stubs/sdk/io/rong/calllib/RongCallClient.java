// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.calllib;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import io.rong.imlib.Envelope;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.Transport;
import io.rong.imlib.model.Conversation;

/**
 * Stand-in for the RongCloud CallLib client (not served), old 2.x API, with the members the app
 * calls. One call at a time; its signals (offer, accept, hang-up) travel as envelopes through the
 * IM client's transport, so a call connects only while the IM client is connected. Listener
 * callbacks run on the main thread. A call whose offer cannot be delivered ends with
 * REMOTE_NO_RESPONSE. An offer that nobody accepts ends after the ring timeout (system property
 * tutorly.call.ringTimeout, ms, default 60000) on the end that times out first, which tells the other:
 * the caller's call ends with REMOTE_NO_RESPONSE, a callee's own timeout with NO_RESPONSE.
 */
public class RongCallClient {
    private static RongCallClient instance;
    private static IRongReceivedCallListener receivedCallListener;

    private IRongCallListener callListener;
    private RongCallSession session;

    private RongCallClient() {
    }

    public static synchronized RongCallClient getInstance() {
        if (instance == null) {
            instance = new RongCallClient();
        }
        return instance;
    }

    public static void setReceivedCallListener(IRongReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        callListener = listener;
    }

    /**
     * @return the new call's id, or null when not connected or another call is going on
     */
    public synchronized String startCall(Conversation.ConversationType type, String targetId, List<String> userIds,
                                         RongCallCommon.CallMediaType mediaType, String extra) {
        // The conversation type and userIds are ignored: only targetId is called, one to one,
        // whereas the CallLib invites each user in userIds.
        String self = RongIMClient.getInstance().getCurrentUserId();
        if (self == null || session != null || targetId == null) {
            return null;
        }
        final RongCallSession outgoing = new RongCallSession(UUID.randomUUID().toString(), targetId, self, extra, mediaType);
        session = outgoing;
        ring(outgoing);
        RongIMClient.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callListener != null) {
                    // Video views are always null in this stub, here and in onCallConnected and
                    // onRemoteUserJoined, because no media is captured; the CallLib hands the
                    // listener its SurfaceViews for video calls.
                    callListener.onCallOutgoing(outgoing, null);
                }
            }
        });
        // Nothing reports the callee ringing, so onRemoteUserRinging is never called here, unlike
        // the CallLib, which calls it once the offer reaches the callee.
        Envelope offer = new Envelope(Envelope.CALL_OFFER, self, targetId);
        offer.callId = outgoing.getCallId();
        offer.extra = extra;
        offer.mediaType = mediaType == null ? null : mediaType.name();
        RongIMClient.getInstance().send(offer, new Transport.SendCallback() {
            @Override
            public void onSent(boolean delivered) {
                if (!delivered) {
                    end(outgoing.getCallId(), RongCallCommon.CallDisconnectedReason.REMOTE_NO_RESPONSE);
                }
            }
        });
        return outgoing.getCallId();
    }

    public synchronized void acceptCall(String callId) {
        final RongCallSession incoming = session;
        if (incoming == null || !incoming.getCallId().equals(callId) || incoming.connected
                || incoming.getCallerUserId().equals(RongIMClient.getInstance().getCurrentUserId())) {
            return;
        }
        incoming.connected = true;
        signal(Envelope.CALL_ACCEPT, incoming, null);
        RongIMClient.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onCallConnected(incoming, null);
                }
            }
        });
    }

    /**
     * Before the call connects the caller cancels and the callee rejects; after it, either hangs up.
     */
    public synchronized void hangUpCall(String callId) {
        RongCallSession current = session;
        if (current == null || !current.getCallId().equals(callId)) {
            return;
        }
        RongCallCommon.CallDisconnectedReason reason;
        if (current.connected) {
            reason = RongCallCommon.CallDisconnectedReason.HANGUP;
        } else if (current.getCallerUserId().equals(RongIMClient.getInstance().getCurrentUserId())) {
            reason = RongCallCommon.CallDisconnectedReason.CANCEL;
        } else {
            reason = RongCallCommon.CallDisconnectedReason.REJECT;
        }
        signal(Envelope.CALL_HANGUP, current, reason);
        end(callId, reason);
    }

    /**
     * Stand-in internal: a call signal from the other side (see {@link RongIMClient}).
     */
    public synchronized void receive(Envelope envelope) {
        if (Envelope.CALL_OFFER.equals(envelope.kind)) {
            if (session != null) {
                Envelope busy = new Envelope(Envelope.CALL_HANGUP, null, envelope.from);
                busy.callId = envelope.callId;
                busy.reason = RongCallCommon.CallDisconnectedReason.BUSY_LINE.name();
                RongIMClient.getInstance().send(busy, null);
                return;
            }
            RongCallCommon.CallMediaType mediaType = RongCallCommon.CallMediaType.AUDIO;
            if (RongCallCommon.CallMediaType.VIDEO.name().equals(envelope.mediaType)) {
                mediaType = RongCallCommon.CallMediaType.VIDEO;
            }
            final RongCallSession incoming = new RongCallSession(envelope.callId, envelope.from, envelope.from,
                    envelope.extra, mediaType);
            session = incoming;
            ring(incoming);
            RongIMClient.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (receivedCallListener != null) {
                        receivedCallListener.onReceivedCall(incoming);
                    }
                }
            });
        } else if (Envelope.CALL_ACCEPT.equals(envelope.kind)) {
            final RongCallSession outgoing = session;
            if (outgoing == null || !outgoing.getCallId().equals(envelope.callId) || outgoing.connected) {
                return;
            }
            outgoing.connected = true;
            final String userId = envelope.from;
            RongIMClient.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (callListener != null) {
                        callListener.onCallConnected(outgoing, null);
                        callListener.onRemoteUserJoined(userId, outgoing.getMediaType(), null);
                    }
                }
            });
        } else if (Envelope.CALL_HANGUP.equals(envelope.kind)) {
            RongCallCommon.CallDisconnectedReason reason = RongCallCommon.CallDisconnectedReason.REMOTE_HANGUP;
            try {
                reason = RongCallCommon.CallDisconnectedReason.valueOf("REMOTE_" + envelope.reason);
            } catch (RuntimeException ignore) {
                // an unknown or missing reason counts as a hang-up
            }
            end(envelope.callId, reason);
        }
    }

    /** Ends the call with no answer if it is still ringing after the ring timeout. */
    private void ring(final RongCallSession ringing) {
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                synchronized (RongCallClient.this) {
                    // a client replaced (a new process, in tests) has gone with its calls
                    if (instance != RongCallClient.this || session != ringing || ringing.connected) {
                        return;
                    }
                    boolean caller = ringing.getCallerUserId().equals(RongIMClient.getInstance().getCurrentUserId());
                    signal(Envelope.CALL_HANGUP, ringing, RongCallCommon.CallDisconnectedReason.NO_RESPONSE);
                    end(ringing.getCallId(), caller ? RongCallCommon.CallDisconnectedReason.REMOTE_NO_RESPONSE
                            : RongCallCommon.CallDisconnectedReason.NO_RESPONSE);
                }
            }
        }, Long.getLong("tutorly.call.ringTimeout", 60000));
    }

    private void signal(String kind, RongCallSession current, RongCallCommon.CallDisconnectedReason reason) {
        Envelope envelope = new Envelope(kind, null, current.getTargetId());
        envelope.callId = current.getCallId();
        envelope.reason = reason == null ? null : reason.name();
        RongIMClient.getInstance().send(envelope, null);
    }

    private synchronized void end(String callId, final RongCallCommon.CallDisconnectedReason reason) {
        final RongCallSession current = session;
        if (current == null || !current.getCallId().equals(callId)) {
            return;
        }
        session = null;
        RongIMClient.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callListener != null) {
                    callListener.onCallDisconnected(current, reason);
                }
            }
        });
    }
}
