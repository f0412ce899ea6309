/*
 * Stand-in for Google Play services' GoogleApiClient (the Google service is not here). connect()
 * finishes on the main thread, after the caller: it fails with the availability check's code when
 * Play services are not installed and enabled; otherwise the client is connected, and the APIs that
 * need an account (Play Games) come up only when an account was signed in at that moment.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new HashMap<Api<?>, Object>();

        public Builder(Context context) {
            mContext = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.put(api, null);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /** The stand-in shows no popups. */
        public Builder setViewForPopups(View view) {
            return this;
        }

        public Builder setGravityForPopups(int gravity) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mApis);
        }
    }

    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;
    private boolean mAccountConnected = false;
    private int mAttempt = 0;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
        mContext = context;
        mApis = apis;
    }

    public Context getContext() {
        return mContext;
    }

    /** The options the client was built with for that API (the stand-in's sign-in reads them). */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    public void connect(int signInMode) {
        final int attempt = ++mAttempt;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect or a newer connect since then cancels this attempt.
                if (attempt == mAttempt) finishConnect();
            }
        });
    }

    private void finishConnect() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (code != ConnectionResult.SUCCESS) {
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                listener.onConnectionFailed(new ConnectionResult(code));
            }
            return;
        }
        mConnected = true;
        mAccountConnected = GoogleSignInApi.storedAccount(mContext) != null;
        for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mAttempt++;
        mConnected = false;
        mAccountConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return mConnected && mApis.containsKey(api) && (!api.mNeedsAccount || mAccountConnected);
    }

    /** Forgets the signed-in account, so the next sign-in has to ask for one, and reconnects. */
    public void clearDefaultAccountAndReconnect() {
        if (!mConnected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        GoogleSignInApi.clearStoredAccount(mContext);
        disconnect();
        connect(SIGN_IN_MODE_OPTIONAL);
    }
}
