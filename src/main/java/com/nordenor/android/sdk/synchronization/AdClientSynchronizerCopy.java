/*
 * Sends an ad's tracking beacons as HTTPS GET requests from a background IntentService, trusting
 * only the certificate stored as the app's raw "certificate" resource. onHandleIntent lets
 * handleInstallAction take install-action intents, then reads the bean and type extras and calls
 * sendBeacons, which picks the URL array through getBeaconsForType and calls sendBeacon for each.
 * For every beacon, sendBeacon loads the certificate, puts it alone in a fresh KeyStore, builds a
 * TrustManagerFactory and TLS SSLContext from it, and gives the resulting socket factory to that
 * connection. Certificate and key-store errors are logged inside sendBeacon so the next beacon
 * still goes out, while an IOException or runtime exception ends the loop and is logged by
 * onHandleIntent.
 */
package com.nordenor.android.sdk.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateUtils;

import com.nordenor.android.sdk.install.InstallAction;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SynchronizationType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.util.Util;
import com.nordenor.android.sdk.view.AbstractAdClientView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdClientSynchronizerCopy extends IntentService {
	public AdClientSynchronizerCopy() {
		super("AdClientSynchronizerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any intent that InstallAction.fromIntent recognises stops here, whether or not an
		// installer is launched.
		if (intent == null || handleInstallAction(intent)) {
			return;
		}

		String url = intent.getExtras().getString(ParamsType.AD_SERVER_URL.getUrlField());
		ImpressionsTrackingBean tracker = (ImpressionsTrackingBean) intent.getExtras().get("syncData");
		// Both the server URL and the bean are required; otherwise the intent is dropped with a
		// debug log.
		if (url == null || tracker == null) {
			AdClientLog.d("AdClientSDK", "Can't find parameters. Aborting synchronization...");
			return;
		}

		AdClientLog.d("AdClientSDK", "Synchronization intent received...");
		try {
			// A missing "syncType" gives null, which makes the switch in getBeaconsForType throw a
			// NullPointerException caught below.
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
		// The installer only starts if the file exists, under a day has passed since
		// action.timestamp, and that package version is not installed; otherwise the intent is
		// still consumed.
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
	private void sendBeacons(SynchronizationType syncType, ImpressionsTrackingBean tracking) throws IOException {
		// A null or empty array means nothing to send for this type.
		String[] beacons = getBeaconsForType(syncType, tracking);
		if (beacons != null) {
			for (String url : beacons) {
				AdClientLog.d("AdClientSDK", "Requesting " + url + " ; with type: " + syncType);
				sendBeacon(url, syncType);
			}
		}
	}

	/**
	 * Each synchronization type selects one of the bean's four arrays; anything else returns null.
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

	/**
	 * Requests the beacon over HTTPS, trusting only the CA from the raw "certificate" resource.
	 */
	private void sendBeacon(String beaconUrl, SynchronizationType syncType) throws IOException {

		HttpsURLConnection urlConnection = null;
		try {
			URL url = new URL(beaconUrl);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// getIdentifier returns 0 when no raw "certificate" resource exists, and
			// openRawResource then throws Resources.NotFoundException, which none of the catches
			// below handle, so it reaches onHandleIntent and stops the loop.
			InputStream caInput = getResources().openRawResource(getResources().getIdentifier("certificate", "raw", getPackageName()));
			// An unparseable resource throws CertificateException, which is logged below before
			// the next beacon is tried.
			Certificate ca = cf.generateCertificate(caInput);
			AdClientLog.d("AdClientSDK", "[HttpFacadeURLConnection] : ca="
					+ ((X509Certificate) ca).getSubjectDN());

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream creates an empty store; without this, setCertificateEntry
			// would throw KeyStoreException because the store is uninitialised.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			// Trust managers built from this store accept only server chains that lead to the
			// single bundled certificate, not the system CAs.
			tmf.init(keyStore);

			final SSLContext sslContext = SSLContext.getInstance("TLS");

			// No key managers means no client certificate is offered; the null random source
			// selects the default one.
			sslContext.init(null, tmf.getTrustManagers(), null);

			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setReadTimeout(2000);
			urlConnection.setConnectTimeout(2000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("X-Requested-With", getPackageName());
			urlConnection.addRequestProperty("Accept", "application/json");
			// Screen size in pixels is read from the current display metrics for each request.
			urlConnection.addRequestProperty("X-Screen-Width", String.valueOf(getResources().getDisplayMetrics().widthPixels));
			urlConnection.addRequestProperty("X-Screen-Height", String.valueOf(getResources().getDisplayMetrics().heightPixels));
			// Applied to this connection only, before connect, so the process default socket
			// factory is left unchanged.
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

			String usrAgent = AbstractAdClientView.getUserAgent();
			if (usrAgent != null) {
				urlConnection.setRequestProperty("User-Agent", usrAgent);
			}

			// Starts the query
			urlConnection.connect();
			// getResponseCode sends the request and reads only the status; the body is never read.
			int statusCode = urlConnection.getResponseCode();


			// Error statuses are only logged, so the next beacon is still requested.
			if (statusCode >= 400) {
				AdClientLog.d("AdClientSDK", syncType + ": Error " + statusCode
						+ " requesting " + url);
			} else {
				AdClientLog.d("AdClientSDK", "statusCode = " + statusCode + ",  " + syncType
						+ ": Sent impression beakon " + url);
			}

		} catch (CertificateException e) {
			// These four exceptions are logged and swallowed, so sendBeacons continues with the
			// next URL; an IOException such as a timeout or failed TLS handshake is not caught and
			// ends the loop.
			AdClientLog.e("AdClientSDK", "CertificateException ", e);
		} catch (NoSuchAlgorithmException e) {
			AdClientLog.e("AdClientSDK", "NoSuchAlgorithmException ", e);
		} catch (KeyStoreException e) {
			AdClientLog.e("AdClientSDK", "KeyStoreException ", e);
		} catch (KeyManagementException e) {
			AdClientLog.e("AdClientSDK", "KeyManagementException ", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
