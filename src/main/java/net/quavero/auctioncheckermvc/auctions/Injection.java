/*
 * Builds the app's service objects through static factory methods, so callers get interfaces
 * rather than concrete classes. Each call creates a new image-file, file-worker or downloader
 * implementation, and the first two are tied to the passed Context. The repository comes from
 * AuctionRepositories.getJsonRepoInstance, which is given a freshly built AuctionsServiceApiImpl
 * using the same Context.
 */
package net.quavero.auctioncheckermvc.auctions;

import android.content.Context;

import net.quavero.auctioncheckermvc.auctions.data.AuctionRepositories;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsServiceApiImpl;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloader;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloaderImpl;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorker;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorkerImpl;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFileImpl;

public class Injection {
    public static ImageFile provideImageFile(Context context) {
        return new ImageFileImpl(context);
    }

    public static FileWorker provideFileWorker(Context context) {
        return new FileWorkerImpl(context);
    }

    public static AuctionsRepository provideAuctionsRepository(Context context) {
        return AuctionRepositories.getJsonRepoInstance(context, new AuctionsServiceApiImpl(context));
    }

    /**
     * Unlike the other providers, this one needs no Context.
     */
    public static AuctionDownloader provideAuctionDownloader() {
        return new AuctionDownloaderImpl();
    }
}
