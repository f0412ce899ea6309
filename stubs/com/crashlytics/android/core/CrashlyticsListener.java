/*
 * Stand-in for the Crashlytics listener (the crash-report service is not here).
 */
package com.crashlytics.android.core;

public interface CrashlyticsListener {

    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
