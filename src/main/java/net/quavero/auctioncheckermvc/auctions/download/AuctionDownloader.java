package net.quavero.auctioncheckermvc.auctions.download;

import android.content.Context;

import java.net.URL;

/**
 * Interface for downloading Auction from web pages
 */
public interface AuctionDownloader {

    /**
     * Checks the path held by the implementation, not an argument.
     */
    boolean validatePath();

    /**
     * Returns the body read from dataPath.
     */
    String getData(URL dataPath);

    String getAuctionId();

    String getClipPath(Context context);

    String getSiteExt(String path);

}
