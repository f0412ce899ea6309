/*
 * Stand-in for Google Play services' Api (the Google service is not here): names an API that a
 * GoogleApiClient is built with; O is the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;
    final boolean mNeedsAccount;

    /** needsAccount: the API connects only while an account is signed in (Play Games). */
    public Api(String name, boolean needsAccount) {
        mName = name;
        mNeedsAccount = needsAccount;
    }

    @Override
    public String toString() {
        return mName;
    }
}
