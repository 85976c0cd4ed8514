/*
 * Serves auctions to callers by rereading the JSON file on every call and handing results to
 * callbacks. Each method first calls getAuctionsFromFile and passes the array to
 * AuctionsServiceApiEndpoint, which builds an id-keyed map for reads or applies a change through
 * mFileWorker for writes, and the endpoint's response string goes to onUpdated. The parsed array
 * and the map are kept in static fields, so every instance shares them and each load replaces
 * them. Only getAuctions defers its work through a Handler; the other methods call back before
 * returning.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorker;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorkerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the data source that reads and writes auctions through the JSON file.
 */
public class AuctionsServiceApiImpl implements AuctionsServiceApi {

    private final static String TAG = "AuctionsServiceApiImpl ";

    /**
     * A zero delay still posts the load to the message queue, so getAuctions returns before
     * onLoaded runs.
     */
    private static final int SERVICE_LATENCY_IN_MILLIS = 0;

    private static ArrayMap<String, Auction> AUCTIONS_SERVICE_DATA;
    private static JSONArray AUCTIONS_JSON_ARRAY;
    final FileWorker mFileWorker;
    private Context context;


    public AuctionsServiceApiImpl(Context context) {
        this.context = context;
        mFileWorker = new FileWorkerImpl(context);


    }


    /**
     * Returns null when the file content cannot be parsed as a JSON array, and that null is what
     * the endpoint methods then receive.
     */
    private JSONArray getAuctionsFromFile() {

        JSONArray array = null;
        try {
            AUCTIONS_JSON_ARRAY = mFileWorker.readFileToJsonArray();
            array = AUCTIONS_JSON_ARRAY;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, and the callback runs on that same thread.
     */
    @Override
    public void getAuctions(final boolean trash, final AuctionsServiceCallback callback) {
        // Load on the handler's looper after the configured delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AUCTIONS_SERVICE_DATA = AuctionsServiceApiEndpoint.loadAuctionsToList(
                        getAuctionsFromFile(), trash, context);
                List<Auction> auctions = new ArrayList<>(AUCTIONS_SERVICE_DATA.values());
                sortAuctions(auctions);
                callback.onLoaded(auctions);
            }
        }, SERVICE_LATENCY_IN_MILLIS);
    }

    /**
     * Orders by status, and within equal statuses by end time, by sorting twice: Collections.sort
     * is stable, so the second sort by status keeps the end-time order from the first. Example:
     * statuses A, A, B with end times 2, 1, "-" end as A/1, A/2, B/"-".
     */
    public void sortAuctions(List<Auction> auctions) {

        // Auctions with a real end time come first and are compared as strings, so the order is
        // lexicographic ("10:00" before "9:00"); a null or "-" end time sorts after them, and two
        // such auctions tie.
        Collections.sort(auctions, new Comparator<Auction>() {
            @Override
            public int compare(Auction t, Auction t1) {
                if (t1.getEndTime() != null && !t1.getEndTime().equals("-")) {
                    if (t.getEndTime() != null && !t.getEndTime().equals("-")) {
                        return t.getEndTime().compareTo(t1.getEndTime());
                    } else {
                        return 1;
                    }
                } else if (t.getEndTime() != null && !t.getEndTime().equals("-")) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        Collections.sort(auctions, new Comparator<Auction>() {
            @Override
            public int compare(Auction t, Auction t1) {

                // An auction without a status goes after every auction that has one.
                if (t.getStatus() != null && t1.getStatus() != null) {
                    return t.getStatus().compareTo(t1.getStatus());
                } else {
                    return t.getStatus() != null ? -1 : t1.getStatus() != null ? 1 : 0;
                }
            }
        });
    }

    /**
     * Unlike getAuctions this runs synchronously, always loads with trash set to false, and passes
     * null to onLoaded when no auction has the given id, since ArrayMap.get returns null for a
     * missing key.
     */
    @Override
    public void getAuction(final String auctionJsonId, final AuctionsServiceCallback callback) {

        AUCTIONS_SERVICE_DATA = AuctionsServiceApiEndpoint.loadAuctionsToList(
                getAuctionsFromFile(), false, context);
        final Auction auction = AUCTIONS_SERVICE_DATA.get(auctionJsonId);
        callback.onLoaded(auction);


    }

    @Override
    public void deleteAuction(final String auctionId,
                              final AuctionsServiceUpdateJsonFileCallback callback) {
        Log.d(TAG, "deleteAuction: " + auctionId);

        final String updateResponse = AuctionsServiceApiEndpoint.deleteAuction(auctionId,
                getAuctionsFromFile(), mFileWorker);
        callback.onUpdated(updateResponse);
    }

    @Override
    public void updateAuctionParam(final String auctionId, final String paramName,
                                   final String value,
                                   final AuctionsServiceUpdateJsonFileCallback callback) {

        final String updateResponse = AuctionsServiceApiEndpoint.updateAuction(
                auctionId, paramName, value, getAuctionsFromFile(), mFileWorker);
        callback.onUpdated(updateResponse);

    }

    @Override
    public void updateAuctionParam(final String auctionId, final String paramName,
                                   final String value, final String additionalParamName, final String additionalValue,
                                   final AuctionsServiceUpdateJsonFileCallback callback) {

        final String updateResponse = AuctionsServiceApiEndpoint.updateAuction(
                auctionId, paramName, value, additionalParamName, additionalValue,
                getAuctionsFromFile(), mFileWorker);
        callback.onUpdated(updateResponse);
    }

    @Override
    public void deleteAllTrashAuctions(final AuctionsServiceUpdateJsonFileCallback callback) {

        final String updateResponse = AuctionsServiceApiEndpoint.deleteFromTrash(
                getAuctionsFromFile(), mFileWorker);
        callback.onUpdated(updateResponse);
    }

    @Override
    public void saveAuction(final JSONObject auction, final AuctionsServiceUpdateJsonFileCallback callback) {

        final String saveResponse = AuctionsServiceApiEndpoint.saveAuctions(auction,
                getAuctionsFromFile(), mFileWorker);
        callback.onUpdated(saveResponse);
    }
}
