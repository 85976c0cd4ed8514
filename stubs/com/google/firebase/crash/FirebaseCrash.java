/*
 * Stand-in for the crash-report service (not rebuilt here): a report goes to the log, under the
 * tag "FirebaseCrash", where a user sees it.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report: " + throwable.getMessage(), throwable);
    }
}
