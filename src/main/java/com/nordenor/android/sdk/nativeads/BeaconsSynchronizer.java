package com.nordenor.android.sdk.nativeads;

import android.content.Context;

import com.nordenor.android.sdk.synchronization.ImpressionsTrackingBean;
import com.nordenor.android.sdk.synchronization.SynchronizationStarter;
import com.nordenor.android.sdk.type.SynchronizationType;
import com.nordenor.android.sdk.util.AdClientLog;

/**
 * Class responded for synchronization of various beacons: impression, click, no-impression and ad opportunity.
 * This one received data required for synchronization and starts it.
 */
public class BeaconsSynchronizer extends SynchronizationStarter {

    /**
     * Started synchronization of impression beacons.
     *
     * @param context             Context of application.
     * @param url                 URL used for synchronization.
     * @param beaconsTrackingBean Data required for synchronization.
     */
    public static synchronized void syncImpressionBeacons(Context context, String url,
                                                          ImpressionsTrackingBean beaconsTrackingBean) {
        startSynchronization(context, url, beaconsTrackingBean,
                SynchronizationType.IMPRESSION_BEACONS_SYNCHRONIZATION);
    }

    /**
     * Started synchronization of click beacons.
     *
     * @param context             Context of application.
     * @param url                 URL used for synchronization.
     * @param beaconsTrackingBean Data required for synchronization.
     */
    public static synchronized void syncClickBeacons(Context context, String url,
                                                     ImpressionsTrackingBean beaconsTrackingBean) {
        startSynchronization(context, url, beaconsTrackingBean,
                SynchronizationType.CLICK_BEACONS_SYNCHRONIZATION);
    }

    /**
     * Started synchronization of no-impression beacons.
     *
     * @param context             Context of application.
     * @param url                 URL used for synchronization.
     * @param beaconsTrackingBean Data required for synchronization.
     */
    public static synchronized void syncNoImpressionBeacons(Context context, String url,
                                                            ImpressionsTrackingBean beaconsTrackingBean) {
        startSynchronization(context, url, beaconsTrackingBean,
                SynchronizationType.NO_IMPRESSION_BEACONS_SYNCHRONIZATION);
    }

    /**
     * Started synchronization of ad opportunity beacons.
     *
     * @param context             Context of application.
     * @param url                 URL used for synchronization.
     * @param beaconsTrackingBean Data required for synchronization.
     */
    public static synchronized void syncAdOpportunityBeacons(Context context, String url,
                                                             ImpressionsTrackingBean beaconsTrackingBean) {
        startSynchronization(context, url, beaconsTrackingBean,
                SynchronizationType.AD_OPPORTUNITY_BEACONS_SYNCHRONIZATION);
    }

    /**
     * All four entry points land here with their type. Being static synchronized, starts run one
     * at a time on the class lock.
     */
    private static synchronized void startSynchronization(Context context, String url,
                                                          ImpressionsTrackingBean beaconsTrackingBean, SynchronizationType synchronizationType) {
        // A null context or bean skips the sync silently. The url is passed through unchecked.
        if (context != null && beaconsTrackingBean != null &&
                context != null) {
            // Exceptions from start are logged and not rethrown, so a failed sync never reaches
            // the caller.
            try {
                start(context, url, beaconsTrackingBean, synchronizationType);
                AdClientLog.d("AdClientSDK", "Synchronization started...", null);
                // The bean is logged through its toString.
                AdClientLog.d("AdClientSDK", "Synchronization data : " + beaconsTrackingBean);
            } catch (Exception e) {
                AdClientLog.e("AdClientSDK", "Error while requesting impression beacons synchronization.", e);
            }
        }
    }
}
