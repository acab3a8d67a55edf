/*
 * Builds the intent that hands a tracking bean, its synchronization type and a server URL to
 * AdClientSynchronizer, then starts that service.
 */
package com.nordenor.android.sdk.synchronization;

import android.content.Context;
import android.content.Intent;

import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.type.SynchronizationType;

public class SynchronizationStarter {
    /**
     * Starts {@link AdClientSynchronizer} with the given tracking data.
     */
    protected synchronized static void start(Context context,
                                             String url,
                                             ImpressionsTrackingBean snapshot,
                                             SynchronizationType syncType) {

	    // The extra keys must match those onHandleIntent reads, or the service logs missing
	    // parameters and drops the intent.
	    Intent syncIntent = new Intent(context, AdClientSynchronizer.class);
        syncIntent.putExtra("syncType", syncType);
        syncIntent.putExtra("syncData", snapshot);
	    syncIntent.putExtra(ParamsType.AD_SERVER_URL.getUrlField(), url);

	    // The service queues each started intent and handles them one at a time.
	    context.startService(syncIntent);
    }
}
