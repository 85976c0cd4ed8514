package net.quavero.auctioncheckermvc.auctions;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.quavero.auctioncheckermvc.auctions.data.AuctionRepositories;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloaderImpl;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorkerImpl;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import sites.ListingSites;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: a fresh app state, the stored file, the listing sites' stand-in and
 * waiting for the work that the app runs off the main thread.
 */
public class TestApp {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's statics outlive one test's Application: start each test from a clean state.
     */
    public static void reset() throws Exception {
        Field repository = AuctionRepositories.class.getDeclaredField("repository");
        repository.setAccessible(true);
        repository.set(null, null);
        // Receivers of an earlier test's screens, which no test closes, would hear this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        StaticWorker.shouldStopBgChecking = false;
        StaticWorker.backgroundRunning = false;
        StaticWorker.foregroundCheckingRunning = false;
        StaticWorker.shouldStopForegroundChecking = false;
        AuctionDownloaderImpl.PATH = null;
    }

    /** A stored auction as the add screen writes it, at http://www.ebay.com/itm/ID. */
    public static JSONObject item(String id, String title, String status, boolean trash) throws JSONException {
        return new JSONObject()
                .put("ItemID", id)
                .put("Title", title)
                .put("AuctionURL", "http://www.ebay.com/itm/" + id)
                .put("ListingStatus", status)
                .put("Trash", trash)
                .put("EndTime", "2030-01-01 12:00:00")
                .put("Bids", new JSONArray())
                .put("BidsCount", 0)
                .put("CurrentPrice", new JSONObject().put("Value", "10.00").put("CurrencyID", "US $"))
                .put("BuyItNow", new JSONObject().put("CurrencyID", "US $"));
    }

    public static void store(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        new FileWorkerImpl(context()).writeJsonFile(array);
    }

    public static JSONArray stored() throws JSONException {
        return new FileWorkerImpl(context()).readFileToJsonArray();
    }

    public static JSONObject stored(String id) throws JSONException {
        JSONArray array = stored();
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("ItemID").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A fresh app state for each test, with the listing sites' stand-in serving a folder of its
     * own: the app's HTTP goes to it.
     */
    public static class Sites extends TemporaryFolder {
        private ListingSites sites;

        @Override
        protected void before() throws Throwable {
            super.before();
            reset();
            sites = ListingSites.start(getRoot());
        }

        @Override
        protected void after() {
            sites.stop();
            super.after();
        }

        /** Keeps PAGE as what the stand-in answers for http://HOST/PATH. */
        public void page(String host, String path, String page) throws IOException {
            File file = new File(new File(getRoot(), host), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A running eBay listing as the stand-in keeps it. */
    public static String ebayPage(String title, String price) {
        return "<h1 id=\"itemTitle\">" + title + "</h1><span id=\"prcIsum_bidPrice\">US $" + price
                + "</span><a id=\"bidBtn_btn\">Bid</a>";
    }

    /** Runs the main looper (and its clock, a little) until CONDITION holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The row at POSITION of a laid-out list. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
