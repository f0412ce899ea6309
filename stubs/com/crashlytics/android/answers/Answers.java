/*
 * Stand-in for the Answers analytics kit (the analytics service is not here). It is carried by the
 * Crashlytics kit; logCustom keeps each event, in order, in `logged`, where the service would send it.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {

    /** Every event logged, oldest first. */
    public final List<CustomEvent> logged = new ArrayList<CustomEvent>();

    /** The Answers kit of the Fabric set up by Fabric.with; null when it has none. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom: " + event);
        synchronized (logged) {
            logged.add(event);
        }
    }
}
