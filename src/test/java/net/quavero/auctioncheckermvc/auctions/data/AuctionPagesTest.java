/*
 * Checks how Auction reads a listing page for each supported site: read registers a small HTML
 * page for a host and path with the Sites rule, then builds an Auction from the matching http
 * address, which reads the page while it is constructed. assertAuction compares the common fields
 * and requires the error text "-", meaning the page was read without error. Across the tests, eBay
 * keeps its numeric item id while the other sites use the whole address as id; fixed-price sites
 * report price "-" and put the amount, with grouping spaces and dots removed, into buy-it-now.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import net.quavero.auctioncheckermvc.auctions.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static net.quavero.auctioncheckermvc.auctions.TestApp.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * One small page per site, read through Auction(url) and the sites' stand-in: what the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionPagesTest {

    @Rule
    public TestApp.Sites sites = new TestApp.Sites();

    /**
     * The page must be registered before the constructor runs, because the constructor does the
     * reading.
     */
    private Auction read(String host, String path, String page) throws IOException {
        sites.page(host, path, page);
        return new Auction("http://" + host + "/" + path, context());
    }

    /**
     * The last check ties every successful parse to an error text of "-", the opposite of the
     * unreadable-page test.
     */
    private static void assertAuction(Auction auction, String title, String itemId, String price,
                                      String buyItNow, String currency, String status, String endTime) {
        assertEquals(title, auction.getTitle());
        assertEquals(itemId, auction.getItemId());
        assertEquals(price, auction.getPrice());
        assertEquals(buyItNow, auction.getBuyItNow());
        assertEquals(currency, auction.getCurrency());
        assertEquals(status, auction.getStatus());
        assertEquals(endTime, auction.getEndTime());
        assertEquals("-", auction.getError());
    }

    @Test
    public void ebay() throws Exception {
        // The bid history is a second page on the offers host with the item id in the query,
        // holding one bid row: bidder, price and date.
        sites.page("offer.ebay.com", "ws/eBayISAPI.dll?ViewBids&item=123456",
                "<div><div class=\"onheadNav\">Bidder</div><div>US $12.50</div><div>Dec-10-30 10:00:00 PST</div><div>end</div></div>");
        Auction auction = read("www.ebay.com", "itm/123456",
                "<h1 id=\"itemTitle\">Old camera</h1><span id=\"prcIsum_bidPrice\">US $12.50</span>"
                        + "<a id=\"bidBtn_btn\">Bid</a><a id=\"vi-VR-bid-lnk\">1 bid</a>"
                        + "<div><span><span id=\"vi-cdown_timeLeft\">3d</span></span><span>(Dec 24, 2030 10:00:00 PST)</span></div>");

        // A fixed instant formatted in the default time zone, so the expected text moves with that
        // zone just as the parsed end time must.
        String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1924365600000L));
        // An eBay auction reports buy-it-now as null, not "-".
        assertAuction(auction, "Old camera", "123456", "12.50", null, "US $", "Active", endTime);
        assertEquals(1, auction.getBidsCount());
        assertEquals("US $12.50", auction.getBids().getJSONObject(0).getString("BidsPrice"));
        assertEquals("Dec-10-30 10:00:00 PST", auction.getBids().getJSONObject(0).getString("BidsDate"));
    }

    @Test
    public void ebayKleinanzeigen() throws Exception {
        Auction auction = read("www.ebay-kleinanzeigen.de", "s-anzeige/golf/777",
                "<h1 id=\"viewad-title\">Golf</h1><h2 id=\"viewad-price\">Preis: 12.500 €</h2>"
                        + "<span id=\"viewad-locality\">Berlin</span>");

        // "12.500 €" becomes buy-it-now "12500" with currency "€"; with no end time on the page
        // the end time is "-".
        assertAuction(auction, "Golf", "http://www.ebay-kleinanzeigen.de/s-anzeige/golf/777", "-", "12500", "€", "Active", "-");
        assertEquals("Berlin", auction.getAddress());
        // This site gives no bid history, so getBids is null.
        assertNull(auction.getBids());
    }

    @Test
    public void allegro() throws Exception {
        Auction auction = read("allegro.pl", "oferta-123",
                "<meta property=\"og:title\" content=\"Rower\"><div class=\"price below\">1 200 zł</div>"
                        + "<input id=\"bid\"><time datetime=\"2030-05-01T10:00:00.000\"></time>"
                        + "<div id=\"history\"><div class=\"row body\"><div>jan</div><div>1 200 zł</div><div>2030-04-30</div></div></div>");

        // "1 200 zł" becomes the auction price "1200"; the ISO datetime attribute becomes the
        // space-separated form without the "T" and the milliseconds.
        assertAuction(auction, "Rower", "http://allegro.pl/oferta-123", "1200", "-", "zł", "Active", "2030-05-01 10:00:00");
        assertEquals(1, auction.getBidsCount());
        // Each history row's third cell becomes the bid's date.
        assertEquals("2030-04-30", auction.getBids().getJSONObject(0).getString("BidsDate"));
    }

    @Test
    public void olx() throws Exception {
        Auction auction = read("www.olx.pl", "oferta/bike.html",
                "<h1 class=\"brkword lheight28\">Bike</h1><div class=\"pricelabel tcenter\"><strong>2 500 zł</strong></div>");

        // "2 500 zł" becomes "2500" in buy-it-now.
        assertAuction(auction, "Bike", "http://www.olx.pl/oferta/bike.html", "-", "2500", "zł", "Active", "-");
    }

    @Test
    public void otomoto() throws Exception {
        Auction auction = read("www.otomoto.pl", "oferta/audi.html",
                "<section class=\"offer-header\"><div class=\"offer-header__row\"><h1 class=\"offer-title\">Audi</h1>"
                        + "<div class=\"offer-price\"><span class=\"offer-price__number\">45 900 PLN</span></div></div></section>"
                        + "<span class=\"offer-params__label\">Rok produkcji</span><div>2015</div>");

        assertAuction(auction, "Audi", "http://www.otomoto.pl/oferta/audi.html", "-", "45900", "PLN", "Active", "-");
        // The car year is the text of the element that follows the "Rok produkcji" label.
        assertEquals("2015", auction.getCarYear());
    }

    @Test
    public void gratka() throws Exception {
        Auction auction = read("gratka.pl", "moto/ogloszenie/55",
                "<div id=\"naglowek-karty\"><h1>Fiat</h1></div><div id=\"cenaOgl\"><span class=\"wlasciwa\">35 000 zł</span></div>"
                        + "<table><tr><td>Moc</td><td>150 KM</td></tr><tr><td>Przebieg</td></tr></table><p><span>Rodzaj paliwa</span></p>");

        assertAuction(auction, "Fiat", "http://gratka.pl/moto/ogloszenie/55", "-", "35000", "zł", "Active", "-");
        // Power comes from the table cell next to its label; the mileage row has no value cell and
        // the fuel label has no value, so both come back null.
        assertEquals("150 KM", auction.getCarPower());
        assertNull(auction.getCarMilage());
        assertNull(auction.getCarPetrol());
    }

    @Test
    public void mobileDe() throws Exception {
        Auction auction = read("suchen.mobile.de", "fahrzeuge/details.html?id=42",
                "<h1 id=\"rbt-ad-title\">BMW 320d</h1><span class=\"h3 rbt-prime-price\">12.500 €</span>");

        // "12.500 €" becomes "12500", the same treatment as the other German site.
        assertAuction(auction, "BMW 320d", "http://suchen.mobile.de/fahrzeuge/details.html?id=42", "-", "12500", "€", "Active", "-");
    }

    @Test
    public void autoScout24() throws Exception {
        Auction auction = read("www.autoscout24.de", "angebote/golf-123",
                "<div class=\"page-header\"><div><h1>VW Golf</h1></div></div><input class=\"price\" value=\"9990\">"
                        + "<p data-test=\"price\">€ 9.990,-</p>");

        // Both the input's value and the visible price text give 9990, so either source meets this
        // expectation.
        assertAuction(auction, "VW Golf", "http://www.autoscout24.de/angebote/golf-123", "-", "9990", "€", "Active", "-");
    }

    @Test
    public void endedListingIsCompleted() throws Exception {
        // A page with a title and nothing else gives the status Completed.
        Auction auction = read("allegro.pl", "oferta-9", "<meta property=\"og:title\" content=\"Lampa\">");

        assertEquals("Completed", auction.getStatus());
    }

    @Test
    public void unreadablePageLeavesTitleNullAndSaysWhy() {
        // No page is registered for this path, so reading fails: the title stays null and the
        // error text is something other than "-".
        Auction auction = new Auction("http://www.ebay.com/itm/404", context());

        assertNull(auction.getTitle());
        assertNotEquals("-", auction.getError());
    }
}
