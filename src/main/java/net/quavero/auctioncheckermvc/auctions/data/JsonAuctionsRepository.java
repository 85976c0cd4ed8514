/*
 * Forwards each read and write to an AuctionsServiceApi and relays the service's result to the
 * caller's callback through an adapter callback. getAuctions also keeps the loaded list as an
 * immutable copy in mCachedAuctions, which refreshData clears by setting it to null. Apart from
 * argument checks, the class leaves the timing of each callback to the service: with
 * AuctionsServiceApiImpl, getAuctions calls back later on the caller's looper while the other
 * methods call back before returning.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONObject;

/**
 * Concrete implementation to load auctions from the data source into a cache.
 */
public class JsonAuctionsRepository implements AuctionsRepository {
    private static final String TAG = "JsonAuctionsRepository";

    private final AuctionsServiceApi mAuctionsServiceApi;
    private final Context mContext;
    /**
     * Package-private; holds the last list handed to onAuctionsLoaded, or null after refreshData,
     * and being an ImmutableList it rejects any attempt to modify it.
     */
    List<Auction> mCachedAuctions;

    public JsonAuctionsRepository(@NonNull Context context, @NonNull AuctionsServiceApi auctionsServiceApi) {
        // Fails fast with a NullPointerException on a null service; the context is stored without
        // a check.
        mAuctionsServiceApi = Preconditions.checkNotNull(auctionsServiceApi);
        mContext = context;
    }

    /**
     * Gets auctions from the service API and caches them.
     */
    @Override
    public void getAuctions(final boolean trash,
                            @NonNull final LoadAuctionsCallback callback) {
        Preconditions.checkNotNull(callback);
        mAuctionsServiceApi.getAuctions(trash, new AuctionsServiceApi.AuctionsServiceCallback<List<Auction>>() {
            @Override
            public void onLoaded(List<Auction> auctions) {
                // Do in memory cache update
                mCachedAuctions = ImmutableList.copyOf(auctions);
                // The caller gets the immutable copy rather than the service's list, so sorting or
                // edits made later by the service cannot change what the caller holds.
                callback.onAuctionsLoaded(mCachedAuctions);
            }
        });
    }

    @Override
    public void getAuction(@NonNull String auctionId, @NonNull final GetAuctionCallback callback) {
        Preconditions.checkNotNull(callback);
        mAuctionsServiceApi.getAuction(auctionId, new AuctionsServiceApi.AuctionsServiceCallback<Auction>() {
            @Override
            public void onLoaded(Auction auction) {
                callback.onAuctionLoaded(auction);
            }
        });
    }

    @Override
    public void saveAuction(@NonNull JSONObject auctionJson, @NonNull final UpdateJsonFileCallback callback) {
        Preconditions.checkNotNull(auctionJson);
        mAuctionsServiceApi.saveAuction(auctionJson, new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
            @Override
            public void onUpdated(String msg) {
                callback.onJsonFileUpdated(msg);
            }
        });
        // Clears the cached list after the save is requested so it does not keep a list from
        // before the save; with AuctionsServiceApiImpl the save and its callback have already
        // finished at this point.
        refreshData();
    }

    @Override
    public void refreshData() {

        // Only drops the cached list; nothing is reloaded until getAuctions is called again.
        mCachedAuctions = null;
    }

    @Override
    public void deleteAuction(String auctionId, @NonNull final UpdateJsonFileCallback callback) {

        Preconditions.checkNotNull(auctionId, callback);
        Log.d(TAG, "deleteAuction: " + auctionId);


        // No cache refresh follows deletes or parameter updates, so mCachedAuctions keeps the old
        // list until the next getAuctions or refreshData.
        mAuctionsServiceApi.deleteAuction(auctionId,
                new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
                    @Override
                    public void onUpdated(String msg) {

                        callback.onJsonFileUpdated(msg);
                    }
                });

    }

    @Override
    public void updateAuctionParam(@NonNull String auctionId, @NonNull String paramName,
                                   String value, @NonNull final UpdateJsonFileCallback callback) {

        Preconditions.checkNotNull(auctionId, paramName, callback);

        mAuctionsServiceApi.updateAuctionParam(auctionId, paramName, value,
                new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
                    @Override
                    public void onUpdated(String msg) {

                        callback.onJsonFileUpdated(msg);
                    }
                });
    }

    @Override
    public void updateAuctionParam(@NonNull String auctionId, @NonNull String paramName,
                                   String value, @NonNull String additionalParamName, String additionalValue,
                                   @NonNull final UpdateJsonFileCallback callback) {

        Preconditions.checkNotNull(auctionId, paramName, additionalParamName, callback);

        mAuctionsServiceApi.updateAuctionParam(auctionId, paramName, value, additionalParamName, additionalValue,
                new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
                    @Override
                    public void onUpdated(String msg) {

                        callback.onJsonFileUpdated(msg);
                    }
                });

    }

    @Override
    public void deleteAllTrashAuctions(@NonNull final UpdateJsonFileCallback callback) {
        Preconditions.checkNotNull(callback);

        mAuctionsServiceApi.deleteAllTrashAuctions(new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
            @Override
            public void onUpdated(String msg) {

                callback.onJsonFileUpdated(msg);
            }
        });

    }


}
