/*
 * Tests the AdClientSynchronizer service by having BeaconsSynchronizer queue an intent, pulling
 * that intent from Robolectric's started-service list, and running the service on it against a
 * local AdServer. The server records each request, so the tests can check which beacons were sent,
 * in what order and with which headers. The second test adds install extras to the same beacon
 * intent and checks which launch an install activity. Each sync call must be followed by exactly
 * one started() so that queued intents stay paired with their runs.
 */
package com.nordenor.android.sdk.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.nordenor.android.sdk.Configuration;
import com.nordenor.android.sdk.nativeads.BeaconsSynchronizer;
import com.nordenor.android.sdk.stub.AdServer;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.UserAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdClientSynchronizerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on the intent as Robolectric runs a started service, and waits for its worker thread. */
    private void run(Intent started) {
        // Flags 0 and start id 1 mimic one normal start, and idling every looper afterwards drains
        // work the service posted so the server's request list is complete before the assertions.
        Robolectric.buildService(AdClientSynchronizer.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private Intent started() {
        // This consumes the oldest recorded service intent, so calling it twice for one sync would
        // return another sync's intent or null.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachKindOfBeaconsIsRequestedInOrderWithHeadersOnlyWithInternet() throws Exception {
        // Debug mode is switched on for this test, and the finally block switches it off again so
        // the setting does not reach other tests.
        Configuration.debug = true;
        new UserAgent(app);
        try (AdServer server = new AdServer("/gone")) {
            String u = server.url();
            ImpressionsTrackingBean bean = new ImpressionsTrackingBean();
            bean.setImpressionBeacons(new String[]{u + "/gone", u + "/imp"});
            bean.setClickBeacons(new String[]{u + "/click"});
            bean.setNoImpressionBeacons(new String[]{u + "/noimp"});
            bean.setAdOpportunityBeacons(new String[]{u + "/opp"});

            BeaconsSynchronizer.syncImpressionBeacons(app, u, bean);
            run(started());
            // The INTERNET permission has not been granted yet, so this run must reach the server
            // with no request at all.
            assertTrue(server.requests.isEmpty());

            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            // A separate app-level cookie manager is installed so the test can check that it stays
            // the default handler and that no Cookie header is sent.
            CookieManager appCookies = new CookieManager();
            CookieHandler.setDefault(appCookies);
            BeaconsSynchronizer.syncImpressionBeacons(app, u, bean);
            run(started());
            BeaconsSynchronizer.syncClickBeacons(app, u, bean);
            run(started());
            BeaconsSynchronizer.syncNoImpressionBeacons(app, u, bean);
            run(started());
            BeaconsSynchronizer.syncAdOpportunityBeacons(app, u, bean);
            run(started());
            // The 404 logged below comes from one of these beacons, yet every later path is still
            // requested, so a failed beacon does not stop the ones after it.
            assertEquals(Arrays.asList("/gone", "/imp", "/click", "/noimp", "/opp"),
                    server.requests.stream().map(r -> r.path).collect(Collectors.toList()));
            for (AdServer.Request r : server.requests) {
                assertEquals("net.rennolio.app", r.headers.getFirst("X-Requested-With"));
                assertEquals("application/json", r.headers.getFirst("Accept"));
                assertEquals(AbstractAdClientView.getUserAgent(), r.headers.getFirst("User-Agent"));
                assertNull(r.headers.getFirst("Cookie"));
            }
            assertTrue(ShadowLog.getLogsForTag("AdClientSDK").stream().anyMatch(l -> l.msg.contains("Error 404")));
            // The embedding app's own cookie handler is still in place.
            assertSame(appCookies, CookieHandler.getDefault());
        } finally {
            // Both statics are reset here even when an assertion fails, so later tests start with
            // no cookie handler and debug off.
            CookieHandler.setDefault(null);
            Configuration.debug = false;
        }
    }

    /** Runs the service on a beacon intent that also carries an install action; returns the activity it started. */
    private Intent runInstallAction(String url, ImpressionsTrackingBean bean, File apk, long timestamp) {
        BeaconsSynchronizer.syncImpressionBeacons(app, url, bean);
        run(started().putExtra("installFile", apk.getPath()).putExtra("installTimestamp", timestamp)
                .putExtra("installPackageName", "com.example.game").putExtra("installPackageVersion", 3));
        // This returns null when the run started no activity, which is what the negative cases
        // below assert.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void installActionStartsInstallOnlyForFreshFileOfMissingPackageAndSendsNoBeacon() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        File apk = new File(app.getCacheDir(), "game.apk");
        // The file holds three bytes, so the SIZE column read through the install URI must be 3.
        Files.write(apk.toPath(), "apk".getBytes());
        try (AdServer server = new AdServer()) {
            String u = server.url();
            ImpressionsTrackingBean bean = new ImpressionsTrackingBean();
            bean.setImpressionBeacons(new String[]{u + "/imp"});
            long now = System.currentTimeMillis();

            // A timestamp one second old counts as a fresh download.
            Intent install = runInstallAction(u, bean, apk, now - 1000);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                file.moveToFirst();
                assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }

            // A 25-hour-old timestamp (90,000,000 ms back) makes the same file count as stale, so
            // no install starts.
            assertNull(runInstallAction(u, bean, apk, now - 25 * 3600 * 1000L));
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.game";
            installed.versionCode = 3;
            // Once the package is reported as installed at version 3, the same install extras
            // start nothing.
            shadowOf(app.getPackageManager()).installPackage(installed);
            assertNull(runInstallAction(u, bean, apk, now - 1000));
            // None of the three install runs sent the impression beacon, even the run that started
            // an install.
            assertEquals(0, server.count("/imp"));
        }
    }
}
