/*
 * Checks the rules of the stored auctions through AuctionsServiceApiImpl: each test resets the
 * state, builds a new api, writes or loads auctions, then checks the reported message and what
 * stored() reads back. Write calls report through one callback that appends every message to
 * results, so last() gives the newest and earlier ones stay behind it. load() wraps getAuctions
 * and idles the main looper before returning. getAuction is read right after the call without
 * idling, so its answer is already delivered when the call returns.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import net.quavero.auctioncheckermvc.auctions.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.quavero.auctioncheckermvc.auctions.TestApp.context;
import static net.quavero.auctioncheckermvc.auctions.TestApp.item;
import static net.quavero.auctioncheckermvc.auctions.TestApp.store;
import static net.quavero.auctioncheckermvc.auctions.TestApp.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the stored auctions, through AuctionsServiceApiImpl and the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionsStoreTest {

    private AuctionsServiceApiImpl api;
    /**
     * Messages in the order they were reported; never cleared within a test.
     */
    private final List<String> results = new ArrayList<>();
    private final AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback result =
            new AuctionsServiceApi.AuctionsServiceUpdateJsonFileCallback() {
                @Override
                public void onUpdated(String msg) {
                    results.add(msg);
                }
            };

    @Before
    public void setUp() throws Exception {
        // Reset runs before the api is built, and each test gets its own api object.
        TestApp.reset();
        api = new AuctionsServiceApiImpl(context());
    }

    private String last() {
        // Throws IndexOutOfBoundsException if no message has been reported yet.
        return results.get(results.size() - 1);
    }

    /**
     * The trash argument picks which side is loaded: only trashed auctions when true, only
     * untrashed ones when false.
     */
    private List<Auction> load(boolean trash) {
        final List<Auction> loaded = new ArrayList<>();
        api.getAuctions(trash, new AuctionsServiceApi.AuctionsServiceCallback<List<Auction>>() {
            @Override
            public void onLoaded(List<Auction> auctions) {
                loaded.addAll(auctions);
            }
        });
        // Idling lets a callback posted to the main looper run before the list is returned.
        TestApp.idle();
        return loaded;
    }

    @Test
    public void savingAddsOnceAndRefusesCompletedOrPriceless() throws Exception {
        api.saveAuction(item("1", "Camera", "Active", false), result);
        assertEquals("Auction added", last());
        // A second save with the same ItemID is refused with "Auction exists".
        api.saveAuction(item("1", "Camera", "Active", false), result);
        assertEquals("Auction exists", last());
        // A Completed auction is refused; the message is the status itself.
        api.saveAuction(item("2", "Lamp", "Completed", false), result);
        assertEquals("Completed", last());
        JSONObject priceless = item("3", "Desk", "Active", false);
        priceless.getJSONObject("CurrentPrice").put("Value", "-");
        api.saveAuction(priceless, result);
        // A current price of "-" is refused with "No price".
        assertEquals("No price", last());
        JSONObject buyItNowOnly = item("4", "Bike", "Active", false);
        buyItNowOnly.getJSONObject("CurrentPrice").remove("Value");
        buyItNowOnly.getJSONObject("BuyItNow").put("Value", "900");
        api.saveAuction(buyItNowOnly, result);
        // With no current price but a buy-it-now of 900 the save is accepted, so either price is
        // enough.
        assertEquals("Auction added", last());

        // Of the five saves only items 1 and 4 were added, so the file holds 2.
        assertEquals(2, stored().length());
    }

    @Test
    public void loadingFiltersByTrash() throws Exception {
        store(item("1", "Camera", "Active", false), item("2", "Lamp", "Active", true));

        // Each load is a fresh call; both sides hold exactly one auction.
        assertEquals("Camera", load(false).get(0).getTitle());
        assertEquals(1, load(false).size());
        assertEquals("Lamp", load(true).get(0).getTitle());
        assertEquals(1, load(true).size());
    }

    @Test
    public void updatesKeepTheItemsTypes() throws Exception {
        store(item("1", "Camera", "Active", false));

        // Values arrive as strings but are stored with the item's types: "true" and "false" become
        // booleans and the messages name the move to or out of the trash.
        api.updateAuctionParam("1", "Trash", "true", result);
        assertEquals("Auction moved to trash", last());
        assertEquals(true, stored("1").get("Trash"));
        api.updateAuctionParam("1", "Trash", "false", result);
        assertEquals("Auction restores", last());
        assertEquals(false, stored("1").get("Trash"));
        // A price update replaces only Value inside CurrentPrice; CurrencyID stays as it was.
        api.updateAuctionParam("1", "CurrentPrice", "12.00", result);
        assertEquals("Auction updated", last());
        assertEquals("12.00", stored("1").getJSONObject("CurrentPrice").getString("Value"));
        assertEquals("US $", stored("1").getJSONObject("CurrentPrice").getString("CurrencyID"));
        // The two-pair form writes two fields in one call: Bids becomes a JSON array and BidsCount
        // the integer 1.
        api.updateAuctionParam("1", "Bids", "[{\"BidsPrice\":\"12\",\"BidsDate\":\"today\"}]", "BidsCount", "1", result);
        assertEquals("Auction updated", last());
        assertEquals("12", stored("1").getJSONArray("Bids").getJSONObject(0).getString("BidsPrice"));
        assertEquals(1, stored("1").get("BidsCount"));
        api.updateAuctionParam("1", "LastCheck", "2026-12-17 10:00:00", result);
        assertEquals("2026-12-17 10:00:00", stored("1").getString("LastCheck"));

        // An id not in the file gives "Failure".
        api.updateAuctionParam("9", "Title", "x", result);
        assertEquals("Failure", last());
    }

    @Test
    public void deletingOneOrTheWholeTrash() throws Exception {
        store(item("1", "Camera", "Active", true), item("2", "Lamp", "Active", true), item("3", "Desk", "Active", false));

        api.deleteAuction("1", result);
        assertEquals("Auctions removed", last());
        // The id is already gone, so the second delete fails.
        api.deleteAuction("1", result);
        assertEquals("Failure", last());
        // Removes the one trashed auction left, leaving only item 3 from the three stored.
        api.deleteAllTrashAuctions(result);
        assertEquals("Auctions removed", last());

        JSONArray left = stored();
        assertEquals(1, left.length());
        assertEquals("3", left.getJSONObject(0).getString("ItemID"));
    }

    @Test
    public void storedFormFillsMissingFieldsAndFindsOnlyUntrashed() throws Exception {
        // Item 1 is stored with only ItemID and Trash; item 2 is in the trash.
        store(new JSONObject().put("ItemID", "1").put("Trash", false), item("2", "Lamp", "Active", true));
        final List<Auction> found = new ArrayList<>();
        AuctionsServiceApi.AuctionsServiceCallback<Auction> collect = new AuctionsServiceApi.AuctionsServiceCallback<Auction>() {
            @Override
            public void onLoaded(Auction auction) {
                found.add(auction);
            }
        };
        api.getAuction("1", collect);
        api.getAuction("2", collect);

        Auction auction = found.get(0);
        // Every missing text field is filled with "-".
        for (String text : new String[]{auction.getTitle(), auction.getUrl(), auction.getStatus(), auction.getPrice(),
                auction.getBuyItNow(), auction.getCurrency(), auction.getEndTime(), auction.getPicture(),
                auction.getSeller(), auction.getSellerPhone(), auction.getSellerType(), auction.getSellerReview(),
                auction.getAddress(), auction.getCondition(), auction.getCarYear(), auction.getCarMilage(),
                auction.getCarPetrol(), auction.getCarPower(), auction.getCarEngine(), auction.getLastCheck()}) {
            assertEquals("-", text);
        }
        // Missing bids become an empty array, not null.
        assertEquals(0, auction.getBids().length());
        assertFalse(auction.getTrash());
        // The trashed auction is not found, so the callback receives null.
        assertNull(found.get(1));
    }

    @Test
    public void auctionWithoutStatusSortsLastWhateverItsPlace() throws Exception {
        // Built from text that is not an address, so it has no status.
        Auction unread = new Auction("no link", context());
        Auction stored = new Auction(item("1", "Camera", "Active", false).put("EndTime", "-"));
        List<Auction> first = new ArrayList<>(Arrays.asList(unread, stored));
        List<Auction> last = new ArrayList<>(Arrays.asList(stored, unread));
        // Both orders are sorted so the outcome can't depend on where the statusless auction
        // starts.
        api.sortAuctions(first);
        api.sortAuctions(last);

        assertSame(stored, first.get(0));
        assertSame(stored, last.get(0));
    }

    @Test
    public void endTimeGivesTheTimeLeft() throws Exception {
        // Lamp's end time has a date but no clock time.
        store(item("1", "Camera", "Active", false), item("2", "Lamp", "Active", false).put("EndTime", "2030-01-01"));
        List<Auction> auctions = load(false);

        assertEquals("Lamp", auctions.get(0).getTitle());
        // The date-only end time gives a time difference of 0 but a positive short difference, and
        // it sorts first; Camera's full end time gives both positive.
        assertEquals(0, auctions.get(0).getTimeDiff());
        assertTrue(auctions.get(0).getShortDiff() > 0);
        assertTrue(auctions.get(1).getTimeDiff() > 0 && auctions.get(1).getShortDiff() > 0);
    }
}
