// Part of the stand-in of the app's backend (stubs/server): see StandInServer.
package com.learn.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Area "accounts": the users of the stand-in, found by id, phone or e-mail, and the user-info call
 * every signed-in screen makes (/passport/info/index). A user's public fields are the data of
 * UserInfoBean; the transient ones stay on the server. Login and profile areas add their calls in
 * their own Endpoints classes and keep their users here (server.area(AccountEndpoints.class)).
 */
public class AccountEndpoints implements StandInServer.Endpoints {
    public static class User {
        public transient String id;
        /** MD5 hex of the password (Digests.digest), null while none is set. */
        public transient String passwordHash;
        /** WeChat / QQ accounts bound to the user (login area), null while unbound. */
        public transient String wxOpenId, qqOpenId;
        public String username;
        public String phone;
        public int isValidate;
        public String headImage;
        public int isCooperation;
        public String addTime;
        public int loginCount;
        public String loginIp;
        public int isPasswordSet;
        public int isBindQQ;
        public int isBindWeChat;
        public String lastLoginTime;
        public int isEmail;
        public String email;
        public int isSetName;
    }

    private final List<User> users = new ArrayList<>();
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/passport/info/index", true, call -> user(call.userId()));
    }

    public synchronized User user(String id) {
        for (User user : users) {
            if (user.id.equals(id)) return user;
        }
        return null;
    }

    public synchronized User byPhone(String phone) {
        for (User user : users) {
            if (phone != null && phone.equals(user.phone)) return user;
        }
        return null;
    }

    public synchronized User byEmail(String email) {
        for (User user : users) {
            if (email != null && email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    /** The first user that passes the test, or null. */
    public synchronized User find(java.util.function.Predicate<User> test) {
        for (User user : users) {
            if (test.test(user)) return user;
        }
        return null;
    }

    /** A new user with the phone (may be null), without name or password. */
    public synchronized User create(String phone) {
        User user = new User();
        user.id = String.valueOf(10001 + users.size());
        user.phone = phone;
        user.username = "";
        user.headImage = "";
        user.email = "";
        user.addTime = String.valueOf(System.currentTimeMillis() / 1000);
        users.add(user);
        return user;
    }

    /** Opens a session for the user without a login call (tests); returns the session cookie. */
    public String openSession(User user) {
        String session = StandInServer.newRandomHexId();
        synchronized (server) {
            server.sessions.put(session, user.id);
        }
        return Call.COOKIE + "=" + session;
    }
}
