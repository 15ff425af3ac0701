// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

/**
 * Stand-in for the RongCloud SDK (not served): the one seam through which this stand-in reaches
 * the other side. The SDK classes never talk to a peer directly; they hand {@link Envelope}s to the
 * transport {@link RongIMClient#init} sets and take the ones it delivers: {@link RelayTransport},
 * through the relay of the app's server.
 */
public interface Transport {

    /**
     * Receives the envelopes addressed to the user of an open link, on any thread.
     */
    interface Receiver {
        void onEnvelope(Envelope envelope);
    }

    interface OpenCallback {
        /**
         * @param userId the user the token stands for, or null when the token is refused
         */
        void onOpened(String userId);
    }

    interface SendCallback {
        /**
         * @param delivered false when the envelope could not be handed to its addressee
         */
        void onSent(boolean delivered);
    }

    /**
     * Opens the link for the user the token stands for. Until {@link #close()} the receiver gets
     * that user's envelopes. The callback may run on any thread.
     */
    void open(String appKey, String token, Receiver receiver, OpenCallback callback);

    /**
     * Hands one envelope to its addressee ({@link Envelope#to}). The callback may run on any thread.
     */
    void send(Envelope envelope, SendCallback callback);

    void close();
}
