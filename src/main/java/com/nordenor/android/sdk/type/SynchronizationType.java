/*
 * Chooses which of the bean's beacon arrays a synchronization sends: one constant per array.
 */
package com.nordenor.android.sdk.type;

/**
 * The kinds of tracking beacons AdClientSynchronizer sends, one per beacon array of an
 * ImpressionsTrackingBean.
 */
public enum SynchronizationType {
    IMPRESSION_BEACONS_SYNCHRONIZATION,
    NO_IMPRESSION_BEACONS_SYNCHRONIZATION,
    CLICK_BEACONS_SYNCHRONIZATION,
    AD_OPPORTUNITY_BEACONS_SYNCHRONIZATION
}
