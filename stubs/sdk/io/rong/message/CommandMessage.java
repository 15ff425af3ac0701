// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the RongCloud IMLib (not served): a command message, a name and its data, not shown
 * to the user.
 */
public class CommandMessage extends MessageContent {
    private String name;
    private String data;

    public static CommandMessage obtain(String name, String data) {
        CommandMessage message = new CommandMessage();
        message.name = name;
        message.data = data;
        return message;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
