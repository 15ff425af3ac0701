// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RongCloud SDK (not served): a {@link Transport} that links the users open in
 * this process. A token stands for the user of the same id. A second endpoint (a test playing the
 * other user) is just another instance opened with its own token.
 */
public class LocalTransport implements Transport {
    private static final Map<String, Receiver> receivers = new HashMap<>();

    private String userId;

    @Override
    public void open(String appKey, String token, Receiver receiver, OpenCallback callback) {
        close();
        String id = token == null || token.isEmpty() ? null : token;
        if (id != null) {
            synchronized (receivers) {
                receivers.put(id, receiver);
            }
            userId = id;
        }
        callback.onOpened(id);
    }

    @Override
    public void send(Envelope envelope, SendCallback callback) {
        Receiver receiver;
        synchronized (receivers) {
            receiver = envelope.to == null ? null : receivers.get(envelope.to);
        }
        if (receiver != null) {
            receiver.onEnvelope(envelope);
        }
        if (callback != null) {
            callback.onSent(receiver != null);
        }
    }

    @Override
    public void close() {
        if (userId != null) {
            synchronized (receivers) {
                receivers.remove(userId);
            }
            userId = null;
        }
    }
}
