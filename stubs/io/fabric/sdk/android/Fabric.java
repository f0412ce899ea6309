/*
 * Stand-in for Fabric, the crash-report and analytics service's setup (the service is not here).
 * Fabric.with keeps the first Fabric built, with its kits (and the kits those carry), and tells the
 * initialization callback; later calls keep that first one. getKit finds a kit of it by class.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sInstance = null;

    private final Context mContext;
    private final boolean mDebuggable;
    private final List<Kit> mKits = new ArrayList<Kit>();
    private final InitializationCallback<Fabric> mCallback;

    private Fabric(Builder builder) {
        mContext = builder.mContext;
        mDebuggable = builder.mDebuggable;
        for (Kit kit : builder.mKits) {
            mKits.add(kit);
            mKits.addAll(kit.getKits());
        }
        mCallback = builder.mCallback;
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (sInstance == null) {
            sInstance = fabric;
            if (fabric.mDebuggable) {
                Log.d("Fabric", "with, kits: " + fabric.mKits);
            }
            if (fabric.mCallback != null) {
                fabric.mCallback.success(fabric);
            }
        }
        return sInstance;
    }

    /** The kit of that class of the Fabric set up by with; null when it has none. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (sInstance == null) {
            throw new IllegalStateException("Must initialize Fabric before using its kits");
        }
        for (Kit kit : sInstance.mKits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Fabric{context: " + mContext + ", kits: " + mKits + "}";
    }

    public static class Builder {
        private final Context mContext;
        private boolean mDebuggable = false;
        private List<Kit> mKits = new ArrayList<Kit>();
        private InitializationCallback<Fabric> mCallback = null;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            mContext = context.getApplicationContext();
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Builder kits(Kit... kits) {
            mKits = Arrays.asList(kits);
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            mCallback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
