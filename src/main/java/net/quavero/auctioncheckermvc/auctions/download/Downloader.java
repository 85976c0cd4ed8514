/*
 * Declares a single call that turns a URL string into string data.
 */
package net.quavero.auctioncheckermvc.auctions.download;

public interface Downloader {

    String downloadStringData(String url);

}
