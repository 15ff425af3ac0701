// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Area "login": SMS code, password, partner e-mail and WeChat/QQ sign-in, keeping the users in
 * AccountEndpoints. The SMS code goes to the log (the stand-in's SMS gateway) and stays readable with
 * smsCode(phone). A session opens on every login; the token handed out is the user's id (the IM
 * stand-in's token). Partner companies and their e-mail users come from seed_login.json.
 * No WeChat/QQ service stands behind the stand-in: a WeChat code stands for the WeChat account of the
 * same name, and the QQ openid is taken as it comes.
 */
public class LoginEndpoints implements StandInServer.Endpoints {
    public static final long WRONG_CODE = 20010001L;
    public static final long WRONG_PASSWORD = 20010002L;
    public static final long NO_ACCOUNT = 20010003L;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<JsonObject> partners = new ArrayList<>();
    private final Random random = new Random();
    private StandInServer server;
    private AccountEndpoints accounts;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        accounts = server.area(AccountEndpoints.class);
        JsonObject seed = server.data("seed_login.json").getAsJsonObject();
        for (JsonElement partner : seed.getAsJsonArray("partners")) partners.add(partner.getAsJsonObject());
        for (JsonElement element : seed.getAsJsonArray("partnerUsers")) {
            JsonObject seeded = element.getAsJsonObject();
            AccountEndpoints.User user = accounts.create(null);
            user.email = seeded.get("email").getAsString();
            user.isEmail = user.isCooperation = user.isPasswordSet = 1;
            user.passwordHash = StandInServer.md5(seeded.get("password").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        server.handle("/passport/common/sendForLogin", false, this::sendCode);
        server.handle("/passport/loginv2/index", false, this::login);
        server.handle("/passport/validate/phone", false, this::bindPhone);
        server.handle("/passport/loginv2/wxrequest", false, call -> thirdLogin(call, "wx", call.rsa("code")));
        server.handle("/passport/loginv2/qqrequest", false, call -> thirdLogin(call, "qq", call.rsa("openId")));
        server.handle("/passport/validate/emailpwd", false, call -> {
            AccountEndpoints.User user = emailUser(call.rsa("email"));
            // In this stub the reset mail is only a log line: no token or link is stored, so no
            // later call here completes a reset through it.
            server.log("mail to " + user.email + ": 重置密码的链接");
            return null;
        });
        server.handle("/partner/company/list", false, call -> call.page(partners));
        server.handle("/partner/user/auth", false, call -> {
            String email = call.require("email");
            if (!email.endsWith(partner(call.require("hashId")).get("emailSuffix").getAsString())) {
                throw new StandInServer.Fail(StandInServer.BAD_PARAM, "邮箱不属于该机构");
            }
            boolean isNew = accounts.byEmail(email) == null;
            // The activation mail is likewise only logged; this call creates no user and keeps no
            // link.
            if (isNew) server.log("mail to " + email + ": 请点击链接激活账号并设置密码");
            return reply("isNew", isNew ? 1 : 0, "isSuccess", 1);
        });
    }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private Object sendCode(Call call) {
        String phone = call.rsa("phone");
        AccountEndpoints.User user = accounts.byPhone(phone);
        if (user != null && user.isPasswordSet > 0) return reply("isNew", 0, "isPasswordSet", 1, "isSuccess", 0);
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (this) {
            smsCodes.put(phone, code);
        }
        server.log("SMS to " + phone + ": 验证码 " + code);
        return reply("isNew", user == null ? 1 : 0, "isPasswordSet", 0, "isSuccess", 1);
    }

    private Object login(Call call) {
        int type = call.intParam("type", 0);
        if (type == 2) {
            String email = call.rsa("email");
            if (!email.endsWith(partner(call.require("partnerHashId")).get("emailSuffix").getAsString())) {
                throw new StandInServer.Fail(NO_ACCOUNT, "邮箱不属于该机构");
            }
            return open(call, checkPassword(emailUser(email), call));
        }
        String phone = call.rsa("phone");
        if (type == 1) return open(call, checkPassword(accounts.byPhone(phone), call));
        return open(call, checkCode(phone, call));
    }

    /** Binds the WeChat (bindType 1) or QQ (2) account to the phone, checked by code (authType 1) or password. */
    private Object bindPhone(Call call) {
        String phone = call.rsa("phone");
        AccountEndpoints.User user = call.intParam("authType", 1) == 1 ? checkCode(phone, call)
                : checkPassword(accounts.byPhone(phone), call);
        if (call.intParam("bindType", 1) == 1) {
            user.wxOpenId = call.require("openId");
            user.isBindWeChat = 1;
        } else {
            user.qqOpenId = call.require("openId");
            user.isBindQQ = 1;
        }
        return open(call, user);
    }

    private Object thirdLogin(Call call, String kind, String openId) {
        AccountEndpoints.User user = accounts.find(u -> openId.equals("wx".equals(kind) ? u.wxOpenId : u.qqOpenId));
        if (user == null) return reply("isBindPhone", 0, "openId", openId);
        JsonObject data = (JsonObject) open(call, user);
        data.addProperty("isBindPhone", 1);
        data.addProperty("openId", openId);
        return data;
    }


    private AccountEndpoints.User checkCode(String phone, Call call) {
        synchronized (this) {
            if (!call.require("code").equals(smsCodes.get(phone))) throw new StandInServer.Fail(WRONG_CODE, "验证码错误");
            smsCodes.remove(phone);
        }
        AccountEndpoints.User user = accounts.byPhone(phone);
        return user != null ? user : accounts.create(phone);
    }

    private AccountEndpoints.User checkPassword(AccountEndpoints.User user, Call call) {
        if (user == null || user.passwordHash == null || !user.passwordHash.equals(call.rsa("password"))) {
            throw new StandInServer.Fail(WRONG_PASSWORD, "账号或密码错误");
        }
        return user;
    }

    private AccountEndpoints.User emailUser(String email) {
        AccountEndpoints.User user = accounts.byEmail(email);
        if (user == null) throw new StandInServer.Fail(NO_ACCOUNT, "该邮箱尚未激活");
        return user;
    }

    private JsonObject partner(String hashId) {
        for (JsonObject partner : partners) {
            if (partner.get("hashId").getAsString().equals(hashId)) return partner;
        }
        throw new StandInServer.Fail(StandInServer.BAD_PARAM, "机构不存在");
    }

    private Object open(Call call, AccountEndpoints.User user) {
        call.login(user.id);
        user.loginCount++;
        user.lastLoginTime = String.valueOf(System.currentTimeMillis() / 1000);
        return reply("token", user.id);
    }

    private static JsonObject reply(Object... pairs) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) data.add((String) pairs[i], (JsonElement) value);
            else if (value instanceof Number) data.addProperty((String) pairs[i], (Number) value);
            else data.addProperty((String) pairs[i], (String) value);
        }
        return data;
    }
}
