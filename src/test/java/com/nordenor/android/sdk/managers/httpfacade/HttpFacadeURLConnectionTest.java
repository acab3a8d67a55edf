/*
 * Checks HttpFacadeURLConnection.execute against a local AdServer set to fail one path. A success
 * returns the body and the failing path returns an empty string. A cookie the server set is still
 * sent after the static store is cleared, so it must have been persisted.
 */
package com.nordenor.android.sdk.managers.httpfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.nordenor.android.sdk.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HttpFacadeURLConnectionTest {

    @Test
    public void executeReturnsBodyOn200AndKeepsTheCookieAcrossARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AdServer server = new AdServer("/missing")) {
            assertEquals("{}", HttpFacadeURLConnection.execute(app, server.url() + "/ad", 320, 480));
            // The first request carries no cookie; the server's cookie is expected only later.
            assertNull(server.requests.get(0).headers.getFirst("Cookie"));
            assertEquals("", HttpFacadeURLConnection.execute(app, server.url() + "/missing", 320, 480));

            // A restart: the next call makes a new store, which has only what was persisted.
            Field store = HttpFacadeURLConnection.class.getDeclaredField("cookieStore");
            store.setAccessible(true);
            // Nulls the static store by reflection, the same reset the native ad test's tearDown
            // uses.
            store.set(null, null);
            HttpFacadeURLConnection.execute(app, server.url() + "/ad", 320, 480);
            // Index 2 is the third request, the first one made after the reset.
            assertEquals(server.cookie, server.requests.get(2).headers.getFirst("Cookie"));
        }
    }
}
