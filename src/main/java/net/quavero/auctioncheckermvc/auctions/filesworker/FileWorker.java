/*
 * Contract for keeping a JSON array in one app file: create it, overwrite it, empty it and read it
 * back.
 */
package net.quavero.auctioncheckermvc.auctions.filesworker;

import org.json.JSONArray;
import org.json.JSONException;

public interface FileWorker {
    void createJsonFile() throws JSONException;

    void writeJsonFile(JSONArray jsonArray);

    void clearFile();

    JSONArray readFileToJsonArray() throws JSONException;
}
