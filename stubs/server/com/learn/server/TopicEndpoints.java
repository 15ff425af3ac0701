// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Area "home": the topics (questions and their replies) in memory, in the JSON shape of
 * com.learn.touch.topic.Topic, and the calls that list, show, write and collect them. Other users'
 * questions come from seed_home.json (written by seeded users where a "phone" is given). Other areas keep their topics here too
 * (server.area(TopicEndpoints.class)): add(userId, topic), find(id), list(groupId), replies(rootId).
 * isSelf and isCollection are worked out for the caller of each call.
 */
public class TopicEndpoints implements StandInServer.Endpoints {
    /** A topic; the public non-transient fields are the JSON the app reads. */
    public static class Topic {
        public String topicId;
        public String rootTopicId;
        public long groupId;
        public String groupName;
        public String author;
        public String headImg;
        public String gradeName;
        public String addTime;
        public String comment;
        public String courseName;
        public String areaName;
        public int score;
        public int canReward;
        public int isBest;
        public int interact;
        public int isInteract;
        public int isEnjoy;
        public int enjoyNum;
        public int replyNum;
        public List<Map<String, String>> tags = new ArrayList<>();
        /** {canvas:{canvas, thumb, voiceRecord, media, ...}, nonCanvas:{voiceRecord, media}} or null. */
        public JsonElement resource;
        /** The user who wrote it (AccountEndpoints id), null for seeded authors. */
        public transient String userId;
        public transient Set<String> collectedBy = new HashSet<>();
    }

    private static final Gson GSON = new Gson();
    private final List<Topic> topics = new ArrayList<>();
    private StandInServer server;
    private int nextId = 1;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        JsonObject seed = server.data("seed_home.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("files").entrySet()) {
            server.putFile(file.getKey(), Base64.getDecoder().decode(file.getValue().getAsString()));
        }
        server.putFile("home/circuit_notes.pdf", ClusterEndpoints.pdf(3));
        for (JsonElement seeded : seed.getAsJsonArray("topics")) {
            // by a user of another area's seed where it gives the phone (cluster members)
            JsonElement phone = seeded.getAsJsonObject().get("phone");
            AccountEndpoints.User user = phone == null ? null : server.area(AccountEndpoints.class).byPhone(phone.getAsString());
            add(user == null ? null : user.id, GSON.fromJson(seeded, Topic.class));
        }
        // Guests see no questions of their own (the home tab asks before anyone has signed in).
        server.handle("/topic/myquestion/index", false, call -> page(call, mine(call.userId(), call.longParam("groupId", 0))));
        server.handle("/topic/questionList/index", false, call -> page(call, list(call.longParam("groupId", 0))));
        server.handle("/topic/answerList/index", false, call -> page(call, answers(call.longParam("groupId", 0))));
        server.handle("/topic/collection/list", true, call -> page(call, collected(call.userId(), call.longParam("groupId", 0))));
        server.handle("/topic/detail/index", false, call -> {
            Topic topic = topic(call.param("topicId"));
            Map<String, Object> data = page(call, replies(topic.rootTopicId));
            data.put("title", topic.groupName);
            data.put("topic", view(topic, call));
            return data;
        });
        server.handle("/topic/common/collection", true, call -> {
            topic(call.param("topicId")).collectedBy.add(call.userId());
            return null;
        });
        server.handle("/topic/collection/cancle", true, call -> {
            topic(call.param("topicId")).collectedBy.remove(call.userId());
            return null;
        });
        server.handle("/topic/question/index", true, call -> {
            Topic topic = written(call);
            topic.groupId = call.longParam("groupId", 0);
            ClusterEndpoints.Group group = server.area(ClusterEndpoints.class).group(topic.groupId);
            topic.groupName = group == null ? null : group.groupName;
            topic.score = call.intParam("score", 0);
            topic.interact = call.intParam("interact", 0);
            for (JsonElement grade : server.data("seed_home.json").getAsJsonObject().getAsJsonArray("courses")) {
                for (JsonElement course : grade.getAsJsonObject().getAsJsonArray("childs")) {
                    if (course.getAsJsonObject().get("id").getAsInt() == call.intParam("courseId", 0)) {
                        topic.gradeName = grade.getAsJsonObject().get("name").getAsString();
                        topic.courseName = course.getAsJsonObject().get("name").getAsString();
                    }
                }
            }
            return Collections.singletonMap("topic", view(add(call.userId(), topic), call));
        });
        server.handle("/topic/answer/index", true, call -> {
            Topic root = topic(call.param("topicId"));
            Topic topic = written(call);
            topic.rootTopicId = root.topicId;
            topic.groupId = root.groupId;
            topic.groupName = root.groupName;
            topic.gradeName = root.gradeName;
            topic.courseName = root.courseName;
            return Collections.singletonMap("topic", view(add(call.userId(), topic), call));
        });
    }

    /** A topic of the call's comment and resource (JSON of TopicResource); one of them is needed. */
    static Topic written(Call call) {
        Topic topic = new Topic();
        topic.comment = call.param("comment");
        String resource = call.param("resource");
        if (resource != null && !resource.isEmpty()) topic.resource = JsonParser.parseString(resource);
        if ((topic.comment == null || topic.comment.trim().isEmpty()) && topic.resource == null) {
            throw new StandInServer.Fail(StandInServer.BAD_PARAM, "内容不能为空");
        }
        return topic;
    }

    private Topic topic(String topicId) {
        Topic topic = find(topicId);
        if (topic == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "主题不存在");
        return topic;
    }

    /** Stores a topic written by the user (null: a seeded author); gives it an id, time and root. */
    public synchronized Topic add(String userId, Topic topic) {
        topic.topicId = String.valueOf(nextId++);
        if (topic.rootTopicId == null) topic.rootTopicId = topic.topicId;
        if (topic.addTime == null) topic.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        AccountEndpoints.User user = server.area(AccountEndpoints.class).user(userId);
        if (user != null) {
            topic.userId = userId;
            topic.author = user.username == null || user.username.isEmpty() ? user.phone : user.username;
            topic.headImg = user.headImage;
        }
        topics.add(0, topic);
        if (!topic.rootTopicId.equals(topic.topicId)) find(topic.rootTopicId).replyNum++;
        return topic;
    }

    public synchronized Topic find(String topicId) {
        for (Topic topic : topics) {
            if (topic.topicId.equals(topicId)) return topic;
        }
        return null;
    }

    /** Questions (root topics), newest first; groupId 0: of every group. */
    public synchronized List<Topic> list(long groupId) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.topicId.equals(topic.rootTopicId) && (groupId == 0 || topic.groupId == groupId)) found.add(topic);
        }
        return found;
    }

    /** The replies under a question, oldest first. */
    public synchronized List<Topic> replies(String rootTopicId) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (rootTopicId.equals(topic.rootTopicId) && !topic.topicId.equals(rootTopicId)) found.add(0, topic);
        }
        return found;
    }

    /** Replies of every question of the group (groupId 0: of every group), newest first. */
    private synchronized List<Topic> answers(long groupId) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (!topic.topicId.equals(topic.rootTopicId) && (groupId == 0 || topic.groupId == groupId)) found.add(topic);
        }
        return found;
    }

    private synchronized List<Topic> collected(String userId, long groupId) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.collectedBy.contains(userId) && (groupId == 0 || topic.groupId == groupId)) found.add(topic);
        }
        return found;
    }

    private List<Topic> mine(String userId, long groupId) {
        List<Topic> found = new ArrayList<>();
        for (Topic topic : list(groupId)) {
            if (userId != null && userId.equals(topic.userId)) found.add(topic);
        }
        return found;
    }

    /** The topic as the caller sees it. */
    JsonObject view(Topic topic, Call call) {
        JsonObject json = GSON.toJsonTree(topic).getAsJsonObject();
        String userId = call.userId();
        json.addProperty("isSelf", userId != null && userId.equals(topic.userId) ? 1 : 0);
        json.addProperty("isCollection", topic.collectedBy.contains(userId) ? 1 : 0);
        return json;
    }

    /** {list, page} of the page curPage (pageSize a page) of the topics. */
    Map<String, Object> page(Call call, List<Topic> all) {
        List<JsonObject> views = new ArrayList<>();
        for (Topic topic : all) views.add(view(topic, call));
        return call.page(views);
    }
}
