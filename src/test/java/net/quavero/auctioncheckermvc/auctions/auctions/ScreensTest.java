/*
 * Drives the app's screens under Robolectric the way the app starts them: each test writes
 * auctions with store, builds an activity through setup() and idle(), then reads views, clicks
 * them and checks the next started intent, the latest toast and what stored() reads back. The
 * helpers startList, startDetail and next always idle the main looper after setup, so work queued
 * during start has run before any assertion. The fourth argument of item is the trash flag, which
 * decides whether an auction shows on the main list or on the trash screen.
 */
package net.quavero.auctioncheckermvc.auctions.auctions;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.aboutus.AboutUsActivity;
import net.quavero.auctioncheckermvc.auctions.auctiondetail.AuctionDetailActivity;
import net.quavero.auctioncheckermvc.auctions.trashauctions.TrashAuctionsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import net.quavero.auctioncheckermvc.auctions.TestApp;

import static net.quavero.auctioncheckermvc.auctions.TestApp.idle;
import static net.quavero.auctioncheckermvc.auctions.TestApp.item;
import static net.quavero.auctioncheckermvc.auctions.TestApp.row;
import static net.quavero.auctioncheckermvc.auctions.TestApp.store;
import static net.quavero.auctioncheckermvc.auctions.TestApp.stored;
import static net.quavero.auctioncheckermvc.auctions.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 5, 8, 9, 10 and 14: the screens, started as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Applied around every test; the picture test also asks it for a folder named after the image
     * host, to hold the file the detail screen loads.
     */
    @Rule
    public TestApp.Sites sites = new TestApp.Sites();

    /**
     * setup() runs create, start, postCreate, resume and visible in that order; idle() then drains
     * the main looper so the list the activity loads is bound before the caller reads it.
     */
    private static AuctionsActivity startList() {
        AuctionsActivity activity = Robolectric.buildActivity(AuctionsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the intent the previous screen fired, checks its target class, then builds that
     * activity from the same intent so its extras arrive. If nothing was started, getComponent on
     * a null intent throws instead of failing the assertion.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens details directly with the AUCTION_ID extra, the same key a row tap puts on its intent
     * (see the tap test).
     */
    private static AuctionDetailActivity startDetail(String auctionId) {
        Intent intent = new Intent(TestApp.context(), AuctionDetailActivity.class).putExtra("AUCTION_ID", auctionId);
        AuctionDetailActivity activity = Robolectric.buildActivity(AuctionDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStoredAuctionsWithCountdown() throws Exception {
        // Two auctions are stored but item 2 is in the trash, so the list must hold exactly one
        // row.
        store(item("1", "Old camera", "Active", false), item("2", "Lamp", "Active", true));
        AuctionsActivity activity = startList();

        RecyclerView list = activity.findViewById(R.id.auctions_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Old camera", text(row, R.id.auctions_title));
        assertEquals("ebay.com", text(row, R.id.auctions_host_name));
        // The list row writes value and currency with no space between them, while the detail
        // screen puts a space in (see the details test).
        assertEquals("10.00US $", text(row, R.id.auctions_price));
        assertEquals(View.GONE, row.findViewById(R.id.auctions_buy_it_now_ll).getVisibility());
        assertEquals("2030-01-01 12:00:00", text(row, R.id.auctions_end_time));
        // The time left depends on the clock when the test runs, so only its shape is checked:
        // days, then hours, minutes and seconds as two digits each.
        assertTrue(text(row, R.id.auctions_left_time).matches("\\d+d \\d\\d:\\d\\d:\\d\\d"));
        // With at least one auction shown, both the help text and the loading overlay are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_help_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.auctions_loader_rl).getVisibility());
    }

    @Test
    public void tappingARowOpensItsDetailsButNotWhileTheTimerRebinds() throws Exception {
        store(item("1", "Old camera", "Active", false));
        AuctionsActivity activity = startList();
        RecyclerView list = activity.findViewById(R.id.auctions_list);
        View row = row(list, 0);

        // notifyDataSetChanged makes the bound rows stale; a click on the row view fetched before
        // it must start nothing.
        list.getAdapter().notifyDataSetChanged();
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Fetching row 0 again gives the rebound row, and its click opens details carrying the
        // auction's id.
        row(list, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuctionDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("AUCTION_ID"));
    }

    @Test
    public void leftListHearsNoMoreBroadcastsAndStopsItsTimer() {
        // Kept as a controller so the test can step the activity through pause, stop and destroy
        // itself.
        ActivityController<AuctionsActivity> list = Robolectric.buildActivity(AuctionsActivity.class).setup();
        idle();
        TextView toolbarInfo = list.get().findViewById(R.id.toolbar_info);
        list.pause().stop().destroy();

        // LocalBroadcastManager delivers through a main-looper handler, so the idleFor below is
        // what would deliver this broadcast if a receiver were still registered.
        LocalBroadcastManager.getInstance(list.get()).sendBroadcast(new Intent("start-update-auctions").putExtra("count", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // An empty toolbar text shows that no receiver reacted to the count of 2.
        assertEquals("", toolbarInfo.getText().toString());
        // Duration.ZERO here means nothing is left queued on the main looper, so the countdown's
        // repeating task was removed when the screen was destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void emptyListShowsHelp() {
        // Nothing is stored, so the list is empty and the help view must be shown.
        AuctionsActivity activity = startList();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_help_info).getVisibility());
    }

    @Test
    public void detailsShowStoredFieldsPictureAndBids() throws Exception {
        // Copies the app's own picture into the host folder as 5.png, the path named in
        // PictureURL, so loading the picture finds a real image file.
        Files.copy(Paths.get("src/main/res/drawable/no_img.png"), sites.newFolder("i.ebayimg.com").toPath().resolve("5.png"));
        store(item("5", "Camera", "Active", false).put("Seller", "anna").put("PictureURL", "http://i.ebayimg.com/5.png")
                .put("Bids", new JSONArray().put(new JSONObject().put("BidsPrice", "US $10.00").put("BidsDate", "Dec-10-29 10:00:00 PST"))));
        AuctionDetailActivity activity = startDetail("5");

        assertEquals("Camera", text(activity.getWindow().getDecorView(), R.id.auction_detail_title));
        // One stored bid yields the count text "1 bids"; the status Active selects the green_dot
        // drawable.
        assertEquals("10.00 US $", text(activity.getWindow().getDecorView(), R.id.auction_detail_price));
        assertEquals("1 bids", text(activity.getWindow().getDecorView(), R.id.auction_detail_bids_count));
        assertEquals("anna", text(activity.getWindow().getDecorView(), R.id.auction_detail_seller));
        ImageView active = activity.findViewById(R.id.auction_detail_active);
        assertEquals(R.drawable.green_dot, shadowOf(active.getDrawable()).getCreatedFromResId());
        ListView bids = activity.findViewById(R.id.auction_detail_bids_list);
        // The first bid row is built by calling the adapter directly instead of reading the
        // ListView's children.
        View bid = bids.getAdapter().getView(0, null, bids);
        assertEquals("US $10.00", text(bid, R.id.auction_detail_bids_price));
        final ImageView picture = activity.findViewById(R.id.auction_detail_image);
        final ImageView background = activity.findViewById(R.id.auction_detail_image_bg);
        // The picture and its background arrive after the screen starts, so waitUntil polls until
        // both image views hold a drawable.
        waitUntil(() -> picture.getDrawable() != null && background.getDrawable() != null);
    }

    @Test
    public void trashFromRowAndTrashAndRestoreFromDetails() throws Exception {
        store(item("1", "Camera", "Active", false), item("2", "Lamp", "Active", false));
        AuctionsActivity activity = startList();
        RecyclerView list = activity.findViewById(R.id.auctions_list);
        // The row's trash icon writes the flag to the file; idle() lets the list reload, which
        // drops the row and leaves one.
        row(list, 0).findViewById(R.id.auctions_trash).performClick();
        idle();

        assertTrue(stored("1").getBoolean("Trash"));
        assertEquals("Auction moved to trash", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());

        AuctionDetailActivity detail = startDetail("2");
        // On the detail screen the write is finished when performClick returns, because stored()
        // is read right after with no idle().
        detail.findViewById(R.id.auction_detail_trash).performClick();
        assertTrue(stored("2").getBoolean("Trash"));
        assertEquals("Auction moved to trash", ShadowToast.getTextOfLatestToast());
        // The update button stays enabled after the auction is moved to the trash.
        assertTrue(detail.findViewById(R.id.auction_detail_update).isEnabled());
        detail.findViewById(R.id.auction_detail_restore).performClick();
        assertFalse(stored("2").getBoolean("Trash"));
        assertEquals("Auction restores", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trashScreenRestoresDeletesAndEmpties() throws Exception {
        // Four stored, three of them in the trash; the trash screen must list those three.
        store(item("1", "Camera", "Active", true), item("2", "Lamp", "Active", true),
                item("3", "Bike", "Active", true), item("4", "Desk", "Active", false));
        AuctionsActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_trash);
        TrashAuctionsActivity trash = next(activity, TrashAuctionsActivity.class);
        RecyclerView list = trash.findViewById(R.id.trash_auctions_list);
        assertEquals(3, list.getAdapter().getItemCount());

        // Restoring row 0 takes it out of the trash list (3 to 2) but keeps it in the file.
        row(list, 0).findViewById(R.id.auctions_trash_restore).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Auction restored", ShadowToast.getTextOfLatestToast());
        // The title is saved before deleting so the file can later be checked for its absence.
        String deleted = ((TextView) row(list, 0).findViewById(R.id.auctions_trash_title)).getText().toString();
        row(list, 0).findViewById(R.id.auctions_trash_trash).performClick();
        idle();
        // Deleting from the trash removes the auction from the file too: 4 stored become 3.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Auctions removed", ShadowToast.getTextOfLatestToast());
        assertEquals(3, stored().length());

        trash.findViewById(R.id.fab_trash_auctions).performClick();
        // The floating button shows a confirmation dialog; the cast requires it to be a support
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Emptying the trash removes the one trashed auction still left, so 3 become 2: the
        // restored one and the one never trashed, and none keeps Trash true.
        assertEquals(2, stored().length());
        assertFalse(stored().toString().contains("\"Trash\":true"));
        assertFalse(stored().toString().contains(deleted));
    }

    @Test
    public void siteIconsOpenTheListingsPage() throws Exception {
        store(item("1", "Camera", "Active", false));
        AuctionsActivity activity = startList();
        // The site icon fires an ACTION_VIEW intent whose address is built from the item id 1.
        row((RecyclerView) activity.findViewById(R.id.auctions_list), 0).findViewById(R.id.auctions_site).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.ebay.com/itm/1", view.getDataString());

        AuctionDetailActivity detail = startDetail("1");
        detail.findViewById(R.id.auction_detail_site).performClick();
        assertEquals("http://www.ebay.com/itm/1", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void siteIconsOfAnAuctionWithoutLinkOpenNothing() throws Exception {
        // An AuctionURL of "-" marks an auction without a link.
        store(item("1", "Camera", "Active", false).put("AuctionURL", "-"));
        // With checkActivities on, Robolectric throws if an intent matches no activity, so the
        // test fails if either click fires a view intent at all.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AuctionsActivity activity = startList();
        row((RecyclerView) activity.findViewById(R.id.auctions_list), 0).findViewById(R.id.auctions_site).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        AuctionDetailActivity detail = startDetail("1");
        detail.findViewById(R.id.auction_detail_site).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void menuOpensAbout() {
        AuctionsActivity activity = startList();
        // next() checks that the menu item started the About screen and starts it with that
        // intent.
        shadowOf(activity).clickMenuItem(R.id.menu_about);

        assertNotNull(next(activity, AboutUsActivity.class));
    }
}
