/*
 * Compares a freshly read auction with its stored copy field by field and writes each differing
 * field through the shared repository. Each change also adds a short entry to changeInfo, which
 * keeps growing until resetChangeInfo is called. The stored Auction object in memory is not
 * updated, so checking the same pair again writes again. Each write's result message is passed to
 * StaticWorker.complain.
 */
package net.quavero.auctioncheckermvc.auctions.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;

/**
 * Writes what the site shows (null and "-" are no value) where it differs from the stored auction,
 * and keeps a short line for each change.
 */
public class AnalyzeWorker implements Analyzer {

    private final Context mContext;
    /**
     * Entries are joined with ", ", for example "Bids: 3, Price: 10 > 12".
     */
    private String changeInfo = "";

    public AnalyzeWorker(Context context) {
        mContext = context;
    }

    @Override
    public void resetChangeInfo() {
        changeInfo = "";
    }

    @Override
    public void checkAndUpdateBids(Auction siteAuction, Auction auction) {
        // The bids are compared as JSON text, so the same bids in a different order count as a
        // change.
        if (siteAuction.getBids() != null
                && !siteAuction.getBids().toString().equals(auction.getBids().toString())) {
            // Bids and BidsCount are written in one call so the stored count matches the stored
            // array.
            repository().updateAuctionParam(auction.getItemId(), "Bids", siteAuction.getBids().toString(),
                    "BidsCount", String.valueOf(siteAuction.getBidsCount()), LOG_RESULT);
            addChange("Bids: " + siteAuction.getBidsCount());
        }
    }

    @Override
    public String checkAndUpdatePrice(Auction siteAuction, Auction auction) {
        if (differs(siteAuction.getPrice(), auction.getPrice())) {
            repository().updateAuctionParam(auction.getItemId(), "CurrentPrice", siteAuction.getPrice(), LOG_RESULT);
            addChange("Price: " + auction.getPrice() + " > " + siteAuction.getPrice());
        }
        // Returns only the changes gathered so far, so checks called after this one are not in the
        // result. With a reset, then bids, then price, the result holds at most those two entries.
        return changeInfo;
    }

    @Override
    public void checkAndUpdateTitle(Auction siteAuction, Auction auction) {
        if (differs(siteAuction.getTitle(), auction.getTitle())) {
            repository().updateAuctionParam(auction.getItemId(), "Title", siteAuction.getTitle(), LOG_RESULT);
            addChange("Title: " + siteAuction.getTitle());
        }
    }

    @Override
    public void checkAndUpdateStatus(Auction siteAuction, Auction auction) {
        if (differs(siteAuction.getStatus(), auction.getStatus())) {
            repository().updateAuctionParam(auction.getItemId(), "ListingStatus", siteAuction.getStatus(), LOG_RESULT);
            addChange("Status: " + siteAuction.getStatus());
        }
    }

    @Override
    public void updateLastCheck(Auction auction) {
        // Stored in device local time, in the same pattern that Auction reads for EndTime.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        repository().updateAuctionParam(auction.getItemId(), "LastCheck", now, LOG_RESULT);
    }

    /**
     * A site value of null or "-" never overwrites the stored one, since it means the page did not
     * give it.
     */
    private static boolean differs(String siteValue, String storedValue) {
        return siteValue != null && !siteValue.equals("-") && !siteValue.equals(storedValue);
    }

    private void addChange(String change) {
        // The first entry gets no leading separator.
        changeInfo = changeInfo.isEmpty() ? change : changeInfo + ", " + change;
    }

    private AuctionsRepository repository() {
        // Fetched on each use; it returns the single shared instance.
        return Injection.provideAuctionsRepository(mContext);
    }

    private static final AuctionsRepository.UpdateJsonFileCallback LOG_RESULT =
            new AuctionsRepository.UpdateJsonFileCallback() {
                @Override
                public void onJsonFileUpdated(String msg) {
                    StaticWorker.complain("AnalyzeWorker: " + msg);
                }
            };
}
