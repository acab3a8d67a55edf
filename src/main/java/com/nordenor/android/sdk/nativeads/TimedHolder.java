/*
 * Pairs a non-null value with the uptime-clock milliseconds read at construction; the timestamp
 * stays writable.
 */
package com.nordenor.android.sdk.nativeads;

import android.os.SystemClock;
import android.support.annotation.NonNull;

class TimedHolder<T> {
    @NonNull
    final T instance;
    long createdUptimeMillis;

    TimedHolder(@NonNull T instance) {
        this.instance = instance;
        this.createdUptimeMillis = SystemClock.uptimeMillis();
    }
}
