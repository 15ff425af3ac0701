package io.rong.imlib.model;

/**
 * Stand-in for the RongCloud IMLib (not served): only the conversation types.
 */
public class Conversation {

    public enum ConversationType {
        PRIVATE,
        GROUP,
        SYSTEM
    }
}
