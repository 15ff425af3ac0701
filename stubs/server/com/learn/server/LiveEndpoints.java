// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Area "live": quick interactions (a teacher's live answer by call to the user who asked a
 * question) and their intervals (the shared board, from the caller's start to its end), on the
 * topics of TopicEndpoints. The call itself goes through the IM relay (ImEndpoints).
 */
public class LiveEndpoints implements StandInServer.Endpoints {
    /** One quick interaction; hashId is also the interval's id. */
    public static class Quick {
        public String hashId;
        /** The asker's IM user (the user id: the IM token). */
        public String questionUserHash;
        public transient boolean cancelled;
        /** When the interval began and ended (ms), 0 until then. */
        public transient long started;
        public transient long ended;
    }

    private final Map<String, Quick> quicks = new HashMap<>();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        // The question and its replies up to the topic, oldest first: the topic is the last one.
        server.handle("/topic/lookBack/index", true, call -> {
            TopicEndpoints topics = server.area(TopicEndpoints.class);
            TopicEndpoints.Topic topic = topic(call.param("topicId"));
            List<JsonObject> list = new ArrayList<>();
            list.add(topics.view(topics.find(topic.rootTopicId), call));
            for (TopicEndpoints.Topic reply : topic.topicId.equals(topic.rootTopicId)
                    ? new ArrayList<TopicEndpoints.Topic>() : topics.replies(topic.rootTopicId)) {
                list.add(topics.view(reply, call));
                if (reply == topic) break;
            }
            return Collections.singletonMap("list", list);
        });
        server.handle("/topic/quick/index", true, call -> {
            TopicEndpoints.Topic topic = topic(call.param("topicId"));
            String asker = server.area(TopicEndpoints.class).find(topic.rootTopicId).userId;
            if (asker == null || asker.equals(call.userId())) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "无法与提问者连线");
            }
            return Collections.singletonMap("quickInfo", open(topic.topicId, call.userId()));
        });
        server.handle("/topic/quick/cancle", true, call -> {
            quick(call.param("quickId")).cancelled = true;
            return null;
        });
        server.handle("/topic/interval/index", true, call -> {
            Quick quick = quick(call.param("intervalId"));
            if (quick.cancelled) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "连线已取消");
            quick.started = System.currentTimeMillis();
            return null;
        });
        // Both sides end it; the first end counts.
        server.handle("/topic/interval/ending", true, call -> {
            Quick quick = quick(call.param("intervalId"));
            if (quick.ended == 0) quick.ended = System.currentTimeMillis();
            return null;
        });
    }

    private TopicEndpoints.Topic topic(String topicId) {
        TopicEndpoints.Topic topic = server.area(TopicEndpoints.class).find(topicId);
        if (topic == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "主题不存在");
        return topic;
    }

    private Quick quick(String hashId) {
        Quick quick = hashId == null ? null : quicks.get(hashId);
        if (quick == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "连线不存在");
        return quick;
    }

    /** The quick interaction (null if none), as the server holds it now. */
    public Quick find(String hashId) {
        synchronized (server) {
            return quicks.get(hashId);
        }
    }

    /** A new quick interaction of the teacher with the topic's asker (also for tests). */
    public Quick open(String topicId, String teacherId) {
        synchronized (server) {
            TopicEndpoints topics = server.area(TopicEndpoints.class);
            Quick quick = new Quick();
            quick.hashId = StandInServer.newRandomHexId();
            quick.questionUserHash = topics.find(topics.find(topicId).rootTopicId).userId;
            quicks.put(quick.hashId, quick);
            return quick;
        }
    }
}
