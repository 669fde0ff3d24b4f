/*
 * In-memory okhttp CookieJar shared through a lazily created singleton, holding one cookie list
 * per host and port; both callbacks lock on the instance, and saveFromResponse re-enters that lock
 * through loadForRequest.
 */
package com.evvemex.notify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistenceCookieJar implements CookieJar {
    final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
    private static PersistenceCookieJar _singleton = null;

    public static PersistenceCookieJar getInstance() {
        if(_singleton == null) {
            _singleton = new PersistenceCookieJar();
        }
        return _singleton;
    }

    private PersistenceCookieJar() {
        _singleton = this;
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // The key joins host and port, so host h on port 443 and on port 8080 keeps two separate
        // lists.
        String hostPort = url.host() + ":" + url.port();
        List<Cookie> cc = null;
        synchronized (this) {
            cc = cookieStore.get(hostPort);
            if(cc == null) {
                // Unknown keys get an empty list that is not stored.
                cc = new ArrayList<>();
            }
        }
        return cc;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String hostPort = url.host() + ":" + url.port();
        synchronized (this) {
            // The response's cookies replace the stored ones of the same name, domain and path; the others stay.
            List<Cookie> stored = new ArrayList<>(loadForRequest(url));
            for (Cookie cookie : cookies) {
                stored.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()) && c.path().equals(cookie.path()));
                stored.add(cookie);
            }
            // Replaces the whole list for the key with the merged copy.
            cookieStore.put(hostPort, stored);
        }
    }
}
