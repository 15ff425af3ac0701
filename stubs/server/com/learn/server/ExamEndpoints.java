// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Area "exam": the exam papers of the cluster area's groups, seeded from seed_exam.json (each paper's
 * PDF, a few blank pages, is made at start; its questions: type 0 single and 1 multiple choice with their
 * answers, 2 fill-in and 3 written, each with its score). A paper's status: 0 not started, 1 answering,
 * 4 ended (marking), 2 results published; timeType 1 once a manager has started it by hand.
 * Members' answer sheets (options, written-answer topics, marks), explanations of a question and comments
 * on a member's answer are kept here as notes whose topic has TopicEndpoints' Topic JSON shape (not added
 * there: TopicEndpoints lists every topic it holds as a question of the home feed). Roles are the cluster
 * area's: managers (1 owner, 2 admin) run, analyse and mark a paper, members (0) take it. The analysis
 * page (served to a manager's session only) and the score lists are computed from the sheets. listing(groupId, userId) is the cluster area's
 * exam tab (/group/files/exam). A sheet may belong to a user who has since left the group.
 */
public class ExamEndpoints implements StandInServer.Endpoints {
    public static final long SUBMITTED = 20000005L;
    public static final long STARTED = 20000008L;
    public static final long ENDED = 20000009L;
    private static final String[] TYPES = {"单选题", "多选题", "填空题", "解答题"};
    private static final String[] STATES = {"未开始", "进行中", "已出成绩", "", "批改中"};

    public static class Question {
        public int pageNo, questionNo, type, optionNum, score;
        public int[] optionAnswer;
    }

    public static class Sheet {
        public String userId;
        public String addTime = now();
        public Map<Integer, int[]> options = new HashMap<>();
        /** Question number to the topicId of the written answer. */
        public Map<Integer, String> topics = new HashMap<>();
        public Map<Integer, Integer> marks = new HashMap<>();
    }

    /** A topic of a paper: kind 3 a written answer, 4 an explanation, 5 a comment on memberId's answer. */
    public static class Note {
        public String examId;
        public int questionNo, kind;
        public String memberId;
        public TopicEndpoints.Topic topic;
    }

    public static class Paper {
        public String examId, examName, description, author, addTime;
        public long groupId;
        public int status, timeType, pages;
        public List<Question> questions = new ArrayList<>();
        public List<Sheet> sheets = new ArrayList<>();
        transient String resource;
    }

    private final List<Paper> papers = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    /** examId/memberId/questionNo of an answer being marked, to the marking manager. */
    private final Map<String, String> locks = new HashMap<>();
    private final Gson gson = new Gson();
    private StandInServer server;
    private ClusterEndpoints clusters;
    private AccountEndpoints accounts;
    private int nextTopicId = 1;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        clusters = server.area(ClusterEndpoints.class);
        accounts = server.area(AccountEndpoints.class);
        seed();
        server.handle("/group/exam/index", true, call -> {
            Paper paper = paper(call);
            int role = role(paper, call);
            String memberId = call.param("memberId", "");
            if (!memberId.isEmpty() && role <= 0) throw new StandInServer.Fail(ClusterEndpoints.NO_RIGHT, "没有权限");
            String userId = memberId.isEmpty() ? call.userId() : memberId;
            Sheet sheet = sheet(paper, userId);
            Map<String, Object> data = new HashMap<>();
            data.put("groupId", paper.groupId);
            data.put("examId", paper.examId);
            data.put("examName", paper.examName);
            data.put("subtitle", subtitle(paper, sheet, role > 0 && memberId.isEmpty()));
            data.put("resource", paper.resource);
            data.put("groupName", clusters.group(paper.groupId).groupName);
            data.put("nickName", name(paper, userId));
            data.put("manager", role > 0 ? 1 : 0);
            data.put("status", paper.status);
            data.put("examScore", fullScore(paper));
            data.put("isExam", sheet != null ? 1 : 0);
            data.put("timeType", paper.timeType);
            data.put("needMark", sheet != null && unmarked(paper, sheet) > 0 ? 1 : 0);
            List<Map<String, Object>> pages = new ArrayList<>();
            for (int pageNo = 1; pageNo <= paper.pages; pageNo++) {
                List<Map<String, Object>> questions = new ArrayList<>();
                for (Question question : paper.questions) {
                    if (question.pageNo == pageNo) questions.add(question(paper, question, sheet, userId, role > 0 || paper.status >= 2, call));
                }
                Map<String, Object> page = new HashMap<>();
                page.put("pageNo", pageNo);
                page.put("question", questions);
                pages.add(page);
            }
            data.put("examInfo", pages);
            return data;
        });
        server.handle("/group/exam/postdo", true, call -> {
            Paper paper = paper(call);
            role(paper, call);
            if (paper.status != 1) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "考试不在进行中");
            if (sheet(paper, call.userId()) != null) throw new StandInServer.Fail(SUBMITTED, "你已经交过卷了");
            Sheet sheet = new Sheet();
            sheet.userId = call.userId();
            for (JsonElement element : JsonParser.parseString(call.require("answer")).getAsJsonArray()) {
                JsonObject answer = element.getAsJsonObject();
                int questionNo = answer.get("questionNo").getAsInt();
                if (answer.has("option")) sheet.options.put(questionNo, gson.fromJson(answer.get("option"), int[].class));
                if (answer.has("topicId")) {
                    Note note = note(paper, answer.get("topicId").getAsString(), 3);
                    if (note == null || note.questionNo != questionNo || !sheet.userId.equals(note.memberId)) {
                        throw new StandInServer.Fail(StandInServer.BAD_PARAM, "作答不存在");
                    }
                    sheet.topics.put(questionNo, note.topic.topicId);
                }
            }
            paper.sheets.add(sheet);
            return null;
        });
        server.handle("/group/exam/starttime", true, call -> {
            Paper paper = managed(call);
            if (paper.status != 0) throw new StandInServer.Fail(STARTED, "考试已经开始了");
            paper.status = 1;
            paper.timeType = call.intParam("timeType", 1);
            return null;
        });
        server.handle("/group/exam/endtime", true, call -> {
            Paper paper = managed(call);
            if (paper.status == 0) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "考试还没有开始");
            if (paper.status != 1) throw new StandInServer.Fail(ENDED, "考试已经结束了");
            paper.status = 4;
            return null;
        });
        server.handle("/group/exam/moniter", true, call -> {
            Paper paper = managed(call);
            int total = 0;
            for (ClusterEndpoints.Member member : clusters.members(paper.groupId)) {
                if (member.manager == 0) total++;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("examId", paper.examId);
            data.put("examName", paper.examName);
            data.put("examNumber", paper.sheets.size());
            data.put("totalNumber", total);
            data.put("status", paper.status);
            data.put("message", "已交卷 " + paper.sheets.size() + "/" + total + " 人");
            return data;
        });
        server.handle("/group/examsubject/add", true, call -> {
            Paper paper = paper(call);
            role(paper, call);
            if (paper.status != 1 || sheet(paper, call.userId()) != null) throw new StandInServer.Fail(SUBMITTED, "已不能作答");
            return topic(add(paper, question(paper, call).questionNo, 3, call.userId(), call.userId(), call), call);
        });
        server.handle("/group/examexplain/add", true, call -> {
            Paper paper = managed(call);
            return topic(add(paper, question(paper, call).questionNo, 4, null, call.userId(), call), call);
        });
        server.handle("/group/examcomment/add", true, call -> {
            Paper paper = managed(call);
            Question question = question(paper, call);
            Sheet sheet = sheet(paper, call.require("memberId"));
            if (sheet == null || !sheet.topics.containsKey(question.questionNo)) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "作答不存在");
            return topic(add(paper, question.questionNo, 5, sheet.userId, call.userId(), call), call);
        });
        server.handle("/group/examexplain/list", true, call -> {
            Paper paper = paper(call);
            role(paper, call);
            int questionNo = question(paper, call).questionNo;
            List<TopicEndpoints.Topic> list = new ArrayList<>();
            for (Note note : notes) {
                if (note.examId.equals(paper.examId) && note.questionNo == questionNo
                        && (note.kind == 4 || note.kind == 5 && note.memberId.equals(call.userId()))) list.add(note.topic);
            }
            return server.area(TopicEndpoints.class).page(call, list);
        });
        server.handle("/group/examexplain/delete", true, call -> {
            int kind = call.intParam("type", 3);
            for (Note note : notes) {
                Paper paper = paper(note.examId);
                if (note.kind == kind && note.topic.topicId.equals(call.param("topicId")) && call.userId().equals(note.topic.userId)
                        && (kind != 3 || sheet(paper, note.memberId) == null)) {
                    notes.remove(note);
                    return null;
                }
            }
            throw new StandInServer.Fail(StandInServer.BAD_PARAM, "内容不存在");
        });
        server.handle("/group/exam/analyse", true, call -> {
            Paper paper = managed(call);
            StringBuilder html = new StringBuilder("<html><body><h3>" + paper.examName + "</h3><p>交卷 " + paper.sheets.size()
                    + " 人</p><table><tr><th>题号</th><th>题型</th><th>满分</th><th>平均得分</th></tr>");
            for (Question question : paper.questions) {
                int sum = 0;
                for (Sheet sheet : paper.sheets) sum += score(question, sheet);
                html.append(String.format(Locale.US, "<tr><td>%d</td><td>%s</td><td>%d</td><td>%.1f</td></tr>", question.questionNo,
                        TYPES[question.type], question.score, paper.sheets.isEmpty() ? 0 : (double) sum / paper.sheets.size()));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("analyseUrl", server.putFile("exam/analyse_" + paper.examId + ".html",
                    html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8),
                    userId -> clusters.role(paper.groupId, userId) > 0));
            data.put("title", paper.examName + " 成绩分析");
            return data;
        });
        server.handle("/group/exam/memberlist", true, call -> {
            Paper paper = managed(call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Sheet sheet : paper.sheets) {
                int score = 0;
                for (Question question : paper.questions) score += score(question, sheet);
                Map<String, Object> row = member(paper, sheet.userId);
                row.put("addTime", sheet.addTime);
                row.put("isExam", 1);
                row.put("score", score);
                row.put("subtitle", unmarked(paper, sheet) > 0 ? "待批改" : "得分 " + score + "/" + fullScore(paper));
                list.add(row);
            }
            for (ClusterEndpoints.Member member : clusters.members(paper.groupId)) {
                if (member.manager == 0 && sheet(paper, member.userId) == null) {
                    Map<String, Object> row = member(paper, member.userId);
                    row.put("subtitle", "未交卷");
                    list.add(row);
                }
            }
            return call.page(list);
        });
        server.handle("/group/mark/markSubjectList", true, call -> {
            Paper paper = managed(call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Question question : paper.questions) {
                if (question.type < 2) continue;
                int answered = 0;
                int marked = 0;
                for (Sheet sheet : paper.sheets) {
                    if (sheet.topics.containsKey(question.questionNo)) answered++;
                    if (sheet.marks.containsKey(question.questionNo)) marked++;
                }
                Map<String, Object> row = new HashMap<>();
                row.put("examId", paper.examId);
                row.put("questionNo", question.questionNo);
                row.put("title", "第" + question.questionNo + "题 " + TYPES[question.type]);
                row.put("subtitle", "已批改 " + marked + "/" + answered + " 份");
                row.put("isNoMore", marked == answered ? 1 : 0);
                list.add(row);
            }
            return marking(paper, list, call);
        });
        server.handle("/group/mark/markMemberList", true, call -> {
            Paper paper = managed(call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Sheet sheet : paper.sheets) {
                int left = unmarked(paper, sheet);
                Map<String, Object> row = member(paper, sheet.userId);
                row.put("subtitle", left > 0 ? "待批改 " + left + " 题" : "已批改完");
                row.put("needMark", left > 0 ? 1 : 0);
                list.add(row);
            }
            return marking(paper, list, call);
        });
        server.handle("/group/mark/public", true, call -> {
            Paper paper = managed(call);
            if (paper.status != 4) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "考试不在批改中");
            for (Sheet sheet : paper.sheets) {
                if (unmarked(paper, sheet) > 0) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "还有作答没有批改");
            }
            paper.status = 2;
            return null;
        });
        server.handle("/group/mark/question", true, call -> {
            Paper paper = managed(call);
            Question question = question(paper, call);
            String memberId = call.param("memberId", "");
            Sheet sheet = memberId.isEmpty() ? next(paper, question, call.userId()) : sheet(paper, memberId);
            if (sheet == null || !sheet.topics.containsKey(question.questionNo)) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, memberId.isEmpty() ? "本题已全部批改" : "该学员没有作答本题");
            }
            return markData(paper, question, sheet, memberId.isEmpty(), call);
        });
        server.handle("/group/mark/questiondo", true, call -> {
            Paper paper = managed(call);
            Question question = question(paper, call);
            Sheet sheet = sheet(paper, call.require("memberId"));
            int score = call.intParam("score", -1);
            if (sheet == null || !sheet.topics.containsKey(question.questionNo)) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "该学员没有作答本题");
            if (score < 0 || score > question.score) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "分数不在 0-" + question.score + " 之间");
            sheet.marks.put(question.questionNo, score);
            locks.remove(paper.examId + "/" + sheet.userId + "/" + question.questionNo);
            Sheet next = call.intParam("isAutoNext", 0) == 1 ? next(paper, question, call.userId()) : null;
            if (next != null) return markData(paper, question, next, true, call);
            Map<String, Object> data = new HashMap<>();
            data.put("isFinished", finished(paper));
            data.put("isNoMore", 1);
            return data;
        });
        server.handle("/group/mark/unlock", true, call -> {
            Paper paper = managed(call);
            locks.remove(paper.examId + "/" + call.param("memberId") + "/" + call.param("questionNo"), call.userId());
            return null;
        });
    }

    public synchronized Paper paper(String examId) {
        for (Paper paper : papers) {
            if (paper.examId.equals(examId)) return paper;
        }
        return null;
    }

    public synchronized Sheet sheet(Paper paper, String userId) {
        for (Sheet sheet : paper.sheets) {
            if (sheet.userId.equals(userId)) return sheet;
        }
        return null;
    }

    /** The notes (kind 3, 4 or 5) of a paper's question. */
    public synchronized List<Note> notes(String examId, int questionNo, int kind) {
        List<Note> found = new ArrayList<>();
        for (Note note : notes) {
            if (note.examId.equals(examId) && note.questionNo == questionNo && note.kind == kind) found.add(note);
        }
        return found;
    }

    /** Whether a manager is marking the member's answer to the question. */
    public synchronized boolean locked(String examId, String memberId, int questionNo) {
        return locks.containsKey(examId + "/" + memberId + "/" + questionNo);
    }

    /** The group's papers as rows of the cluster area's exam tab (ClusterExamFile), for the user. */
    public synchronized List<Map<String, Object>> listing(long groupId, String userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Paper paper : papers) {
            if (paper.groupId != groupId) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("examId", paper.examId);
            row.put("fileName", paper.examName);
            row.put("description", paper.description);
            row.put("addTime", paper.addTime);
            row.put("author", paper.author);
            row.put("state", STATES[paper.status]);
            row.put("isExam", sheet(paper, userId) != null ? 1 : 0);
            row.put("examScore", fullScore(paper));
            row.put("status", paper.status);
            list.add(row);
        }
        return list;
    }

    private void seed() {
        JsonObject seed = server.data("seed_exam.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("files").entrySet()) {
            server.putFile(file.getKey(), Base64.getDecoder().decode(file.getValue().getAsString()));
        }
        for (JsonElement user : seed.getAsJsonArray("formerMembers")) {
            accounts.create(user.getAsJsonObject().get("phone").getAsString()).username = user.getAsJsonObject().get("username").getAsString();
        }
        for (JsonElement element : seed.getAsJsonArray("papers")) {
            JsonObject json = element.getAsJsonObject();
            Paper paper = gson.fromJson(json, Paper.class);
            paper.sheets = new ArrayList<>();
            paper.resource = server.putFile("exam/paper_" + paper.examId + ".pdf", ClusterEndpoints.pdf(paper.pages));
            papers.add(paper);
            String teacher = accounts.byPhone(json.get("teacher").getAsString()).id;
            for (JsonElement sheetJson : json.getAsJsonArray("sheets")) {
                Sheet sheet = gson.fromJson(sheetJson, Sheet.class);
                sheet.userId = accounts.byPhone(sheetJson.getAsJsonObject().get("phone").getAsString()).id;
                sheet.topics = new HashMap<>();
                for (Map.Entry<String, JsonElement> answer : sheetJson.getAsJsonObject().getAsJsonObject("answers").entrySet()) {
                    JsonObject topic = answer.getValue().getAsJsonObject();
                    sheet.topics.put(Integer.valueOf(answer.getKey()), add(paper, Integer.parseInt(answer.getKey()), 3, sheet.userId,
                            sheet.userId, topic.get("comment").getAsString(), topic.get("resource")).topic.topicId);
                }
                paper.sheets.add(sheet);
            }
            for (JsonElement noteJson : json.getAsJsonArray("notes")) {
                JsonObject note = noteJson.getAsJsonObject();
                String member = note.has("phone") ? accounts.byPhone(note.get("phone").getAsString()).id : null;
                add(paper, note.get("questionNo").getAsInt(), member == null ? 4 : 5, member, teacher, note.get("comment").getAsString(), null);
            }
        }
    }

    private Paper paper(Call call) {
        Paper paper = paper(call.param("examId"));
        if (paper == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "试卷不存在");
        return paper;
    }

    /** The caller's role in the paper's group (0 member, 1 owner, 2 admin); errno 30000001 for others. */
    private int role(Paper paper, Call call) {
        int role = clusters.role(paper.groupId, call.userId());
        if (role < 0) throw new StandInServer.Fail(ClusterEndpoints.NOT_MEMBER, "你不是本群成员");
        return role;
    }

    /** The call's paper, if the caller manages its group. */
    private Paper managed(Call call) {
        Paper paper = paper(call);
        if (role(paper, call) <= 0) throw new StandInServer.Fail(ClusterEndpoints.NO_RIGHT, "没有权限");
        return paper;
    }

    private Question question(Paper paper, Call call) {
        for (Question question : paper.questions) {
            if (String.valueOf(question.questionNo).equals(call.param("questionNo"))) return question;
        }
        throw new StandInServer.Fail(StandInServer.BAD_PARAM, "题目不存在");
    }

    private Note note(Paper paper, String topicId, int kind) {
        for (Note note : notes) {
            if (note.examId.equals(paper.examId) && note.kind == kind && note.topic.topicId.equals(topicId)) return note;
        }
        return null;
    }

    private Note add(Paper paper, int questionNo, int kind, String memberId, String userId, Call call) {
        String resource = call.param("resource");
        return add(paper, questionNo, kind, memberId, userId, call.param("comment", ""),
                resource == null || resource.isEmpty() ? null : JsonParser.parseString(resource));
    }

    /** A new note whose topic the user wrote (author and head image as TopicEndpoints gives them). */
    private Note add(Paper paper, int questionNo, int kind, String memberId, String userId, String comment, JsonElement resource) {
        TopicEndpoints.Topic topic = new TopicEndpoints.Topic();
        topic.topicId = "exam" + nextTopicId++;
        topic.rootTopicId = topic.topicId;
        topic.groupId = paper.groupId;
        topic.addTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        topic.userId = userId;
        topic.author = name(paper, userId);
        topic.headImg = accounts.user(userId).headImage;
        topic.comment = comment;
        topic.resource = resource;
        Note note = new Note();
        note.examId = paper.examId;
        note.questionNo = questionNo;
        note.kind = kind;
        note.memberId = memberId;
        note.topic = topic;
        notes.add(note);
        return note;
    }

    private Map<String, Object> topic(Note note, Call call) {
        Map<String, Object> data = new HashMap<>();
        data.put("topic", server.area(TopicEndpoints.class).view(note.topic, call));
        return data;
    }

    private Map<String, Object> question(Paper paper, Question question, Sheet sheet, String userId, boolean reveal, Call call) {
        Map<String, Object> row = new HashMap<>();
        row.put("questionNo", question.questionNo);
        row.put("type", question.type);
        row.put("optionNum", question.optionNum);
        row.put("score", question.score);
        if (reveal) row.put("optionAnswer", question.optionAnswer);
        row.put("hasExplanation", notes(paper.examId, question.questionNo, 4).isEmpty() ? 0 : 1);
        int comments = 0;
        for (Note note : notes(paper.examId, question.questionNo, 5)) {
            if (note.memberId.equals(userId)) comments++;
        }
        row.put("hasComment", comments > 0 ? 1 : 0);
        if (sheet != null) {
            row.put("submitOption", sheet.options.get(question.questionNo));
            String topicId = sheet.topics.get(question.questionNo);
            if (topicId != null) row.put("submitTopic", server.area(TopicEndpoints.class).view(note(paper, topicId, 3).topic, call));
            boolean marked = question.type < 2 ? reveal : sheet.marks.containsKey(question.questionNo);
            row.put("isMarked", marked ? 1 : 0);
            row.put("markedScore", marked ? score(question, sheet) : 0);
        }
        return row;
    }

    private String subtitle(Paper paper, Sheet sheet, boolean manager) {
        if (paper.status == 0) return "考试尚未开始";
        if (paper.status == 1) return manager ? "考试进行中" : sheet == null ? "考试进行中，交卷前请检查答题卡" : "已交卷，等待考试结束";
        if (paper.status == 4) return "考试已结束，老师正在批改";
        if (sheet == null) return "成绩已发布";
        int score = 0;
        for (Question question : paper.questions) score += score(question, sheet);
        return "成绩已发布，得分 " + score + "/" + fullScore(paper);
    }

    /** The sheet's score for the question: a choice's full score when its options match the answer. */
    private static int score(Question question, Sheet sheet) {
        if (question.type >= 2) return sheet.marks.getOrDefault(question.questionNo, 0);
        int[] chosen = sheet.options.get(question.questionNo);
        return chosen != null && java.util.Arrays.equals(chosen, question.optionAnswer) ? question.score : 0;
    }

    private static int fullScore(Paper paper) {
        int score = 0;
        for (Question question : paper.questions) score += question.score;
        return score;
    }

    private static int unmarked(Paper paper, Sheet sheet) {
        int count = 0;
        for (int questionNo : sheet.topics.keySet()) {
            if (!sheet.marks.containsKey(questionNo)) count++;
        }
        return count;
    }

    private static int finished(Paper paper) {
        for (Sheet sheet : paper.sheets) {
            if (unmarked(paper, sheet) > 0) return 0;
        }
        return 1;
    }

    /** The first unmarked answer to the question that no other manager is marking. */
    private Sheet next(Paper paper, Question question, String userId) {
        for (Sheet sheet : paper.sheets) {
            String lock = locks.get(paper.examId + "/" + sheet.userId + "/" + question.questionNo);
            if (sheet.topics.containsKey(question.questionNo) && !sheet.marks.containsKey(question.questionNo)
                    && (lock == null || lock.equals(userId))) return sheet;
        }
        return null;
    }

    /** MarkQuestionBean's data for the sheet's answer, which the caller now marks (locked to them). */
    private Map<String, Object> markData(Paper paper, Question question, Sheet sheet, boolean batch, Call call) {
        locks.put(paper.examId + "/" + sheet.userId + "/" + question.questionNo, call.userId());
        List<JsonObject> list = new ArrayList<>();
        TopicEndpoints topics = server.area(TopicEndpoints.class);
        list.add(topics.view(note(paper, sheet.topics.get(question.questionNo), 3).topic, call));
        for (Note note : notes(paper.examId, question.questionNo, 5)) {
            if (note.memberId.equals(sheet.userId)) list.add(topics.view(note.topic, call));
        }
        Map<String, Object> mark = new HashMap<>();
        mark.put("examId", paper.examId);
        mark.put("questionNo", question.questionNo);
        mark.put("memberId", sheet.userId);
        mark.put("nickName", name(paper, sheet.userId));
        mark.put("score", question.score);
        mark.put("isMarked", sheet.marks.containsKey(question.questionNo) ? 1 : 0);
        mark.put("markedScore", sheet.marks.getOrDefault(question.questionNo, 0));
        mark.put("list", list);
        Map<String, Object> data = new HashMap<>();
        data.put("question", mark);
        data.put("isFinished", finished(paper));
        // 1: no answer to go on with after this one (the app then asks for no next); a batch goes on
        // until questiondo finds none left.
        data.put("isNoMore", batch ? 0 : 1);
        return data;
    }

    private Map<String, Object> marking(Paper paper, List<Map<String, Object>> list, Call call) {
        Map<String, Object> data = call.page(list);
        data.put("examId", paper.examId);
        data.put("isFinished", finished(paper));
        return data;
    }

    private Map<String, Object> member(Paper paper, String userId) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("memberId", userId);
        row.put("nickName", name(paper, userId));
        row.put("headImage", accounts.user(userId).headImage);
        return row;
    }

    /** The user's nickname in the paper's group, else the user name (else the phone). */
    private String name(Paper paper, String userId) {
        for (ClusterEndpoints.Member member : clusters.members(paper.groupId)) {
            if (member.userId.equals(userId) && !member.nickName.isEmpty()) return member.nickName;
        }
        AccountEndpoints.User user = accounts.user(userId);
        return user.username == null || user.username.isEmpty() ? user.phone : user.username;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
