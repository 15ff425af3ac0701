/*
 * Keeps cookies in the in-memory store of a java.net CookieManager and writes every add and remove
 * through to a private preferences file, so the constructor can rebuild the store on the next
 * start. Reads go straight to the memory store. Only add, remove and removeAll touch the
 * preferences, each with an asynchronous apply. Expiry is saved as an absolute time, so the
 * remaining max-age can be worked out again when the cookies are loaded.
 */
package com.learn.lib.data.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * java.net CookieStore kept in memory and mirrored into the preferences "PersistentCookies", so the
 * cookies outlive the process (RouterApplication uses it when CookieManager2 is off). One entry per
 * cookie: key "uri|domain|path|name", value "expiry-millis (-1: none)|value".
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Holds the live cookies and answers every read; this class only adds persistence around it.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("PersistentCookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The split limits keep any extra '|' in the last part: the name is everything after
            // the third separator and the value everything after the first, so a value such as
            // 'a|b' survives.
            String[] key = entry.getKey().split("\\|", 4);
            String[] value = String.valueOf(entry.getValue()).split("\\|", 2);
            // An entry without all four key parts and both value parts is skipped, so the rest of
            // the load goes on.
            if (key.length < 4 || value.length < 2) continue;
            long expiry = Long.parseLong(value[0]);
            HttpCookie cookie = new HttpCookie(key[3], value[1]);
            cookie.setDomain(key[1].isEmpty() ? null : key[1]);
            cookie.setPath(key[2].isEmpty() ? null : key[2]);
            // Turns the saved absolute expiry back into seconds left, e.g. an expiry 90000 ms
            // ahead gives max-age 90. An expiry already past gives 0, which hasExpired counts as
            // expired, and -1 stays a session cookie.
            cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            if (!cookie.hasExpired()) store.add(URI.create(key[0]), cookie);
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain();
        String path = cookie.getPath() == null ? "" : cookie.getPath();
        return uri + "|" + domain + "|" + path + "|" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // The reverse of the load: max-age seconds become an absolute time, e.g. max-age 60 saved
        // at time T gives T + 60000, and a negative max-age is kept as -1.
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        // remove uses the same key, so adding the same cookie again for the same URI replaces its
        // entry.
        preferences.edit().putString(key(uri, cookie), expiry + "|" + cookie.getValue()).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The entry leaves the preferences whether or not the memory store held the cookie.
        preferences.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
