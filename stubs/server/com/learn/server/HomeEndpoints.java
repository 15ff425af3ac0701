// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Area "home", besides the topics: the files a question or answer carries (multipart POST
 * /resource/media/index, served back by URL), the document upload address that a browser posts a
 * file to (/upload/docs, unsigned) and its completion, and the courses (seed_home.json; hash = MD5 of
 * the list, which is sent only when the app's hash differs).
 */
public class HomeEndpoints implements StandInServer.Endpoints {
    /** Documents posted to an upload address, by its token (TopicMedia's fields, type 2). */
    private final Map<String, JsonObject> docs = new HashMap<>();
    /** The course tree served; tests may change it (the next request brings a new hash). */
    public JsonElement courses;

    @Override
    public void register(StandInServer server) {
        courses = server.data("seed_home.json").getAsJsonObject().get("courses");
        server.handle("/common/course/index", false, call -> {
            JsonObject data = new JsonObject();
            String hash = StandInServer.md5(courses.toString().getBytes(StandardCharsets.UTF_8));
            data.addProperty("hash", hash);
            if (!hash.equals(call.param("hash"))) data.add("list", courses);
            return data;
        });
        server.handle("/resource/media/index", true, call -> {
            JsonObject canvas = new JsonObject();
            JsonObject nonCanvas = new JsonObject();
            com.google.gson.JsonArray media = new com.google.gson.JsonArray();
            for (int i = 0; call.file("file[" + i + "]") != null; i++) {
                Call.Part file = call.file("file[" + i + "]");
                String url = server.putFile("media/" + UUID.randomUUID() + "/" + file.filename, file.content);
                if (file.filename.startsWith("nonCanvas.media.")) {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.content));
                    if (image == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "只能上传图片");
                    JsonObject medium = new JsonObject();
                    medium.addProperty("id", file.filename.split("\\.")[2]);
                    medium.addProperty("name", file.filename);
                    medium.addProperty("url", url);
                    medium.addProperty("width", image.getWidth());
                    medium.addProperty("height", image.getHeight());
                    medium.addProperty("size", String.valueOf(file.content.length));
                    medium.addProperty("type", 1);
                    media.add(medium);
                } else if (file.filename.equals("canvas.canvas.cvs")) {
                    canvas.addProperty("canvas", url);
                } else if (file.filename.equals("canvas.voiceRecord.aac")) {
                    canvas.addProperty("voiceRecord", url);
                } else if (file.filename.equals("nonCanvas.voiceRecord.aac")) {
                    nonCanvas.addProperty("voiceRecord", url);
                }
            }
            if (media.size() > 0) nonCanvas.add("media", media);
            JsonObject resource = new JsonObject();
            if (canvas.size() > 0) resource.add("canvas", canvas);
            if (nonCanvas.size() > 0) resource.add("nonCanvas", nonCanvas);
            if (resource.size() == 0) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "请选择上传的文件");
            return Collections.singletonMap("resource", resource);
        });
        server.handle("/resource/upload/addr", true, call -> {
            String token = StandInServer.newRandomHexId();
            Map<String, String> data = new HashMap<>();
            data.put("uploadtoken", token);
            data.put("uploadurl", server.url() + "/upload/docs?token=" + token);
            return data;
        });
        server.handle("/upload/docs", false, call -> {
            Call.Part file = call.file("file");
            if (file == null || file.content.length == 0) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "请选择上传的文件");
            JsonObject media = new JsonObject();
            media.addProperty("id", StandInServer.newRandomHexId());
            media.addProperty("name", file.filename);
            String extension = file.filename.contains(".") ? file.filename.substring(file.filename.lastIndexOf('.')) : "";
            media.addProperty("url", server.putFile("docs/" + media.get("id").getAsString() + extension, file.content));
            media.addProperty("size", String.format(java.util.Locale.ROOT, "%.1fKB", file.content.length / 1024.0));
            media.addProperty("type", 2);
            docs.put(call.require("token"), media);
            return null;
        });
        server.handle("/resource/upload/complete", true, call -> {
            JsonObject media = docs.get(call.param("hashId"));
            if (media == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "还没有上传文档");
            return Collections.singletonMap("media", media);
        });
    }
}
