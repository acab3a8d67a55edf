/*
 * Every read goes to the in-memory store, and the preferences only mirror it so that a new
 * instance can rebuild it in the constructor. Each mutating method writes through: it changes the
 * in-memory store, then writes, removes or clears the matching preference entry. Entries are keyed
 * by name, domain and path, so a newer cookie with the same three replaces the stored one.
 */
package com.nordenor.android.sdk.managers.httpfacade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nordenor.android.sdk.util.AdClientLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A cookie store that keeps its cookies across restarts in the app's preferences. Cookies are held
 * in the platform's in-memory store, and each one is also written, as a SerializableHttpCookie in
 * Base64, under its name, domain and path; a new store reads them all back.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "AdClientCookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Object value : prefs.getAll().values()) {
            try {
                // An entry that fails to decode or deserialize is logged and skipped, and the
                // others still load; cookies are added with a null URI, so none is tied to the URI
                // it first came from.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode((String) value, Base64.NO_WRAP)));
                store.add(null, ((SerializableHttpCookie) in.readObject()).getCookie());
            } catch (IOException | ClassNotFoundException e) {
                AdClientLog.e("AdClientSDK", "Cannot read a stored cookie.", e);
            }
        }
    }

    private static String key(HttpCookie cookie) {
        // A null domain or path appears as "null" in the key, e.g. cookie sid with domain
        // example.com and no path gives "sid;example.com;null".
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // Like the in-memory store, a cookie with a max age of 0 deletes the one it replaces.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(cookie)).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            prefs.edit().putString(key(cookie), Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            AdClientLog.e("AdClientSDK", "Cannot store a cookie.", e);
        }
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
        // The preference entry goes whatever result the in-memory removal gives.
        prefs.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
