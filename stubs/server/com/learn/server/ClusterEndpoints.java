// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Area "cluster": class groups, their members and roles (manager 1 owner, 2 admin, 0 member), join
 * requests, files (PDFs served by the stand-in), schedule tasks and settings; the exam tab lists
 * ExamEndpoints' papers. Other users, partner status and files are seeded from seed_cluster.json.
 * Other areas use group(id), role(groupId, userId), members(groupId), addMember(...), create(...),
 * apply(...) and applies(groupId) (group search and join requests are kept here).
 * A group's status: 1 active, 0 waiting (its owner is not verified yet); a join request's status:
 * 0 waiting, 1 agreed, 2 rejected.
 */
public class ClusterEndpoints implements StandInServer.Endpoints {
    public static final long NOT_MEMBER = 30000001L;
    public static final long NO_RIGHT = 30000002L;
    public static final long BOOK_NEEDS_EMAIL = 20000017L;

    public static class Member {
        public String userId;
        public int manager;
        public String nickName = "";
        public String addTime = now();
    }

    public static class Apply {
        public long groupId;
        public String userId;
        public String reason;
        public int status;
        public String addTime = now();
    }

    public static class Task {
        public int type;
        public String taskId;
        public String taskContent;
        public long startTime;
        public long endTime;
        transient String userId;
        transient final Set<String> finishedBy = new HashSet<>();
    }

    public static class Group {
        public long groupId;
        public String groupName;
        public String organization = "";
        public String classname = "";
        public String subject = "";
        public String owner = "";
        public String notice = "";
        public String addTime = now();
        public int status;
        public final List<Member> members = new ArrayList<>();
        /** ClusterResFile fields, as seeded. */
        public final List<JsonObject> files = new ArrayList<>();
        public final List<Task> tasks = new ArrayList<>();
    }

    private final List<Group> groups = new ArrayList<>();
    private final List<Apply> applies = new ArrayList<>();
    private final Gson gson = new Gson();
    private AccountEndpoints accounts;
    private long nextGroupId = 20001;
    private long nextTaskId = 1;

    @Override
    public void register(StandInServer server) {
        accounts = server.area(AccountEndpoints.class);
        seed(server);
        server.handle("/group/cluster/own", true, call -> {
            boolean activeOnly = call.intParam("type", 0) == 2;
            List<Map<String, Object>> list = new ArrayList<>();
            boolean hasNewApply = false;
            for (Group group : groups) {
                Member member = member(group, call.userId());
                if (member != null && (!activeOnly || group.status == 1)) list.add(row(group, group.status, member.manager));
                for (Apply apply : applies) {
                    if (member != null && member.manager > 0 && apply.groupId == group.groupId && apply.status == 0) hasNewApply = true;
                    if (!activeOnly && apply.groupId == group.groupId && apply.userId.equals(call.userId()) && apply.status == 0) {
                        list.add(row(group, 0, 0));
                    }
                }
            }
            Map<String, Object> data = call.page(list);
            data.put("hasNewApply", hasNewApply ? 1 : 0);
            return data;
        });
        server.handle("/group/cluster/index", true, call -> {
            AccountEndpoints.User user = accounts.user(call.userId());
            if (user.isCooperation != 1 && user.isValidate != 2) throw new StandInServer.Fail(NO_RIGHT, "请先完成身份认证");
            Group group = create(user.id, call.require("groupName"));
            group.status = user.isValidate == 2 ? 1 : 0;
            group.organization = call.param("organization", "");
            group.classname = call.param("classname", "");
            group.subject = call.param("subject", "");
            group.owner = call.param("owner", "");
            return null;
        });
        server.handle("/group/cluster/detail", true, call -> {
            Group group = group(call, 0);
            Member member = member(group, call.userId());
            Map<String, Object> data = row(group, group.status, member.manager);
            data.put("organization", group.organization);
            data.put("classname", group.classname);
            data.put("subject", group.subject);
            data.put("owner", group.owner);
            data.put("nickName", member.nickName);
            data.put("memberNum", group.members.size());
            data.put("applyScheme", "tutorly://applyGroup?id=" + group.groupId + "&name=" + encode(group.groupName));
            return data;
        });
        server.handle("/group/cluster/material", true, call -> {
            Group group = group(call, 1);
            group.organization = call.param("organization", group.organization);
            group.classname = call.param("classname", group.classname);
            group.subject = call.param("subject", group.subject);
            group.owner = call.param("owner", group.owner);
            return null;
        });
        server.handle("/group/cluster/dissolved", true, call -> {
            Group group = group(call, 1);
            groups.remove(group);
            applies.removeIf(apply -> apply.groupId == group.groupId);
            return null;
        });
        server.handle("/group/member/nickname", true, call -> {
            member(group(call, 0), call.userId()).nickName = call.param("nickName", "");
            return null;
        });
        server.handle("/group/member/quit", true, call -> {
            Group group = group(call, 0);
            if (role(group.groupId, call.userId()) == 1) throw new StandInServer.Fail(NO_RIGHT, "群主不能退出班群");
            group.members.remove(member(group, call.userId()));
            return null;
        });
        server.handle("/group/member/list", true, call -> {
            Group group = group(call, 0);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Member member : group.members) {
                AccountEndpoints.User user = accounts.user(member.userId);
                Map<String, Object> row = new HashMap<>();
                row.put("memberId", member.userId);
                row.put("nickName", member.nickName.isEmpty() ? user.username : member.nickName);
                row.put("headImage", user.headImage);
                row.put("addTime", member.addTime);
                row.put("manager", member.manager);
                row.put("isSelf", member.userId.equals(call.userId()) ? 1 : 0);
                list.add(row);
            }
            Map<String, Object> data = call.page(list);
            data.put("memberNum", group.members.size());
            return data;
        });
        server.handle("/group/member/grant", true, call -> setRole(group(call, 1), call, 2));
        server.handle("/group/member/revoke", true, call -> setRole(group(call, 1), call, 0));
        server.handle("/group/member/remove", true, call -> {
            Group group = group(call, 2);
            Member member = member(group, call.require("memberId"));
            if (member == null || member.manager == 1 || role(group.groupId, call.userId()) == 2 && member.manager != 0) {
                throw new StandInServer.Fail(NO_RIGHT, "没有权限");
            }
            group.members.remove(member);
            return null;
        });
        server.handle("/group/search/index", true, call -> {
            String keyword = call.param("keyword", "").trim();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Group group : groups) {
                if (group.status == 1 && !keyword.isEmpty()
                        && (group.groupName.contains(keyword) || String.valueOf(group.groupId).equals(keyword))) {
                    // status 1: the caller's join request waits (SearchPanel shows the row as applied)
                    boolean waiting = applies(group.groupId).stream().anyMatch(a -> a.userId.equals(call.userId()) && a.status == 0);
                    list.add(row(group, waiting ? 1 : 0, Math.max(0, role(group.groupId, call.userId()))));
                }
            }
            Map<String, Object> data = call.page(list);
            data.put("keyword", keyword);
            return data;
        });
        server.handle("/group/apply/index", true, call -> {
            apply(call.longParam("groupId", 0), call.userId(), call.param("reason", ""));
            return null;
        });
        server.handle("/group/apply/list", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = applies.size() - 1; i >= 0; i--) {
                Apply apply = applies.get(i);
                if (role(apply.groupId, call.userId()) > 0) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("memberId", apply.userId);
                    row.put("nickName", accounts.user(apply.userId).username);
                    row.put("groupId", apply.groupId);
                    row.put("groupName", group(apply.groupId).groupName);
                    row.put("status", apply.status);
                    row.put("reason", apply.reason);
                    row.put("addTime", apply.addTime);
                    list.add(row);
                }
            }
            return call.page(list);
        });
        server.handle("/group/apply/approval", true, call -> {
            Group group = group(call, 2);
            for (Apply apply : applies) {
                if (apply.groupId == group.groupId && apply.userId.equals(call.param("memberId")) && apply.status == 0) {
                    apply.status = call.intParam("type", 0) == 1 ? 1 : 2;
                    if (apply.status == 1) addMember(group.groupId, apply.userId, 0);
                    return null;
                }
            }
            throw new StandInServer.Fail(StandInServer.BAD_PARAM, "没有待处理的申请");
        });
        server.handle("/group/files/index", true, call -> call.page(group(call, 0).files));
        server.handle("/group/files/exam", true, call -> call.page(server.area(ExamEndpoints.class).listing(group(call, 0).groupId, call.userId())));
        server.handle("/group/files/detail", true, call -> {
            JsonObject file = file(call);
            Map<String, Object> data = new HashMap<>();
            data.put("resource", file);
            return data;
        });
        server.handle("/group/book/file", true, call -> {
            JsonObject file = file(call);
            AccountEndpoints.User user = accounts.user(call.userId());
            if (user.email == null || user.email.isEmpty()) throw new StandInServer.Fail(BOOK_NEEDS_EMAIL, "请先设置邮箱");
            Map<String, Object> data = new HashMap<>();
            data.put("toast", "《" + file.get("fileName").getAsString() + "》已预订，将发送到 " + user.email);
            return data;
        });
        server.handle("/daily/task/list", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Task task : group(call, 0).tasks) {
                if (task.type == 1 || task.userId.equals(call.userId())) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("type", task.type);
                    row.put("taskId", task.taskId);
                    row.put("taskContent", task.taskContent);
                    row.put("startTime", task.startTime);
                    row.put("endTime", task.endTime);
                    row.put("descript", (task.startTime > 0 ? time(task.startTime) + " 至 " : "截止 ") + time(task.endTime));
                    row.put("status", task.finishedBy.contains(call.userId()) ? 1 : 0);
                    row.put("isSelf", task.userId.equals(call.userId()) ? 1 : 0);
                    list.add(row);
                }
            }
            return call.page(list);
        });
        server.handle("/daily/task/index", true, call -> {
            Group group = group(call, 0);
            Task task = new Task();
            task.type = call.intParam("type", 0) == 1 ? 1 : 0;
            if (task.type == 1 && role(group.groupId, call.userId()) <= 0) throw new StandInServer.Fail(NO_RIGHT, "只有管理员能发布公开任务");
            task.taskId = String.valueOf(nextTaskId++);
            task.taskContent = call.require("taskContent");
            task.startTime = call.longParam("startTime", 0);
            task.endTime = call.longParam("endTime", 0);
            task.userId = call.userId();
            group.tasks.add(task);
            return null;
        });
        server.handle("/daily/task/status", true, call -> {
            Task task = task(call, false);
            if (call.intParam("status", 0) == 1) task.finishedBy.add(call.userId()); else task.finishedBy.remove(call.userId());
            return null;
        });
        server.handle("/daily/task/delete", true, call -> {
            Task task = task(call, true);
            for (Group group : groups) group.tasks.remove(task);
            return null;
        });
    }

    public synchronized Group group(long groupId) {
        for (Group group : groups) {
            if (group.groupId == groupId) return group;
        }
        return null;
    }

    /** The user's role in the group: 1 owner, 2 admin, 0 member, -1 not a member (or no such group). */
    public synchronized int role(long groupId, String userId) {
        Group group = group(groupId);
        Member member = group == null ? null : member(group, userId);
        return member == null ? -1 : member.manager;
    }

    public synchronized List<Member> members(long groupId) {
        Group group = group(groupId);
        return group == null ? new ArrayList<>() : group.members;
    }

    /** The group's join requests, oldest first. */
    public synchronized List<Apply> applies(long groupId) {
        List<Apply> found = new ArrayList<>();
        for (Apply apply : applies) {
            if (apply.groupId == groupId) found.add(apply);
        }
        return found;
    }

    public synchronized Member addMember(long groupId, String userId, int manager) {
        Group group = group(groupId);
        Member member = member(group, userId);
        if (member == null) {
            member = new Member();
            member.userId = userId;
            group.members.add(member);
        }
        member.manager = manager;
        return member;
    }

    /** A new active group owned by the user. */
    public synchronized Group create(String ownerId, String name) {
        Group group = new Group();
        group.groupId = nextGroupId++;
        group.groupName = name;
        group.status = 1;
        groups.add(group);
        addMember(group.groupId, ownerId, 1);
        return group;
    }

    /** A join request of the user to an active group (one waiting request at a time). */
    public synchronized Apply apply(long groupId, String userId, String reason) {
        Group group = group(groupId);
        if (group == null || group.status != 1) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "班群不存在");
        if (member(group, userId) != null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "你已经是本群成员");
        for (Apply apply : applies) {
            if (apply.groupId == groupId && apply.userId.equals(userId) && apply.status == 0) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "已申请，请等待群主审核");
            }
        }
        Apply apply = new Apply();
        apply.groupId = groupId;
        apply.userId = userId;
        apply.reason = reason;
        applies.add(apply);
        return apply;
    }

    private void seed(StandInServer server) {
        JsonObject seed = server.data("seed_cluster.json").getAsJsonObject();
        Map<String, String> ids = new HashMap<>();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject json = element.getAsJsonObject();
            AccountEndpoints.User user = accounts.create(json.get("phone").getAsString());
            user.username = json.get("username").getAsString();
            user.isValidate = json.has("isValidate") ? json.get("isValidate").getAsInt() : 0;
            user.isCooperation = json.has("isCooperation") ? json.get("isCooperation").getAsInt() : 0;
            ids.put(user.phone, user.id);
        }
        for (JsonElement element : seed.getAsJsonArray("clusters")) {
            JsonObject json = element.getAsJsonObject();
            Group group = gson.fromJson(json, Group.class);
            group.groupId = nextGroupId++;
            groups.add(group);
            for (JsonElement member : json.getAsJsonArray("roles")) {
                String[] phoneRole = member.getAsString().split(":");
                addMember(group.groupId, ids.get(phoneRole[0]), Integer.parseInt(phoneRole[1]));
            }
            for (JsonElement phone : json.getAsJsonArray("applies")) {
                apply(group.groupId, ids.get(phone.getAsString()), "我是" + accounts.byPhone(phone.getAsString()).username);
            }
            for (Task task : group.tasks) {
                task.taskId = String.valueOf(nextTaskId++);
                task.userId = group.members.get(0).userId;
            }
            for (JsonObject file : group.files) {
                file.addProperty("groupId", group.groupId);
                file.addProperty("groupName", group.groupName);
                if (file.get("type").getAsInt() == 1) {
                    file.addProperty("fileUrl", server.putFile("group_file_" + file.get("fileId").getAsString() + ".pdf",
                            pdf(file.get("pages").getAsInt())));
                }
            }
        }
    }

    /** The call's group, if the user is a member with the role (0 any member, 1 owner, 2 owner or admin). */
    private Group group(Call call, int minimumRole) {
        Group group = group(call.longParam("groupId", 0));
        int role = group == null ? -1 : role(group.groupId, call.userId());
        if (role < 0) throw new StandInServer.Fail(NOT_MEMBER, "你不是本群成员");
        if (minimumRole > 0 && role != 1 && (minimumRole == 1 || role != minimumRole)) throw new StandInServer.Fail(NO_RIGHT, "没有权限");
        return group;
    }

    private Member member(Group group, String userId) {
        for (Member member : group.members) {
            if (member.userId.equals(userId)) return member;
        }
        return null;
    }

    private Object setRole(Group group, Call call, int manager) {
        Member member = member(group, call.require("memberId"));
        if (member == null || member.manager == 1) throw new StandInServer.Fail(NO_RIGHT, "没有权限");
        member.manager = manager;
        return null;
    }

    private JsonObject file(Call call) {
        for (Group group : groups) {
            for (JsonObject file : group.files) {
                if (file.get("fileId").getAsString().equals(call.param("fileId")) && role(group.groupId, call.userId()) >= 0) return file;
            }
        }
        throw new StandInServer.Fail(StandInServer.BAD_PARAM, "资料不存在");
    }

    /** The task, if the user may see it (and, for delete, remove it: own task or a manager's). */
    private Task task(Call call, boolean delete) {
        for (Group group : groups) {
            for (Task task : group.tasks) {
                int role = role(group.groupId, call.userId());
                if (task.taskId.equals(call.param("taskId")) && (task.type == 1 ? role >= 0 : task.userId.equals(call.userId()))) {
                    if (delete && !task.userId.equals(call.userId()) && role <= 0) throw new StandInServer.Fail(NO_RIGHT, "没有权限");
                    return task;
                }
            }
        }
        throw new StandInServer.Fail(StandInServer.BAD_PARAM, "任务不存在");
    }

    private static Map<String, Object> row(Group group, int status, int manager) {
        Map<String, Object> row = new HashMap<>();
        row.put("groupId", group.groupId);
        row.put("groupName", group.groupName);
        row.put("addTime", group.addTime);
        row.put("notice", group.notice);
        row.put("status", status);
        row.put("manager", manager);
        return row;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A minimal valid PDF of blank A4 pages (catalog, page tree, pages, cross-reference table). */
    static byte[] pdf(int pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(i + 3).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
