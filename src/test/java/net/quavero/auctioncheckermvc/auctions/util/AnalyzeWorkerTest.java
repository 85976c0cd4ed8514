/*
 * Checks AnalyzeWorker's compare-and-write steps: setUp stores item 1 and keeps an Auction built
 * from the same JSON as the stored side. Each check compares an auction read from a site with the
 * stored one and writes changed fields to the file; checkAndUpdatePrice returns the change text
 * gathered so far, so the bids check must run before it for its part to appear. The worker is one
 * field per test object, so the change text keeps growing across calls until resetChangeInfo
 * clears it.
 */
package net.quavero.auctioncheckermvc.auctions.util;

import net.quavero.auctioncheckermvc.auctions.TestApp;
import net.quavero.auctioncheckermvc.auctions.data.Auction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.quavero.auctioncheckermvc.auctions.TestApp.context;
import static net.quavero.auctioncheckermvc.auctions.TestApp.item;
import static net.quavero.auctioncheckermvc.auctions.TestApp.store;
import static net.quavero.auctioncheckermvc.auctions.TestApp.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AnalyzeWorker's rules: what counts as a change, what is written, the text returned.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeWorkerTest {

    @Rule
    public TestApp.Sites sites = new TestApp.Sites();
    private Auction storedAuction;
    /**
     * Kept across calls within a test, so change text from earlier checks carries into later ones.
     */
    private final AnalyzeWorker worker = new AnalyzeWorker(context());

    @Before
    public void setUp() throws Exception {
        JSONObject item = item("1", "Camera", "Active", false);
        store(item);
        storedAuction = new Auction(item);
    }

    @Test
    public void changesAreWrittenAndReported() throws Exception {
        // The site side differs in title, status, price (10.00 to 12.00) and has one bid where the
        // stored item has none.
        JSONObject site = item("1", "Camera II", "Completed", false)
                .put("Bids", new JSONArray().put(new JSONObject().put("BidsPrice", "12.00").put("BidsDate", "today")));
        site.getJSONObject("CurrentPrice").put("Value", "12.00");
        Auction siteAuction = new Auction(site);

        worker.checkAndUpdateBids(siteAuction, storedAuction);
        String info = worker.checkAndUpdatePrice(siteAuction, storedAuction);
        worker.checkAndUpdateTitle(siteAuction, storedAuction);
        worker.checkAndUpdateStatus(siteAuction, storedAuction);
        worker.updateLastCheck(storedAuction);

        // The bids part is written by the earlier bids check; the price part gives old and new
        // value: "10.00 > 12.00".
        assertEquals("Bids: 1, Price: 10.00 > 12.00", info);
        JSONObject written = stored("1");
        assertEquals("12.00", written.getJSONObject("CurrentPrice").getString("Value"));
        assertEquals("today", written.getJSONArray("Bids").getJSONObject(0).getString("BidsDate"));
        assertEquals(1, written.get("BidsCount"));
        assertEquals("Camera II", written.getString("Title"));
        assertEquals("Completed", written.getString("ListingStatus"));
        // Only the shape of LastCheck is checked, since it is the time of the call.
        assertTrue(written.getString("LastCheck").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // After the reset, comparing the written item with itself gives empty change text.
        worker.resetChangeInfo();
        assertEquals("", worker.checkAndUpdatePrice(new Auction(written), new Auction(written)));
    }

    @Test
    public void sameOrMissingSiteValuesChangeNothing() throws Exception {
        JSONObject blank = new JSONObject().put("ItemID", "1");
        // No page is registered for this address, so this auction comes back unread.
        Auction unreadable = new Auction("http://www.ebay.com/itm/1", context());

        // Three site sides, equal, blank and unread, must each leave the stored item untouched and
        // give no change text.
        for (Auction siteAuction : new Auction[]{new Auction(item("1", "Camera", "Active", false)), new Auction(blank), unreadable}) {
            worker.checkAndUpdateBids(siteAuction, storedAuction);
            assertEquals("", worker.checkAndUpdatePrice(siteAuction, storedAuction));
            worker.checkAndUpdateTitle(siteAuction, storedAuction);
            worker.checkAndUpdateStatus(siteAuction, storedAuction);
        }

        // The file must still equal the original item, field for field.
        assertEquals(item("1", "Camera", "Active", false).toString(), stored("1").toString());
        // No LastCheck is written because updateLastCheck is never called here.
        assertFalse(stored("1").has("LastCheck"));
    }
}
