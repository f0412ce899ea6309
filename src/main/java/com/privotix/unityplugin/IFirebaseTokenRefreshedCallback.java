package com.privotix.unityplugin;

/** Told by MyFirebaseInstanceIdService when the token changed; it reads the token itself. */
public interface IFirebaseTokenRefreshedCallback {
    void onNotify();
}
