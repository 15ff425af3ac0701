// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Area "mine": what a signed-in user changes about the account (name, avatar, e-mail, WeChat/QQ
 * bindings, password, identity verification), logout, feedback and the app's upgrade record
 * (seed_mine.json "upgrade", its file served with its MD5; offered when newer than the app's
 * "version"). Users and their public flags live in AccountEndpoints; as in LoginEndpoints, a WeChat
 * code stands for the WeChat account of that name. The e-mail link (opened from a browser, unsigned) and
 * the SMS code are written to the log; tests take them from emailLinks / smsCodes (the mailbox and the
 * phone). A verification stays in review (status 1) until a test, as the reviewer, changes it in
 * validations.
 */
public class MineEndpoints implements StandInServer.Endpoints {
    /** A user's identity verification (ValidateDetailData); status 1 in review, 2 passed, 3 failed, 4 revoked. */
    public static class Validation {
        public String realName;
        public String certNo;
        public String reason;
        public int certType;
        public int status;
        public transient Map<String, String> upload;
    }

    public final Map<String, Validation> validations = new HashMap<>();
    /** User id -> the last SMS code sent for a password reset. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Token -> user id of an e-mail waiting for its link to be opened. */
    private final Map<String, String> emailTokens = new HashMap<>();
    /** Address -> the link of the last mail sent to it. */
    public final Map<String, String> emailLinks = new HashMap<>();
    /** {user id, content} in the order received. */
    public final List<String[]> feedback = new ArrayList<>();
    /** The upgrade record served (ApkUpdateData); tests may change it. */
    public JsonObject upgrade;
    private final Set<String> oldPasswordChecked = new HashSet<>();
    private final Random random = new Random();
    private AccountEndpoints accounts;
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        accounts = server.area(AccountEndpoints.class);
        upgrade = server.data("seed_mine.json").getAsJsonObject().getAsJsonObject("upgrade");
        byte[] apk = upgrade.remove("content").getAsString().getBytes(StandardCharsets.UTF_8);
        upgrade.addProperty("versionUrl", server.putFile(upgrade.remove("file").getAsString(), apk));
        upgrade.addProperty("versionMD5", StandInServer.md5(apk));

        server.handle("/passport/login/logout", true, call -> {
            call.logout();
            return null;
        });
        server.handle("/passport/info/updatename", true, call -> {
            AccountEndpoints.User user = user(call);
            user.username = call.require("username");
            user.isSetName = 1;
            return null;
        });
        server.handle("/resource/file/protrait", true, call -> {
            JsonObject data = new JsonObject();
            data.addProperty("url", store(call, "file"));
            return data;
        });
        server.handle("/passport/info/protrait", true, call -> {
            user(call).headImage = call.require("headImg");
            return null;
        });
        server.handle("/passport/validate/email", true, call -> {
            String email = call.require("email").trim();
            AccountEndpoints.User owner = accounts.byEmail(email);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "邮箱格式不正确");
            if (owner != null && !owner.id.equals(call.userId())) throw new StandInServer.Fail(20000101L, "该邮箱已被其他账号绑定");
            AccountEndpoints.User user = user(call);
            user.email = email;
            user.isEmail = 1;
            String token = Long.toHexString(random.nextLong());
            emailTokens.put(token, user.id);
            emailLinks.put(email, server.url() + "/passport/validate/emailconfirm?token=" + token);
            server.log("mail to " + email + ": " + emailLinks.get(email));
            JsonObject data = new JsonObject();
            data.addProperty("email", email);
            return data;
        });
        server.handle("/passport/validate/wxbind", true, call -> {
            String weChatId = call.rsa("code");
            if (accounts.find(u -> weChatId.equals(u.wxOpenId)) != null) throw new StandInServer.Fail(20000102L, "该微信已绑定其他账号");
            AccountEndpoints.User user = user(call);
            user.wxOpenId = weChatId;
            user.isBindWeChat = 1;
            return null;
        });
        server.handle("/passport/validate/qqbind", true, call -> {
            String qqId = call.rsa("openId");
            // The QQ access token is read and its value dropped; the stub checks it against no QQ
            // service.
            call.rsa("accessToken");
            if (accounts.find(u -> qqId.equals(u.qqOpenId)) != null) throw new StandInServer.Fail(20000103L, "该QQ已绑定其他账号");
            AccountEndpoints.User user = user(call);
            user.qqOpenId = qqId;
            user.isBindQQ = 1;
            return null;
        });
        server.handle("/passport/validate/unbind", true, call -> {
            AccountEndpoints.User user = user(call);
            int type = call.intParam("type", 0);
            if (type == 1) {
                user.wxOpenId = null;
                user.isBindWeChat = 0;
            } else if (type == 2) {
                user.qqOpenId = null;
                user.isBindQQ = 0;
            } else if (type == 3) {
                user.email = "";
                user.isEmail = 3;
            } else {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "解绑类型错误");
            }
            return null;
        });
        server.handle("/passport/security/initpasswd", true, call -> {
            AccountEndpoints.User user = user(call);
            if (user.passwordHash != null) throw new StandInServer.Fail(20000104L, "已设置过密码");
            setPassword(user, call.rsa("password"));
            return null;
        });
        server.handle("/passport/security/validatepasswd", true, call -> {
            AccountEndpoints.User user = user(call);
            if (user.passwordHash == null || !user.passwordHash.equalsIgnoreCase(call.rsa("password"))) {
                throw new StandInServer.Fail(20000105L, "原密码错误");
            }
            oldPasswordChecked.add(user.id);
            return null;
        });
        server.handle("/passport/common/sendsms", true, call -> {
            AccountEndpoints.User user = user(call);
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(user.id, code);
            server.log("SMS to " + user.phone + ": 验证码 " + code);
            return null;
        });
        server.handle("/passport/security/resetpasswd", true, call -> {
            AccountEndpoints.User user = user(call);
            int type = call.intParam("type", 0);
            if (type == 1 && !call.require("code").equals(smsCodes.get(user.id))) {
                throw new StandInServer.Fail(20000106L, "验证码错误");
            } else if (type == 2 && !oldPasswordChecked.contains(user.id)) {
                throw new StandInServer.Fail(20000105L, "请先验证原密码");
            } else if (type != 1 && type != 2) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "重置类型错误");
            }
            setPassword(user, call.rsa("password"));
            smsCodes.remove(user.id);
            oldPasswordChecked.remove(user.id);
            return null;
        });
        server.handle("/passport/validate/detail", true, call -> validation(user(call)));
        server.handle("/passport/validate/revoke", true, call -> {
            Validation validation = validation(user(call));
            if (validation.status != 1 && validation.status != 2) throw new StandInServer.Fail(20000107L, "没有可撤销的认证");
            validation.status = 4;
            user(call).isValidate = 4;
            return null;
        });
        server.handle("/resource/file/cert", true, call -> {
            Map<String, String> upload = new HashMap<>();
            for (String name : new String[]{"front", "back", "inhand"}) upload.put(name, store(call, name));
            JsonObject data = new JsonObject();
            data.add("upload", new Gson().toJsonTree(upload));
            return data;
        });
        server.handle("/passport/validate/index", true, call -> {
            JsonObject upload = JsonParser.parseString(call.require("upload")).getAsJsonObject();
            for (String name : new String[]{"front", "back", "inhand"}) {
                if (!upload.has(name)) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "缺少证件照片 " + name);
            }
            AccountEndpoints.User user = user(call);
            Validation validation = new Validation();
            validation.realName = call.rsa("realName");
            validation.certNo = call.rsa("certNo");
            validation.certType = call.intParam("certType", 0);
            validation.upload = new Gson().fromJson(upload, Map.class);
            validation.status = 1;
            validations.put(user.id, validation);
            user.isValidate = 1;
            return null;
        });
        server.handle("/common/feedback/index", true, call -> {
            feedback.add(new String[]{call.userId(), call.require("content")});
            return null;
        });
        // the mail's link: the address counts as verified
        server.handle("/passport/validate/emailconfirm", false, call -> {
            AccountEndpoints.User user = accounts.user(emailTokens.remove(call.param("token")));
            if (user == null) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "链接已失效");
            user.isEmail = 2;
            return null;
        });
        server.handle("/common/upgrade/index", false, call -> {
            if (newer(upgrade.get("versionName").getAsString(), call.param("version", "0"))) return upgrade;
            JsonObject none = new JsonObject();
            none.addProperty("versionUrl", "");
            return none;
        });
    }

    private AccountEndpoints.User user(Call call) {
        return accounts.user(call.userId());
    }

    private Validation validation(AccountEndpoints.User user) {
        Validation validation = validations.get(user.id);
        if (validation == null) {
            validation = new Validation();
            validation.status = user.isValidate;
            validations.put(user.id, validation);
        }
        return validation;
    }

    private static void setPassword(AccountEndpoints.User user, String md5) {
        user.passwordHash = md5.toLowerCase();
        user.isPasswordSet = 1;
    }

    /** Keeps an uploaded multipart file and returns the URL it is served at. */
    private String store(Call call, String name) {
        Call.Part part = call.file(name);
        if (part == null || part.content.length == 0) throw new StandInServer.Fail(StandInServer.BAD_PARAM, "缺少文件 " + name);
        return server.putFile("u" + call.userId() + "_" + Long.toHexString(random.nextLong()) + ".jpg", part.content);
    }

    private static boolean newer(String offered, String installed) {
        String[] a = offered.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
