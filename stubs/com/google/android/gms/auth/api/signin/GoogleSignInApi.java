/*
 * Stand-in for Google sign-in's GoogleSignInApi (the Google service is not here). The sign-in screen
 * is whatever answers the intent from getSignInIntent: the Intent it hands back through
 * onActivityResult carries the account (EXTRA_EMAIL, EXTRA_ID, EXTRA_ID_TOKEN) or a failure
 * (EXTRA_STATUS_CODE, EXTRA_STATUS_MESSAGE). An account read from such a result is kept in the app's
 * private preferences, as Play services keep the signed-in account; only that account passes a
 * silent sign-in, and sign-out or revoke forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";
    public static final int SIGN_IN_FAILED = 12500;

    private static final String PREFS = "gms_signed_in_account";

    /** The app that opened the sign-in screen: a result read from its answer signs in there. */
    private Context mPendingContext = null;

    public Intent getSignInIntent(GoogleApiClient client) {
        mPendingContext = client.getContext().getApplicationContext();
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.mServerClientId);
        return intent;
    }

    /** Null when nothing was handed back; a result without an account id and without a code failed. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String id = data.getStringExtra(EXTRA_ID);
        int code = data.getIntExtra(EXTRA_STATUS_CODE, (id != null && !id.isEmpty()) ? 0 : SIGN_IN_FAILED);
        if (code != 0) {
            return new GoogleSignInResult(null, new Status(code, data.getStringExtra(EXTRA_STATUS_MESSAGE)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), id, data.getStringExtra(EXTRA_ID_TOKEN));
        if (mPendingContext != null) {
            mPendingContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(EXTRA_EMAIL, account.getEmail()).putString(EXTRA_ID, id)
                    .putString(EXTRA_ID_TOKEN, account.getIdToken()).apply();
            mPendingContext = null;
        }
        return new GoogleSignInResult(account, new Status(0, null));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = storedAccount(client.getContext());
        Status status = (account != null) ? new Status(0, null) : new Status(Status.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED");
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(account, status));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        requireConnected(client);
        clearStoredAccount(client.getContext());
        return new PendingResult<Status>(new Status(0, null));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        requireConnected(client);
        clearStoredAccount(client.getContext());
        return new PendingResult<Status>(new Status(0, null));
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /** The account that signed in on this app before, or null. */
    public static GoogleSignInAccount storedAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EXTRA_ID, null);
        if (id == null) return null;
        return new GoogleSignInAccount(prefs.getString(EXTRA_EMAIL, null), id, prefs.getString(EXTRA_ID_TOKEN, null));
    }

    public static void clearStoredAccount(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
