/*
 * Plays the remote user in live tests by sending form-encoded HTTP POSTs to the test server's IM
 * endpoints. The constructor connects and keeps the returned link, which every later send, poll
 * and close passes back. send serialises an Envelope to JSON and URL-encodes it. next polls the
 * relay into a local queue until an envelope of the wanted kind is at its head. Message names and
 * bodies are wrapped with encodeText so the app can decode them, and decodeText unwraps what the
 * app sent. Every request goes through call, which turns a nonzero errno or an IO failure into an
 * AssertionError.
 */
package com.learn.touch.live;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.learn.lib.util.CodecUtils;
import com.learn.touch.TestApp;
import com.learn.touch.canvaspanel.model.CanvasOperation;
import com.learn.touch.rongcloud.IMCanvasOperationCommand;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.Envelope;

/**
 * The other user of a live answer: a plain HTTP client of the stand-in's IM relay (ImEndpoints),
 * as another app's SDK would be. Texts travel as the app encodes them (CodecUtils, then Base64).
 */
final class Peer {
    /**
     * Shared with tests, which use it to parse commands decoded from envelopes.
     */
    static final Gson GSON = new Gson();
    final String userId;
    private final String link;
    /**
     * Envelopes polled but not yet consumed; next drops those ahead of the wanted kind, so later
     * calls never see them.
     */
    private final List<Envelope> received = new ArrayList<>();

    Peer(String token) {
        // The reply gives the user id for this token and a link that identifies the connection in
        // every later request.
        JsonObject data = call("/im/connect", "token=" + token).getAsJsonObject("data");
        userId = data.get("userId").getAsString();
        link = data.get("link").getAsString();
    }

    /** Offers a call to the user, the extra as the app's call carries it; the call's id. */
    String offer(String to, String extra) {
        Envelope offer = new Envelope(Envelope.CALL_OFFER, userId, to);
        // A random UUID keeps each call id distinct, so answers and hangups can be matched to this
        // offer.
        offer.callId = java.util.UUID.randomUUID().toString();
        offer.extra = extra;
        offer.mediaType = "AUDIO";
        // An undelivered offer fails the test at once, whereas answer and sendOperation ignore
        // send's result.
        if (!send(offer)) {
            throw new AssertionError("offer not delivered");
        }
        return offer.callId;
    }

    /** Answers a call of the other side: CALL_ACCEPT, or CALL_HANGUP with the reason (e.g. "REJECT"). */
    void answer(Envelope call, String kind, String reason) {
        // Addressed back to the caller with the same call id; reason is sent as given, which is
        // null for an accept.
        Envelope answer = new Envelope(kind, userId, call.from);
        answer.callId = call.callId;
        answer.reason = reason;
        send(answer);
    }

    /** Whether the relay delivered it. */
    boolean send(Envelope envelope) {
        // The JSON is URL-encoded because it travels in a form field next to link; an unencoded &
        // or = inside it would split the form.
        return call("/im/send", "link=" + link + "&envelope=" + encode(GSON.toJson(envelope)))
                .getAsJsonObject("data").get("delivered").getAsBoolean();
    }

    void close() {
        call("/im/close", "link=" + link);
    }

    /** Draws on the other side: a canvas operation as the app sends it (IMCanvasOperationCommand). */
    void sendOperation(String to, int type, Object content) {
        CanvasOperation operation = new CanvasOperation();
        operation.type = type;
        // The content is stored as a JSON string, so a nested object travels as text inside the
        // command's JSON.
        operation.content = GSON.toJson(content);
        Envelope envelope = new Envelope(Envelope.MESSAGE, userId, to);
        // Both the command name and its body go through encodeText, because the app decodes both.
        envelope.name = encodeText("IMCanvasOperationCommand");
        envelope.data = encodeText(GSON.toJson(IMCanvasOperationCommand.obtain(operation)));
        send(envelope);
    }

    /** The next envelope of the kind, while the app runs; envelopes before it are dropped. */
    Envelope next(String kind) {
        // Each poll moves everything the relay holds into received, then drops leading envelopes
        // of other kinds; the wait ends once one of the wanted kind is at the head. For example,
        // with HANGUP then OFFER queued and OFFER wanted, the HANGUP is discarded and the OFFER is
        // returned.
        TestApp.await(() -> {
            for (JsonElement envelope : call("/im/poll", "link=" + link).getAsJsonArray("data")) {
                received.add(GSON.fromJson(envelope, Envelope.class));
            }
            while (!received.isEmpty() && !received.get(0).kind.equals(kind)) {
                received.remove(0);
            }
            return !received.isEmpty();
        });
        // Removing it means a second next for the same kind waits for a new envelope.
        return received.remove(0);
    }

    /** The next canvas operation the app sent. */
    CanvasOperation nextOperation() {
        Envelope message = next(Envelope.MESSAGE);
        return GSON.fromJson(decodeText(message.data), IMCanvasOperationCommand.class).operation;
    }

    static String encodeText(String text) {
        // Codec first, then Base64; decodeText undoes the two steps in reverse order.
        return Base64.encodeToString(CodecUtils.encode(text.getBytes()), Base64.DEFAULT);
    }

    static String decodeText(String text) {
        return new String(CodecUtils.decode(Base64.decode(text, Base64.DEFAULT)));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always supported, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject call(String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TestApp.server().url() + path).openConnection();
            // setDoOutput turns the request into a POST with the form as its body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the reply until end of stream in 4096-byte chunks.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JsonObject reply = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            // Any nonzero errno fails the test and reports the path and the whole reply.
            if (reply.get("errno").getAsLong() != 0) {
                throw new AssertionError(path + ": " + reply);
            }
            return reply;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
