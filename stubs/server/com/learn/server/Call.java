// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * One API call to the stand-in: its parameters (query, form body or multipart fields, in order), its
 * multipart files and its session. See StandInServer for how areas use it.
 */
public class Call {
    static final String COOKIE = "TSESSION";
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** A multipart file part. */
    public static class Part {
        public final String filename;
        public final byte[] content;

        Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }
    }

    final List<String[]> params = new ArrayList<>();
    final Map<String, Part> files = new HashMap<>();
    String newSession;
    private final StandInServer server;
    private String session;

    Call(StandInServer server, HttpExchange exchange) throws Exception {
        this.server = server;
        addForm(exchange.getRequestURI().getRawQuery());
        byte[] body = StandInServer.read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            addMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        } else if (body.length > 0) {
            addForm(new String(body, StandardCharsets.UTF_8));
        }
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    if (cookie.trim().startsWith(COOKIE + "=")) session = cookie.trim().substring(COOKIE.length() + 1);
                }
            }
        }
    }

    private void addForm(String form) throws Exception {
        if (form == null || form.trim().isEmpty()) return;
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.add(new String[]{name, value});
        }
    }

    private void addMultipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (!name.find()) continue;
            if (filename.find()) {
                String fileName = new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                files.put(name.group(1), new Part(fileName, bytes));
            } else {
                params.add(new String[]{name.group(1), new String(bytes, StandardCharsets.UTF_8)});
            }
        }
    }

    /** The parameter's last value, or null. */
    public String param(String name) {
        String value = null;
        for (String[] pair : params) if (pair[0].equals(name)) value = pair[1];
        return value;
    }

    /** The parameter, or errno 10000003 when it is missing or empty. */
    public String require(String name) {
        String value = param(name);
        if (value == null || value.isEmpty()) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "缺少参数 " + name);
        return value;
    }

    public String param(String name, String defaultValue) {
        String value = param(name);
        return value == null ? defaultValue : value;
    }

    public int intParam(String name, int defaultValue) {
        return (int) longParam(name, defaultValue);
    }

    public long longParam(String name, long defaultValue) {
        try {
            return Long.parseLong(param(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A parameter the app encrypted with RsaUtils (public_key.pem), decrypted; errno 10000003 if it isn't one. */
    public String rsa(String name) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, server.privateKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(require(name))), StandardCharsets.UTF_8);
        } catch (StandInServer.Fail fail) {
            throw fail;
        } catch (Exception e) {
            throw new StandInServer.Fail(StandInServer.BAD_PARAM, "参数无法解密 " + name);
        }
    }

    public Part file(String name) {
        return files.get(name);
    }

    /** {list, page}: the page curPage (pageSize rows a page, 20 by default) of the rows. */
    public Map<String, Object> page(List<?> all) {
        int size = Math.max(1, intParam("pageSize", 20));
        int page = Math.max(1, intParam("curPage", 1));
        Map<String, Object> paging = new HashMap<>();
        paging.put("curPage", page);
        paging.put("pageSize", size);
        paging.put("totalPage", Math.max(1, (all.size() + size - 1) / size));
        Map<String, Object> data = new HashMap<>();
        data.put("list", new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size))));
        data.put("page", paging);
        return data;
    }

    /** The user id of this call's session, or null. */
    public String userId() {
        String id = newSession != null ? newSession : session;
        return id == null ? null : server.sessions.get(id);
    }

    /** Starts a session for the user; the reply sets its cookie. */
    public void login(String userId) {
        newSession = StandInServer.newRandomHexId();
        server.sessions.put(newSession, userId);
    }

    public void logout() {
        if (session != null) server.sessions.remove(session);
        if (newSession != null) server.sessions.remove(newSession);
    }
}
