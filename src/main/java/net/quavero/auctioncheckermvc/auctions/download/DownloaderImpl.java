package net.quavero.auctioncheckermvc.auctions.download;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of {@link Downloader} that reads the page over HTTP.
 */
public class DownloaderImpl implements Downloader {

    /**
     * Returns null when the page can't be read.
     */
    @Override
    public String downloadStringData(String url) {
        try {
            return new AuctionDownloaderImpl().getData(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
