// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

import io.rong.imlib.model.Message;

/**
 * Stand-in for the RongCloud IMLib (not served): the send callback the app passes to
 * {@link RongIMClient#sendMessage}.
 */
public class IRongCallback {

    public interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
