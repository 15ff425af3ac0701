// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

/**
 * Stand-in for the RongCloud SDK (not served): what travels between two users through a
 * {@link Transport}: a command message, a call signal or a push. Plain fields, so a transport can
 * write it as JSON.
 */
public class Envelope {
    public static final String MESSAGE = "message";
    public static final String CALL_OFFER = "call.offer";
    public static final String CALL_ACCEPT = "call.accept";
    public static final String CALL_HANGUP = "call.hangup";
    public static final String PUSH = "push";

    public String kind;
    /** Sender and addressee user ids. */
    public String from;
    public String to;
    /** MESSAGE: the command message's name and data. */
    public String name;
    public String data;
    /** CALL_*: the call, its extra (offer), media type (offer) and the hang-up reason (hangup). */
    public String callId;
    public String extra;
    public String mediaType;
    public String reason;
    /** PUSH: the notification's title and text. */
    public String pushTitle;
    public String pushContent;

    public Envelope() {
    }

    public Envelope(String kind, String from, String to) {
        this.kind = kind;
        this.from = from;
        this.to = to;
    }
}
