/*
 * Sends an ad's tracking beacons as plain HTTP GET requests from a background IntentService, one
 * queued intent at a time on its worker thread. onHandleIntent first lets handleInstallAction take
 * any install-action intent; otherwise it reads the ImpressionsTrackingBean under "syncData" and
 * the SynchronizationType under "syncType". sendBeacons then picks the matching URL array through
 * getBeaconsForType and calls sendBeacon for each URL in order. Any exception from a beacon rises
 * to the single catch in onHandleIntent, so the remaining beacons of that intent are not sent.
 */
package com.nordenor.android.sdk.synchronization;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateUtils;

import com.nordenor.android.sdk.install.InstallAction;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SynchronizationType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.AbstractAdClientView;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdClientSynchronizer extends IntentService {
    public AdClientSynchronizer() {
        super("AdClientSynchronizerService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// handleInstallAction returns true for every intent InstallAction.fromIntent recognises,
		// so such intents stop here even when no installer is launched.
		if (intent == null || handleInstallAction(intent)) {
			return;
		}

        String url = intent.getExtras().getString(ParamsType.AD_SERVER_URL.getUrlField());
        ImpressionsTrackingBean tracker = (ImpressionsTrackingBean) intent.getExtras().get("syncData");
		// Both the server URL and the bean must be present, or the intent is dropped with only a
		// debug log.
		if (url == null || tracker == null) {
			AdClientLog.d("AdClientSDK", "Can't find parameters. Aborting synchronization...");
			return;
		}

		AdClientLog.d("AdClientSDK", "Synchronization intent received...");
        try {
            // If "syncType" is missing this is null, and the switch in getBeaconsForType throws a
            // NullPointerException that the catch below logs.
            SynchronizationType syncType = (SynchronizationType) intent.getExtras().get("syncType");
            sendBeacons(syncType, tracker);
        } catch (Exception e) {
            AdClientLog.e("AdClientSDK", "Synchronization has failed", e);
        }
        AdClientLog.d("AdClientSDK", "Done.");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        AdClientLog.d("AdClientSDK", "Synchronizing service started...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdClientLog.d("AdClientSDK", "Synchronizing service stopped...");
    }

    /**
     * Check if it was existing install action and execute in case if it was.
     *
     * @param intent Intent with action params to be parsed.
     * @return true if we should stop synchronization.
     */
    private boolean handleInstallAction(Intent intent) {
        // The installer is only started when the file still exists, less than a day has passed
        // since action.timestamp and the package at that version is not installed; for example, a
        // timestamp 25 hours old skips the prompt but still returns true.
        InstallAction action = InstallAction.fromIntent(intent);
        if (action != null) {
            // so, it was install action. checking if we need to start installation.
            if (action.file.isFile() && System.currentTimeMillis() < (action.timestamp + DateUtils.DAY_IN_MILLIS)) {
                // we have the file and less than 24h passed. checking if app is installed

                if (!Util.isPackageInstalled(this, action.packageName, action.packageVersion)) {
                    // not installed. request for install.
                    startActivity(action.createIntent(this));
                }
            }

            // we don't have to run synchronization. just exiting.
            return true;
        }

        return false;
    }

    /**
     * Requests every beacon of the given synchronization type.
     */
    private void sendBeacons(SynchronizationType syncType, ImpressionsTrackingBean tracking) throws Exception {
        // A null or empty array sends nothing and is not treated as an error.
        String[] beacons = getBeaconsForType(syncType, tracking);
        if (beacons != null) {
            for (String url : beacons) {
                AdClientLog.d("AdClientSDK", "Requesting " + url + " ; with type: " + syncType);
                sendBeacon(url, syncType);
            }
        }
    }

    /**
     * Maps each synchronization type to the bean's matching array; any other type yields null.
     */
    private String[] getBeaconsForType(SynchronizationType syncType, ImpressionsTrackingBean tracking) {
        switch (syncType) {
            case IMPRESSION_BEACONS_SYNCHRONIZATION:
                return tracking.getImpressionBeacons();
            case NO_IMPRESSION_BEACONS_SYNCHRONIZATION:
                return tracking.getNoImpressionBeacons();
            case CLICK_BEACONS_SYNCHRONIZATION:
                return tracking.getClickBeacons();
            case AD_OPPORTUNITY_BEACONS_SYNCHRONIZATION:
                return tracking.getAdOpportunityBeacons();
        }

        return null;
    }

    private void sendBeacon(String beaconUrl, SynchronizationType syncType) throws Exception {
		// The permission is checked for each beacon, so when INTERNET is not granted the first
		// beacon throws and the whole loop in sendBeacons ends.
		if (!Util.isPermissionsGranted(this, Manifest.permission.INTERNET)) {
			throw new Exception("Permission not available or granted: " + Manifest.permission.INTERNET);
		}

		// Clears the process-wide default cookie handler while the beacon is sent, so it neither
		// sends nor stores cookies; the handler is put back once it is sent.
		CookieHandler cookieHandler = CookieHandler.getDefault();
		CookieHandler.setDefault(null);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(beaconUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each give up after 2000 ms, so one unresponsive host holds up the
            // worker thread for seconds rather than indefinitely.
            urlConnection.setReadTimeout(2000);
            urlConnection.setConnectTimeout(2000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // The host app's package name is sent so the server can tell which app fired the
            // beacon.
            urlConnection.addRequestProperty("X-Requested-With", getPackageName());
            urlConnection.addRequestProperty("Accept", "application/json");
            String usrAgent = AbstractAdClientView.getUserAgent();
            if (usrAgent != null) {
                urlConnection.setRequestProperty("User-Agent", usrAgent);
            }
// Starts the query
            urlConnection.connect();
            // getResponseCode performs the request and reads the status line; the response body is
            // never read.
            int statusCode = urlConnection.getResponseCode();

            // An error status is only logged and throws nothing, so the next beacon is still
            // requested; statuses below 400, redirects included, count as sent.
            if (statusCode >= 400) {
                AdClientLog.d("AdClientSDK", syncType + ": Error " + statusCode
                        + " requesting " + url);
            } else {
                AdClientLog.d("AdClientSDK", "statusCode = " + statusCode + ",  " + syncType
                        + ": Sent impression beakon " + url);
            }

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Restored in finally so the previous handler comes back even when the URL is
            // malformed or the connection throws.
            CookieHandler.setDefault(cookieHandler);
        }
	}
}
