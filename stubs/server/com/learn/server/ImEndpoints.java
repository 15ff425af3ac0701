// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Area "live": the relay of the IM and call stand-in (io.rong.imlib.RelayTransport), the service the
 * RongCloud SDK would reach. A client connects with its token (the user id the app got at login)
 * and gets a link; it sends envelopes ({kind, to, ...}, JSON of io.rong.imlib.Envelope; "from" is
 * set here) to the user's current link and long-polls its own. The IM service is not the app's
 * API: its calls carry no sign and no session (StandInServer lets /im/ through unsigned). Tests
 * play the other user through the same calls; push(userId, title, text) is the push service.
 */
public class ImEndpoints implements StandInServer.Endpoints {
    public static final long BAD_TOKEN = 31004L;
    public static final long LINK_CLOSED = 30001L;

    private static class Mailbox {
        final String userId;
        final String link = StandInServer.newRandomHexId();
        final List<JsonObject> queue = new ArrayList<>();

        Mailbox(String userId) {
            this.userId = userId;
        }
    }

    /** The open link of each connected user. */
    private final Map<String, Mailbox> online = new HashMap<>();
    /** Pushes to users not connected, handed over when they connect. */
    private final Map<String, List<JsonObject>> pushes = new HashMap<>();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/im/connect", false, call -> {
            AccountEndpoints.User user = server.area(AccountEndpoints.class).user(call.param("token"));
            if (user == null) throw new StandInServer.Fail(BAD_TOKEN, "token 无效");
            Mailbox mailbox = new Mailbox(user.id);
            online.put(user.id, mailbox);
            List<JsonObject> waiting = pushes.remove(user.id);
            if (waiting != null) mailbox.queue.addAll(waiting);
            server.notifyAll();
            Map<String, String> data = new HashMap<>();
            data.put("userId", user.id);
            data.put("link", mailbox.link);
            return data;
        });
        server.handle("/im/send", false, call -> {
            JsonObject envelope = JsonParser.parseString(call.require("envelope")).getAsJsonObject();
            envelope.addProperty("from", mailbox(call.param("link")).userId);
            return Collections.singletonMap("delivered", deliver(envelope));
        });
        // Waits (the server's lock let go meanwhile) until an envelope comes or the link closes.
        server.handle("/im/poll", false, call -> {
            Mailbox mailbox = mailbox(call.param("link"));
            long end = System.currentTimeMillis() + Math.min(call.longParam("wait", 0), 25000);
            try {
                while (mailbox.queue.isEmpty() && online.get(mailbox.userId) == mailbox && System.currentTimeMillis() < end) {
                    server.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException stopping) {
                return Collections.emptyList();
            }
            mailbox(call.param("link"));
            List<JsonObject> envelopes = new ArrayList<>(mailbox.queue);
            mailbox.queue.clear();
            return envelopes;
        });
        server.handle("/im/close", false, call -> {
            for (Mailbox mailbox : online.values()) {
                if (mailbox.link.equals(call.param("link"))) {
                    online.remove(mailbox.userId);
                    server.notifyAll();
                    break;
                }
            }
            return null;
        });
    }

    private Mailbox mailbox(String link) {
        for (Mailbox mailbox : online.values()) {
            if (mailbox.link.equals(link)) return mailbox;
        }
        throw new StandInServer.Fail(LINK_CLOSED, "连接已断开");
    }

    /** Queues the envelope for its addressee ("to"); false when that user isn't connected. */
    private boolean deliver(JsonObject envelope) {
        Mailbox to = envelope.has("to") ? online.get(envelope.get("to").getAsString()) : null;
        if (to == null) return false;
        to.queue.add(envelope);
        server.notifyAll();
        return true;
    }

    public boolean online(String userId) {
        synchronized (server) {
            return online.containsKey(userId);
        }
    }

    /** The push service: a notification to the user's app, now or when it next connects. */
    public void push(String userId, String title, String text) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("kind", "push");
        envelope.addProperty("to", userId);
        envelope.addProperty("pushTitle", title);
        envelope.addProperty("pushContent", text);
        synchronized (server) {
            if (!deliver(envelope)) pushes.computeIfAbsent(userId, id -> new ArrayList<>()).add(envelope);
        }
    }
}
