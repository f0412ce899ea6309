/*
 * Stand-in for Google Play services' ResultCallback (the Google service is not here).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
