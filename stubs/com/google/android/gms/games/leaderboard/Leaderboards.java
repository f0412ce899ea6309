/*
 * Stand-in for Play Games' leaderboards client (the Play Games service is not here). Loading the
 * player's score succeeds (status 0) only on a client whose Games API is connected.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

/**
 * Answers leaderboard calls without Play Games; the score load's status depends only on whether
 * the client has the Games API connected.
 */
public class Leaderboards {

    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    public interface LoadPlayerScoreResult {
        Status getStatus();
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        // leaderboardId, span and collection are ignored, and the result carries no score, unlike
        // the Play Games result.
        final Status status = client.hasConnectedApi(Games.API) ? new Status(0, null) : new Status(Status.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED");
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Games.requireConnected(client);
        Games.send("submitScore(" + leaderboardId + ", " + score + ")");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Games.requireConnected(client);
        return new Intent(ACTION_VIEW_LEADERBOARD).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Games.requireConnected(client);
        return new Intent(ACTION_VIEW_LEADERBOARDS).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
    }
}
