// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stand-in of the app's backend (tests and the start command): the JDK's HTTP server on loopback, state
 * in memory, replies in the envelope of lib.data.bean.BaseNetBean {errno, errmsg, serverlogid, timestamp,
 * data}, every API call signed as SignUtil signs it (wrong or missing sign: errno 10000002).
 * Start: main(port) for the start command; tests call StandInServer.start(0) (a free port), url(), stop().
 *
 * ADDING AN AREA'S ENDPOINTS (one file per area, nothing to edit here): write a class in this package whose
 * name ends in "Endpoints" and that implements StandInServer.Endpoints. Each new server makes one instance
 * of it (keep the area's state in its fields) and calls register(server), where it adds its paths:
 *   server.handle("/module/ctrl/action", needsLogin, call -> data);
 * GET and POST both work; params come from the query, a form body or a multipart body. The returned object
 * (bean, Map, List, JsonElement or null) becomes "data" with errno 0; needsLogin answers errno 20000001 when
 * the call has no session. In a handler (Call): param(name[, default]), intParam, longParam, page(rows)
 * ({list, page} of the asked page), rsa(name) (a
 * login/identity parameter RSA-decrypted with the private key beside this class), file(name) (multipart file
 * part), userId() (session user or null), login(userId) (sets the session cookie), logout();
 * throw new Fail(errno, msg) for an error reply. Server helpers: seed(key) (JSON from seed.json beside this
 * class; "{base}" in its text is this server's URL), putFile(name, bytes) (served unsigned at the URL it
 * returns, for downloads; putFile(name, bytes, reader) only to a session whose user the reader lets in),
 * area(OtherEndpoints.class) (another area's instance), log(text) (the stand-in's log, e.g. an SMS code),
 * md5(bytes) (hex, as a hash or a password hash), newRandomHexId() (an id). Handlers run one at a time (synchronized on the server).
 */
public class StandInServer {
    public static final long NEED_LOGIN = 20000001L;
    public static final long BAD_SIGN = 10000002L;
    public static final long BAD_PARAM = 10000003L;
    public static final long NO_API = 10000004L;
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    public interface Endpoints {
        void register(StandInServer server);
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    public static class Fail extends RuntimeException {
        public final long errno;

        public Fail(long errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    private static class Route {
        final boolean needsLogin;
        final Handler handler;

        Route(boolean needsLogin, Handler handler) {
            this.needsLogin = needsLogin;
            this.handler = handler;
        }
    }

    final Map<String, String> sessions = new HashMap<>();
    final PrivateKey privateKey;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Predicate<String>> readers = new HashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject seed;
    private long logId;
    private volatile long lastActivity = System.currentTimeMillis();

    private StandInServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        String pem = new String(resource("private_key.pem"), StandardCharsets.US_ASCII);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        String seedText = new String(resource("seed.json"), StandardCharsets.UTF_8).replace("{base}", url());
        seed = JsonParser.parseString(seedText).getAsJsonObject();
        for (Entry<String, JsonElement> file : seed("files").getAsJsonObject().entrySet()) {
            putFile(file.getKey(), file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
        for (Class<?> type : findEndpoints()) {
            Endpoints area = (Endpoints) type.getDeclaredConstructor().newInstance();
            areas.put(type, area);
            area.register(this);
        }
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log("stand-in backend at " + server.url());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Base URL without a trailing "/", e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public synchronized void handle(String path, boolean needsLogin, Handler handler) {
        routes.put(path, new Route(needsLogin, handler));
    }

    public JsonElement seed(String key) {
        return seed.get(key);
    }

    /** An area's own seed file beside this class (e.g. "seed_cluster.json"), "{base}" replaced by url(). */
    public JsonElement data(String fileName) {
        try {
            return JsonParser.parseString(new String(resource(fileName), StandardCharsets.UTF_8).replace("{base}", url()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores bytes served unsigned at the returned URL (base + "/files/" + name). */
    public synchronized String putFile(String name, byte[] content) {
        files.put(name, content);
        return url() + "/files/" + name;
    }

    /** As putFile, served only to a session whose user id the reader accepts (403 otherwise). */
    public synchronized String putFile(String name, byte[] content, Predicate<String> reader) {
        readers.put(name, reader);
        return putFile(name, content);
    }

    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    public void log(String text) {
        System.out.println("[stand-in] " + text);
    }

    /** The sign SignUtil appends: names sorted, name + value joined (last value of a name), salt, MD5 hex. */
    static String sign(List<String[]> params) {
        List<String> names = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        for (String[] pair : params) {
            names.add(pair[0]);
            values.put(pair[0], pair[1]);
        }
        Collections.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) text.append(name).append(values.get(name));
        return md5((text + SIGN_SALT).getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 hex (lower case, 32 digits) of the bytes. */
    public static String md5(byte[] content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** When the server last began or ended a reply (System.currentTimeMillis()). */
    public long lastActivity() {
        return lastActivity;
    }

    private void serve(HttpExchange exchange) throws IOException {
        lastActivity = System.currentTimeMillis();
        try {
            serveCall(exchange);
        } finally {
            lastActivity = System.currentTimeMillis();
        }
    }

    private void serveCall(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            byte[] content;
            int status;
            synchronized (this) {
                content = files.get(name);
                status = content == null ? 404 : readers.containsKey(name) && !readers.get(name).test(user(exchange)) ? 403 : 200;
            }
            String type = java.net.URLConnection.guessContentTypeFromName(path);
            send(exchange, status, type == null ? "application/octet-stream" : type + "; charset=utf-8",
                    status != 200 ? new byte[0] : content);
            return;
        }
        JsonObject reply = new JsonObject();
        Call call = null;
        int status = 200;
        try {
            call = new Call(this, exchange);
            Object data;
            synchronized (this) {
                Route route = routes.get(path);
                if (route == null) {
                    status = 404;
                    throw new Fail(NO_API, "接口不存在: " + path);
                }
                String sign = call.param("sign");
                List<String[]> signed = new ArrayList<>(call.params);
                signed.removeIf(pair -> pair[0].equals("sign"));
                // paths under /upload/ take a browser's form (the docs upload address), unsigned, as does a
                // mail's link; /im/ is the IM service's relay (ImEndpoints), not the app's API
                boolean unsigned = path.startsWith("/upload/") || path.startsWith("/im/")
                        || path.equals("/passport/validate/emailconfirm");
                if (!unsigned && (sign == null || !sign.equals(sign(signed)))) throw new Fail(BAD_SIGN, "签名错误");
                if (route.needsLogin && call.userId() == null) throw new Fail(NEED_LOGIN, "请先登录");
                data = route.handler.handle(call);
            }
            reply.addProperty("errno", 0);
            reply.addProperty("errmsg", "");
            if (data != null) reply.add("data", gson.toJsonTree(data));
        } catch (Fail fail) {
            reply.addProperty("errno", fail.errno);
            reply.addProperty("errmsg", fail.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply.addProperty("errno", 10000000L);
            reply.addProperty("errmsg", "服务器错误");
        }
        synchronized (this) {
            reply.addProperty("serverlogid", String.valueOf(++logId));
        }
        reply.addProperty("timestamp", System.currentTimeMillis() / 1000);
        if (call != null && call.newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", Call.COOKIE + "=" + call.newSession + "; Path=/");
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The user of the request's session cookie, or null. */
    private String user(HttpExchange exchange) {
        try {
            return new Call(this, exchange).userId();
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing " + name + " beside StandInServer");
        return read(in);
    }

    /** The *Endpoints classes of this package (class directory on the class path). */
    private static List<Class<?>> findEndpoints() throws Exception {
        List<Class<?>> found = new ArrayList<>();
        String[] names = new File(StandInServer.class.getResource("").toURI()).list();
        if (names == null) return found;
        java.util.Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith("Endpoints.class") || name.contains("$")) continue;
            Class<?> type = Class.forName(StandInServer.class.getPackage().getName() + "."
                    + name.substring(0, name.length() - ".class".length()));
            if (Endpoints.class.isAssignableFrom(type) && !type.isInterface()) found.add(type);
        }
        return found;
    }

    /** A new random id (32 hex digits): sessions, uploads, interactions. */
    static String newRandomHexId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
