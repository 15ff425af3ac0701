// Stand-in of the RongCloud IM and call SDK (io.rong, old API), which is not served: see RongIMClient.
package io.rong.imlib;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the RongCloud SDK (not served): a {@link Transport} through the stand-in server's IM
 * relay (/im/connect, /im/send, /im/poll, /im/close under the base URL): connect with the token,
 * sends and close go out one at a time, in order; a thread of the open link long-polls the user's
 * envelopes until the link closes or the server can't be reached. Replies are the server's
 * {errno, errmsg, data}.
 */
public class RelayTransport implements Transport {
    private static final Gson GSON = new Gson();
    private final String baseUrl;
    /** One thread, so connects, sends and closes go out in order; it ends when idle. */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "rong-relay-send");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The open link's id from /im/connect; null while none is open. */
    private volatile String link;
    private volatile Object opening;

    public RelayTransport(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        sender.allowCoreThreadTimeOut(true);
    }

    @Override
    public synchronized void open(String appKey, final String token, final Receiver receiver, final OpenCallback callback) {
        close();
        final Object attempt = new Object();
        opening = attempt;
        // through the sender too, so a connect never overtakes the close or sends before it
        sender.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject reply = call("/im/connect", "token=" + encode(token), 15000);
                String id = null;
                String opened = null;
                if (reply != null && reply.get("errno").getAsLong() == 0) {
                    id = reply.getAsJsonObject("data").get("userId").getAsString();
                    opened = reply.getAsJsonObject("data").get("link").getAsString();
                }
                synchronized (RelayTransport.this) {
                    if (opening != attempt) {
                        return;
                    }
                    link = opened;
                }
                if (opened != null) {
                    poll(opened, receiver);
                }
                callback.onOpened(id);
            }
        });
    }

    /** Long-polls the link's envelopes on a thread of its own until the link closes. */
    private void poll(final String opened, final Receiver receiver) {
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (opened.equals(link)) {
                    JsonObject reply = call("/im/poll", "link=" + opened + "&wait=20000", 30000);
                    if (reply == null || reply.get("errno").getAsLong() != 0 || !opened.equals(link)) {
                        return;
                    }
                    for (JsonElement envelope : reply.getAsJsonArray("data")) {
                        receiver.onEnvelope(GSON.fromJson(envelope, Envelope.class));
                    }
                }
            }
        }, "rong-relay");
        poller.setDaemon(true);
        poller.start();
    }

    @Override
    public void send(final Envelope envelope, final SendCallback callback) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                String from = link;
                JsonObject reply = from == null ? null
                        : call("/im/send", "link=" + from + "&envelope=" + encode(GSON.toJson(envelope)), 15000);
                boolean delivered = reply != null && reply.get("errno").getAsLong() == 0
                        && reply.getAsJsonObject("data").get("delivered").getAsBoolean();
                if (callback != null) {
                    callback.onSent(delivered);
                }
            }
        });
    }

    @Override
    public synchronized void close() {
        opening = null;
        final String closed = link;
        link = null;
        if (closed != null) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    call("/im/close", "link=" + closed, 15000);
                }
            });
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs the form; the reply, or null when the server can't be reached. */
    private JsonObject call(String path, String form, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
