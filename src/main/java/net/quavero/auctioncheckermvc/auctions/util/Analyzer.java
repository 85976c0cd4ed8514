package net.quavero.auctioncheckermvc.auctions.util;

import net.quavero.auctioncheckermvc.auctions.data.Auction;

/**
 * Compares an auction freshly read from its page with the stored one and writes the changes.
 */
public interface Analyzer {

    void resetChangeInfo();

    void checkAndUpdateBids(Auction siteAuction, Auction auction);

    /**
     * Returns the change info gathered since the last reset, blank when nothing changed.
     */
    String checkAndUpdatePrice(Auction siteAuction, Auction auction);

    void checkAndUpdateTitle(Auction siteAuction, Auction auction);

    void checkAndUpdateStatus(Auction siteAuction, Auction auction);

    void updateLastCheck(Auction auction);
}
