/*
 * Declares the operations that screens and the background check use on stored auctions. Each
 * operation returns nothing directly and hands its outcome to a callback: loads give Auction
 * objects, and changes give a message string. The trash argument picks the trashed list or the
 * kept list.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.support.annotation.NonNull;

import java.util.List;

import org.json.JSONObject;

/**
 * Main entry point for accessing the stored auctions.
 */
public interface AuctionsRepository {

    /**
     * Receives the auctions from one load, either the trashed or the kept ones as asked.
     */
    interface LoadAuctionsCallback {

        void onAuctionsLoaded(List<Auction> auctions);
    }

    interface GetAuctionCallback {

        void onAuctionLoaded(Auction auction);
    }

    /**
     * msg is the outcome text of a change, such as a success message or a failure.
     */
    interface UpdateJsonFileCallback {

        void onJsonFileUpdated(String msg);
    }

    void getAuctions(boolean trash, @NonNull LoadAuctionsCallback callback);

    void getAuction(@NonNull String auctionId, @NonNull GetAuctionCallback callback);

    void saveAuction(@NonNull JSONObject auctionJson, @NonNull UpdateJsonFileCallback callback);

    void refreshData();

    void deleteAuction(String auctionId, @NonNull UpdateJsonFileCallback callback);

    void updateAuctionParam(@NonNull String auctionId, @NonNull String paramName, String value,
                            @NonNull UpdateJsonFileCallback callback);

    /**
     * Sets two fields of one auction in a single call, so pairs such as Bids and BidsCount are
     * written together.
     */
    void updateAuctionParam(@NonNull String auctionId, @NonNull String paramName, String value,
                            @NonNull String additionalParamName, String additionalValue,
                            @NonNull UpdateJsonFileCallback callback);

    void deleteAllTrashAuctions(@NonNull UpdateJsonFileCallback callback);
}
