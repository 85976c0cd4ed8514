/*
 * Contract for turning a fetched listing page into string fields and its bid history into JSON
 * text.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import org.jsoup.nodes.Document;

public interface AuctionParser {
    ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc);

    String getBids(String bidsContent);
}
