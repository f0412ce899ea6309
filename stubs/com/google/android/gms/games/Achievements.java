/*
 * Stand-in for Play Games' achievements client (the Play Games service is not here).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Both calls throw unless Games is connected; unlock only records "unlock(id)" in Games.requests.
 */
public class Achievements {

    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.requireConnected(client);
        return new Intent(ACTION_VIEW_ACHIEVEMENTS).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
    }

    public void unlock(GoogleApiClient client, String id) {
        Games.requireConnected(client);
        Games.send("unlock(" + id + ")");
    }
}
