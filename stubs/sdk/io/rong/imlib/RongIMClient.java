// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.learn.touch.common.ApiConfig;

import io.rong.calllib.RongCallClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.CommandMessage;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

/**
 * Stand-in for the RongCloud IMLib client (not served), old 2.x API, with the members the app
 * calls. It reaches the other side only through its {@link Transport}: from init on, the relay of
 * the app's server (ApiConfig's base URL; {@link RelayTransport}). Every callback to the app runs
 * on the main thread, as the SDK's do.
 * Only {@link CommandMessage} content is carried.
 */
public class RongIMClient {
    private static RongIMClient instance;
    private static OnReceiveMessageListener receiveListener;

    private Transport transport;
    private Context context;
    private String appKey;
    private volatile String userId;
    private Handler mainHandler;

    public enum ErrorCode {
        RC_NET_UNAVAILABLE,
        RC_MSG_SEND_FAIL
    }

    public interface OnReceiveMessageListener {
        /**
         * @param left how many received messages are still to come in this batch
         * @return true when the message was handled
         */
        boolean onReceived(Message message, int left);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    private RongIMClient() {
    }

    public static synchronized RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    public static void init(Context context, String appKey) {
        RongIMClient client = getInstance();
        client.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        client.appKey = appKey;
        // The SDK connects to RongCloud's own servers with the app key; here every envelope goes
        // through the app server's relay, and RelayTransport.open ignores the app key it is
        // handed.
        client.transport = new RelayTransport(ApiConfig.getInstance().getBaseUrl());
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /**
     * A refused token and an unreachable server both end in onTokenIncorrect here, because either
     * way the transport reports a null user id; onError is never called, unlike the SDK, which
     * reports connection failures through onError.
     */
    public static RongIMClient connect(String token, final ConnectCallback callback) {
        final RongIMClient client = getInstance();
        client.transport.close();
        client.userId = null;
        client.transport.open(client.appKey, token, new Transport.Receiver() {
            @Override
            public void onEnvelope(Envelope envelope) {
                client.receive(envelope);
            }
        }, new Transport.OpenCallback() {
            @Override
            public void onOpened(final String id) {
                client.userId = id;
                client.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (id != null) {
                            callback.onSuccess(id);
                        } else {
                            callback.onTokenIncorrect();
                        }
                    }
                });
            }
        });
        return client;
    }

    public void disconnect() {
        transport.close();
        userId = null;
    }

    /**
     * Here logout does only what disconnect does, and both stop pushes as well as messages; in the
     * SDK, disconnect keeps push notifications coming and logout stops them.
     */
    public void logout() {
        disconnect();
    }

    /**
     * The connected user, or null.
     */
    public String getCurrentUserId() {
        return userId;
    }

    /**
     * pushContent and pushData are ignored in this stub, unlike the SDK, which uses them for the
     * notification an offline receiver gets.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        if (callback != null) {
            callback.onAttached(message);
        }
        // Any content other than a CommandMessage fails here with RC_MSG_SEND_FAIL, while the SDK
        // sends every registered message type.
        if (userId == null || !(message.getContent() instanceof CommandMessage)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(message, userId == null ? ErrorCode.RC_NET_UNAVAILABLE : ErrorCode.RC_MSG_SEND_FAIL);
                    }
                }
            });
            return;
        }
        CommandMessage command = (CommandMessage) message.getContent();
        Envelope envelope = new Envelope(Envelope.MESSAGE, userId, message.getTargetId());
        envelope.name = command.getName();
        envelope.data = command.getData();
        send(envelope, new Transport.SendCallback() {
            @Override
            public void onSent(final boolean delivered) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (delivered) {
                            callback.onSuccess(message);
                        } else {
                            callback.onError(message, ErrorCode.RC_MSG_SEND_FAIL);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stand-in internal: hands an envelope of this user to the transport (used by the call client).
     */
    public void send(Envelope envelope, Transport.SendCallback callback) {
        if (userId == null) {
            if (callback != null) {
                callback.onSent(false);
            }
            return;
        }
        envelope.from = userId;
        transport.send(envelope, callback);
    }

    /**
     * Stand-in internal: runs the task on the main thread.
     */
    public void post(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }

    private void receive(final Envelope envelope) {
        if (Envelope.MESSAGE.equals(envelope.kind)) {
            final Message message = Message.obtain(envelope.from, Conversation.ConversationType.PRIVATE,
                    CommandMessage.obtain(envelope.name, envelope.data));
            post(new Runnable() {
                @Override
                public void run() {
                    if (receiveListener != null) {
                        // The count of messages still to come is always 0 here; the SDK passes how
                        // many of the batch remain.
                        receiveListener.onReceived(message, 0);
                    }
                }
            });
        } else if (Envelope.PUSH.equals(envelope.kind)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        Intent intent = new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new PushNotificationMessage(envelope.pushTitle, envelope.pushContent));
                        context.sendBroadcast(intent);
                    }
                }
            });
        } else if (envelope.kind != null && envelope.kind.startsWith("call.")) {
            RongCallClient.getInstance().receive(envelope);
        }
    }
}
