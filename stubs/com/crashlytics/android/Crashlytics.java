/*
 * Stand-in for the Crashlytics kit (the crash-report service is not here). It carries the core
 * kit, which keeps the user's identity for reports, and the Answers kit for events. The user
 * setters need Fabric.with to have set up a Crashlytics kit, and fail as the service does otherwise.
 */
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.Arrays;
import java.util.Collection;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core;
    public final Answers answers = new Answers();

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected Collection<? extends Kit> getKits() {
        return Arrays.asList(core, answers);
    }

    public static Crashlytics getInstance() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be initialized by Fabric.with first");
        }
        return crashlytics;
    }

    public static void setUserIdentifier(String identifier) {
        getInstance().core.userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        getInstance().core.userName = name;
    }

    public static void setUserEmail(String email) {
        getInstance().core.userEmail = email;
    }

    public static class Builder {
        private CrashlyticsCore mCore = null;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
