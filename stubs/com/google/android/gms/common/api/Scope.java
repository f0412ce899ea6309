/*
 * Stand-in for Google Play services' Scope (the Google service is not here): an OAuth scope name.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
