/*
 * Declares a single no-argument destroy operation, with no result, for implementing classes to
 * provide.
 */
package com.nordenor.android.sdk.nativeads;

public interface Destroyable {
    void destroy();
}
