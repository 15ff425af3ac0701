// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib.model;

/**
 * Stand-in for the RongCloud IMLib (not served): a message in a conversation with targetId. On
 * the receiving side targetId is the sender.
 */
public class Message {
    private String targetId;
    private MessageContent content;

    /**
     * The type argument is ignored here; the SDK's Message keeps its conversation type.
     */
    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.content = content;
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }
}
