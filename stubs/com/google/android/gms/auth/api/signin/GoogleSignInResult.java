/*
 * Stand-in for Google sign-in's GoogleSignInResult (the Google service is not here).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Success is status code 0; failures carry a null account.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.getStatusCode() == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    public Status getStatus() {
        return mStatus;
    }
}
