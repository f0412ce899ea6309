/*
 * Stand-in for Google sign-in's GoogleSignInAccount (the Google service is not here).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mId;
    private final String mIdToken;

    GoogleSignInAccount(String email, String id, String idToken) {
        mEmail = email;
        mId = id;
        mIdToken = idToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
