package io.rong.imlib.model;

/**
 * Stand-in for the RongCloud IMLib (not served): base of a message's content.
 */
public abstract class MessageContent {
}
