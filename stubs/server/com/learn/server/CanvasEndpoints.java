// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Area "canvas": media a user adds to a canvas (the media picker's upload, CanvasMediaState). The
 * multipart file part file[0] is stored and served back by URL; the reply is the TopicMedia the
 * app reads (CanvasMediaUploadBean: data.media). Other areas find an uploaded media by id with
 * media(id).
 */
public class CanvasEndpoints implements StandInServer.Endpoints {
    /** TopicMedia's fields. */
    public static class Media {
        public String id;
        public String name;
        public String url;
        public int width;
        public int height;
        public String size;
        public String thumb;
        public int type;
        public transient String userId;
    }

    private final Map<String, Media> medias = new LinkedHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.handle("/resource/media/interaction", true, call -> {
            Call.Part file = call.file("file[0]");
            if (file == null || file.content.length == 0) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "请选择上传的文件");
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.content));
            if (image == null) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "只能上传图片");
            }
            Media media = new Media();
            media.id = StandInServer.newRandomHexId();
            media.name = file.filename;
            media.url = server.putFile("media/" + media.id + ".jpg", file.content);
            media.thumb = media.url;
            media.width = image.getWidth();
            media.height = image.getHeight();
            media.size = String.valueOf(file.content.length);
            media.type = 1;
            media.userId = call.userId();
            medias.put(media.id, media);
            return Collections.singletonMap("media", media);
        });
    }

    public synchronized Media media(String id) {
        return medias.get(id);
    }
}
