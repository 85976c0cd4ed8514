/*
 * Schedules and cancels a repeating wake-up alarm that starts BackgroundService, and also provides
 * a chunked stream copy. Both alarm methods build matching PendingIntents (same service, request
 * code 0), so stopAlarm cancels whatever scheduleAlarm set.
 */
package net.quavero.auctioncheckermvc.auctions.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Copies in 1024-byte chunks until read returns -1; any exception is printed and swallowed, so
     * a partial copy returns normally, and neither stream is closed here.
     */
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void scheduleAlarm(Context context, int timeInterval) {
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        // Create an Intent that starts the BackgroundService
        Intent notificationReceiverIntent = new Intent( context, BackgroundService.class);
        // Create an PendingIntent that holds the NotificationReceiverIntent
        PendingIntent notificationReceiverPendingIntent = PendingIntent.getService(
                context, 0, notificationReceiverIntent, 0);
        // set the alarm
        // ELAPSED_REALTIME_WAKEUP wakes up the device when it goes off.
        if (alarmManager != null) {
            // Cancelling first means a later call replaces the earlier schedule instead of adding
            // to it.
            alarmManager.cancel(notificationReceiverPendingIntent);
            // The first run is due at once, then repeats every timeInterval minutes, e.g. 15 gives
            // 900000 ms.
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    DateUtils.MINUTE_IN_MILLIS * timeInterval,
                    notificationReceiverPendingIntent);
        }
        StaticWorker.complain("UtilsscheduleAlarm: timeInterval: "+ timeInterval);
    }

    public static void stopAlarm(Context context){
        Intent notificationReceiverIntent = new Intent( context, BackgroundService.class);
        // Same component and request code as in scheduleAlarm, so cancel matches that alarm.
        PendingIntent notificationReceiverPendingIntent = PendingIntent.getService(
                context, 0, notificationReceiverIntent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(notificationReceiverPendingIntent);
    }
}
