/*
 * Runs one background pass over the stored, non-trashed auctions whose status is "Active". The
 * pass is skipped when a foreground check is already running. On a HandlerThread it loads the
 * auctions, reads each listing's page, and lets AnalyzeWorker store what changed. It reports
 * progress, a stop or the finish through local broadcasts. It coordinates with the rest of the app
 * through StaticWorker's static flags: backgroundRunning is set while it runs, and
 * shouldStopBgChecking is read before each auction.
 */
package net.quavero.auctioncheckermvc.auctions.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;

/**
 * Started by the alarm of {@link Utils#scheduleAlarm}: checks each stored Active auction on its own
 * thread and tells the list how far it is.
 */
public class BackgroundService extends Service {
    private static final String TAG = "BgService ";

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A running foreground check wins: this start is dropped. stopSelf(startId) stops the
        // service only if no newer start request has arrived.
        if (StaticWorker.foregroundCheckingRunning) {
            StaticWorker.complain(TAG + "not started");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A stop request is meant for the run that it interrupts, not for this new one.
        StaticWorker.shouldStopBgChecking = false;
        StaticWorker.backgroundRunning = true;
        // Runs on its own thread because onStartCommand runs on the main thread and each Auction
        // page read blocks until downloaded.
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // The repository posts its result to a Handler of the calling thread, here this thread.
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Injection.provideAuctionsRepository(getApplicationContext()).getAuctions(false,
                        new AuctionsRepository.LoadAuctionsCallback() {
                            @Override
                            public void onAuctionsLoaded(List<Auction> auctions) {
                                // The flag is cleared only after every auction is checked or the
                                // pass is stopped. quitSafely then lets queued messages due now
                                // run before the thread ends.
                                checkAuctions(auctions);
                                StaticWorker.backgroundRunning = false;
                                thread.quitSafely();
                                stopSelf(startId);
                            }
                        });
            }
        });
        // If the process is killed, the service is not restarted; the next alarm starts a new
        // pass.
        return START_NOT_STICKY;
    }

    private void checkAuctions(List<Auction> auctions) {
        List<Auction> activeAuctions = new ArrayList<>();
        for (Auction auction : auctions) {
            // A stored auction without ListingStatus reads "-" and is skipped.
            if (auction.getStatus().equals("Active")) {
                activeAuctions.add(auction);
            }
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Analyzer analyzeWorker = new AnalyzeWorker(getApplicationContext());
        for (int num = 0; num < activeAuctions.size(); num++) {
            // Checked before each auction, so a stop takes effect between pages, never during a
            // download. The stop broadcast replaces the finish broadcast.
            if (StaticWorker.shouldStopBgChecking) {
                broadcastManager.sendBroadcast(new Intent("stop-checking-auctions"));
                return;
            }
            // num counts from zero: with 3 active auctions the broadcasts carry num 0, 1 and 2,
            // each with count 3.
            broadcastManager.sendBroadcast(new Intent("start-update-auctions")
                    .putExtra("count", activeAuctions.size()).putExtra("num", num));
            Auction auction = activeAuctions.get(num);
            Auction siteAuction = new Auction(auction.getUrl(), getApplicationContext());
            // A null title means the page could not be read, the site is unknown, or the page gave
            // no title; the auction is skipped and its LastCheck stays unchanged.
            if (siteAuction.getTitle() != null) {
                // The reset keeps one auction's changes out of the next one's change info.
                analyzeWorker.resetChangeInfo();
                analyzeWorker.checkAndUpdateBids(siteAuction, auction);
                analyzeWorker.checkAndUpdatePrice(siteAuction, auction);
                analyzeWorker.checkAndUpdateTitle(siteAuction, auction);
                analyzeWorker.checkAndUpdateStatus(siteAuction, auction);
                analyzeWorker.updateLastCheck(auction);
            }
        }
        // Sent even when there were no active auctions, so the list always learns that the pass
        // ended.
        broadcastManager.sendBroadcast(new Intent("finish-update-auctions"));
    }
}
