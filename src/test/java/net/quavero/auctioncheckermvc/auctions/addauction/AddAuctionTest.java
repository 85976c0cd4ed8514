package net.quavero.auctioncheckermvc.auctions.addauction;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.TestApp;
import net.quavero.auctioncheckermvc.auctions.auctions.AuctionsActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static net.quavero.auctioncheckermvc.auctions.TestApp.context;
import static net.quavero.auctioncheckermvc.auctions.TestApp.ebayPage;
import static net.quavero.auctioncheckermvc.auctions.TestApp.idle;
import static net.quavero.auctioncheckermvc.auctions.TestApp.stored;
import static net.quavero.auctioncheckermvc.auctions.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 3 and 4: adding an auction from a shared link or the clipboard, and reporting a link.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAuctionTest {

    @Rule
    public TestApp.Sites sites = new TestApp.Sites();

    private static AddAuctionActivity share(String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        String target = context().getPackageManager().resolveActivity(share, 0).activityInfo.name;
        assertEquals(AddAuctionActivity.class.getName(), target);
        share.setClassName(context(), target);
        return Robolectric.buildActivity(AddAuctionActivity.class, share).setup().get();
    }

    private ActivityController<AuctionsActivity> list;
    private Intent add;
    private ActivityController<AddAuctionActivity> addScreen;

    private AddAuctionActivity addFromList() {
        list = Robolectric.buildActivity(AuctionsActivity.class).setup();
        idle();
        list.get().findViewById(R.id.fab_add_auctions).performClick();
        add = shadowOf(list.get()).getNextStartedActivity();
        addScreen = Robolectric.buildActivity(AddAuctionActivity.class, add).setup();
        return addScreen.get();
    }

    private static void waitForTitle(Activity activity, String title) throws Exception {
        TextView titleView = activity.findViewById(R.id.add_auction_title);
        waitUntil(() -> title.equals(titleView.getText().toString()));
    }

    @Test
    public void sharedLinkIsReadShownAndSaved() throws Exception {
        sites.page("www.ebay.com", "itm/123456", ebayPage("Old camera", "1,212.50"));
        AddAuctionActivity activity = share("www.ebay.com/itm/123456");
        waitForTitle(activity, "Old camera");

        assertEquals("1 212.50 US $", ((TextView) activity.findViewById(R.id.add_auction_price)).getText().toString());
        View fab = activity.findViewById(R.id.fab_add_auctions);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();

        assertEquals("Auction added", ShadowToast.getTextOfLatestToast());
        assertEquals(10, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        JSONObject saved = stored("123456");
        assertEquals("http://www.ebay.com/itm/123456", saved.getString("AuctionURL"));
        assertEquals("Old camera", saved.getString("Title"));
        assertEquals("1212.50", saved.getJSONObject("CurrentPrice").getString("Value"));
        assertEquals("US $", saved.getJSONObject("CurrentPrice").getString("CurrencyID"));
        assertEquals("Active", saved.getString("ListingStatus"));
        assertEquals(false, saved.getBoolean("Trash"));
    }

    @Test
    public void clipboardLinkIsReadAndSaved() throws Exception {
        sites.page("www.olx.pl", "oferta/bike.html",
                "<h1 class=\"brkword lheight28\">Bike</h1><div class=\"pricelabel tcenter\"><strong>900 zł</strong></div>");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "http://www.olx.pl/oferta/bike.html"));
        AddAuctionActivity activity = addFromList();
        waitForTitle(activity, "Bike");
        activity.findViewById(R.id.fab_add_auctions).performClick();

        assertEquals("Auction added", ShadowToast.getTextOfLatestToast());
        assertEquals("900", stored("http://www.olx.pl/oferta/bike.html").getJSONObject("BuyItNow").getString("Value"));
        int toasts = ShadowToast.shownToastCount();
        shadowOf(list.get()).receiveResult(add, shadowOf(activity).getResultCode(), null);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Auction added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkOfAnotherSiteIsCancelled() {
        AddAuctionActivity activity = share("http://example.com/item/1");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context().getString(R.string.is_correct_link)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyClipboardAsksForTheLinkOnce() {
        AddAuctionActivity activity = addFromList();

        assertEquals(context().getString(R.string.copy_auction_link), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        int toasts = ShadowToast.shownToastCount();
        list.pause().resume();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        addScreen.pause().stop().destroy();
        list.recreate();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void brokenLinkIsReportedOnTheSecondTap() throws Exception {
        AddAuctionActivity activity = share("http://www.ebay.com/itm/999");
        waitForTitle(activity, context().getString(R.string.cant_get_auction));
        TextView info = activity.findViewById(R.id.add_auction_report_info);
        assertEquals(View.GONE, info.getVisibility());

        activity.findViewById(R.id.add_auction_report).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrash").isEmpty());
        activity.findViewById(R.id.add_auction_report).performClick();

        assertEquals(context().getString(R.string.report_sent), info.getText().toString());
        assertEquals("report: Broken link: http://www.ebay.com/itm/999",
                ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
    }
}
