package net.quavero.auctioncheckermvc.auctions.util;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Flags shared by the foreground and the background checking, and the app's reporting helpers.
 */
public class StaticWorker {
    private static final String TAG = "AuctionChecker";

    public static boolean shouldStopBgChecking = false;
    public static boolean backgroundRunning = false;
    public static boolean foregroundCheckingRunning = false;
    public static boolean shouldStopForegroundChecking = false;
    public static boolean isWiFiConnected = false;

    public static void complain(String msg) {
        Log.d(TAG, msg);
    }

    public static void complainToFirebase(String msg) {
        FirebaseCrash.report(new Exception(msg));
    }

    public static AdRequest setAdRequest() {
        return new AdRequest.Builder().build();
    }
}
