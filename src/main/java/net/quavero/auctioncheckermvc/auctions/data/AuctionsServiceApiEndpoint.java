/*
 * Carries out each stored-auction operation on an in-memory JSONArray of auction objects. Items
 * are found by their ItemID text, and the first match wins. Changes edit the caller's array and
 * its item objects in place; deleteFromTrash alone builds a new array. A refused or failed call
 * returns its message without writing the file. loadAuctionsToList turns the array into Auction
 * objects, filtered by the Trash flag.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules applied to the array of stored auctions: each call that changes it writes the whole
 * array back to the file and returns the message that the screens know.
 */
public class AuctionsServiceApiEndpoint {

    /**
     * Items are keyed by ItemID, so a later item with the same id replaces an earlier one. A
     * missing Trash flag counts as false, and entries that are not objects are skipped.
     */
    public static ArrayMap<String, Auction> loadAuctionsToList(JSONArray auctionsArray, boolean trash,
                                                               Context context) {
        ArrayMap<String, Auction> auctions = new ArrayMap<>();
        // A null array gives an empty map rather than null, so callers can always iterate the
        // result.
        if (auctionsArray == null) {
            return auctions;
        }
        for (int i = 0; i < auctionsArray.length(); i++) {
            JSONObject item = auctionsArray.optJSONObject(i);
            if (item != null && item.optBoolean("Trash") == trash) {
                auctions.put(item.optString("ItemID"), new Auction(item));
            }
        }
        return auctions;
    }

    public static String saveAuctions(JSONObject item, JSONArray auctionsArray, FileWorker fileWorker) {
        if (auctionsArray == null) {
            return "Failure";
        }
        // The checks run in order: an existing ItemID, then a completed listing, then a missing
        // price. The first one that applies names the refusal.
        if (indexOf(item.optString("ItemID"), auctionsArray) >= 0) {
            return "Auction exists";
        }
        if ("Completed".equals(item.optString("ListingStatus"))) {
            return "Completed";
        }
        // A price counts only in its object form with a Value. For example, CurrentPrice
        // {"Value":"-"} with BuyItNow {"Value":"150"} is still added.
        if (!hasAmount(item.optJSONObject("CurrentPrice")) && !hasAmount(item.optJSONObject("BuyItNow"))) {
            return "No price";
        }
        // The item joins the caller's array itself, so later edits to it also change what the
        // array holds.
        auctionsArray.put(item);
        fileWorker.writeJsonFile(auctionsArray);
        return "Auction added";
    }

    public static String updateAuction(String auctionId, String paramName, String value,
                                       JSONArray auctionsArray, FileWorker fileWorker) {
        return updateAuction(auctionId, paramName, value, null, null, auctionsArray, fileWorker);
    }

    public static String updateAuction(String auctionId, String paramName, String value,
                                       String additionalParamName, String additionalValue,
                                       JSONArray auctionsArray, FileWorker fileWorker) {
        // The id is matched against each item's ItemID text; an unknown or null id gives
        // "Failure".
        int index = indexOf(auctionId, auctionsArray);
        if (index < 0) {
            return "Failure";
        }
        try {
            JSONObject item = auctionsArray.getJSONObject(index);
            setParam(item, paramName, value);
            if (additionalParamName != null) {
                setParam(item, additionalParamName, additionalValue);
            }
        } catch (JSONException | NumberFormatException e) {
            return "Failure";
        }
        fileWorker.writeJsonFile(auctionsArray);
        if (paramName.equals("Trash")) {
            // Only "true", in any letter case, gives the trash message; any other value gives the
            // restore message.
            return Boolean.parseBoolean(value) ? "Auction moved to trash" : "Auction restores";
        }
        return "Auction updated";
    }

    public static String deleteAuction(String auctionId, JSONArray auctionsArray, FileWorker fileWorker) {
        int index = indexOf(auctionId, auctionsArray);
        if (index < 0) {
            return "Failure";
        }
        // Removes only the first item with this ItemID.
        auctionsArray.remove(index);
        fileWorker.writeJsonFile(auctionsArray);
        return "Auctions removed";
    }

    public static String deleteFromTrash(JSONArray auctionsArray, FileWorker fileWorker) {
        if (auctionsArray == null) {
            return "Failure";
        }
        // Keeps only items that are objects and not trashed. The caller's own array is left as it
        // was, so it still holds the trashed items unless it is reloaded.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < auctionsArray.length(); i++) {
            JSONObject item = auctionsArray.optJSONObject(i);
            if (item != null && !item.optBoolean("Trash")) {
                kept.put(item);
            }
        }
        fileWorker.writeJsonFile(kept);
        return "Auctions removed";
    }

    /**
     * Keeps the item's types: Trash a boolean, Bids an array, BidsCount a number, and a price kept
     * as {"Value", "CurrencyID"} gets its Value.
     */
    private static void setParam(JSONObject item, String name, String value) throws JSONException {
        // For example, ("Trash","true") stores the boolean true, and ("BidsCount","3") stores the
        // number 3.
        if (name.equals("Trash")) {
            item.put(name, Boolean.parseBoolean(value));
        } else if (name.equals("Bids")) {
            // A null value removes the Bids key, since put with null removes a key in org.json.
            item.put(name, value == null ? null : new JSONArray(value));
        } else if (name.equals("BidsCount")) {
            item.put(name, value == null ? 0 : Integer.parseInt(value));
        } else if (item.optJSONObject(name) != null) {
            item.getJSONObject(name).put("Value", value);
        } else {
            item.put(name, value);
        }
    }

    /**
     * A missing object, an empty Value or "-" all mean no price.
     */
    private static boolean hasAmount(JSONObject price) {
        if (price == null) {
            return false;
        }
        String value = price.optString("Value", "-");
        return !value.isEmpty() && !value.equals("-");
    }

    private static int indexOf(String auctionId, JSONArray auctionsArray) {
        if (auctionId == null || auctionsArray == null) {
            return -1;
        }
        for (int i = 0; i < auctionsArray.length(); i++) {
            JSONObject item = auctionsArray.optJSONObject(i);
            if (item != null && auctionId.equals(item.optString("ItemID"))) {
                return i;
            }
        }
        return -1;
    }
}
