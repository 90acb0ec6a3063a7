package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase crash-report service, which can't be had here: it logs each exception.
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    /**
     * Only logs, and nothing is reported.
     */
    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recorded", throwable);
    }
}
