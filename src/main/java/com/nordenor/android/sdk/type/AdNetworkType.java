/*
 * PUBNATIVE is the only one; the tests treat any other network name as unsupported.
 */
package com.nordenor.android.sdk.type;

/**
 * Ad networks other than the SDK's own ad server that an ad can come from.
 */
public enum AdNetworkType {
    PUBNATIVE
}
