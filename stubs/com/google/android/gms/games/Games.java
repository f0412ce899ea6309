/*
 * Stand-in for Play Games' Games entry point (the Play Games service is not here). The Games API
 * answers only on a client that connected with a signed-in account; what reached the service is
 * kept in Games.requests, in order, for an example or a test to read.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.List;

public final class Games {

    public static final Api<Void> API = new Api<Void>("Games.API", true);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();

    /** Each score and unlock sent to the service, as "submitScore(board, 1500)" or "unlock(id)". */
    public static final List<String> requests = new ArrayList<String>();

    public static void requireConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) throw new IllegalStateException("Games API is not connected.");
    }

    public static void send(String request) {
        synchronized (requests) {
            requests.add(request);
        }
    }
}
