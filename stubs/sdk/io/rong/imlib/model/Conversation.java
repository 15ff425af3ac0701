// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib.model;

/**
 * Stand-in for the RongCloud IMLib (not served): only the conversation types.
 */
public class Conversation {

    public enum ConversationType {
        /**
         * The SDK also has GROUP, CHATROOM and other types.
         */
        PRIVATE
    }
}
