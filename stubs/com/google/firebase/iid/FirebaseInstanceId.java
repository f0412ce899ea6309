/*
 * Stand-in for Firebase's FirebaseInstanceId (the push server client; the server is not here).
 * It holds the token that the push server last handed to FirebaseInstanceIdService; null before.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }

    void setToken(String token) {
        mToken = token;
    }
}
