/*
 * Keeps a single shared repository built on first request and returns that same instance
 * afterwards.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Holds the one repository of the app.
 */
public class AuctionRepositories {

    private static AuctionsRepository repository = null;

    private AuctionRepositories() {
        // no instance
    }

    /**
     * Synchronized, so two threads asking at once cannot each build a repository. Later calls
     * ignore their arguments and get the first instance.
     */
    public synchronized static AuctionsRepository getJsonRepoInstance(@NonNull Context context,
                                                                      @NonNull AuctionsServiceApi auctionsServiceApi) {
        if (repository == null) {
            repository = new JsonAuctionsRepository(context, auctionsServiceApi);
        }
        return repository;
    }
}
