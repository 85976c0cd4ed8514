/*
 * Declares the lower-level service calls that the repository builds on, mirroring its operations.
 * Results come back through callbacks: one generic callback for loads and one string callback for
 * changes.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Defines the service API to access the auctions kept in the JSON file.
 */
public interface AuctionsServiceApi {

    /**
     * One callback type serves both the list load and the single load; T is the list or the
     * auction.
     */
    interface AuctionsServiceCallback<T> {

        void onLoaded(T auctions);
    }

    interface AuctionsServiceUpdateJsonFileCallback {

        void onUpdated(String msg);
    }

    void getAuctions(boolean trash, AuctionsServiceCallback<List<Auction>> callback);

    void getAuction(String auctionId, AuctionsServiceCallback<Auction> callback);

    void deleteAuction(String auctionId, AuctionsServiceUpdateJsonFileCallback callback);

    void updateAuctionParam(String auctionId, String paramName, String value,
                            AuctionsServiceUpdateJsonFileCallback callback);

    /**
     * Sets a second field in the same call as the first, so both changes land together.
     */
    void updateAuctionParam(String auctionId, String paramName, String value,
                            String additionalParamName, String additionalValue,
                            AuctionsServiceUpdateJsonFileCallback callback);

    void deleteAllTrashAuctions(AuctionsServiceUpdateJsonFileCallback callback);

    void saveAuction(JSONObject auction, AuctionsServiceUpdateJsonFileCallback callback);
}
