/*
 * Turns a downloaded listing page and its URL into a map of string fields such as ItemID, Title,
 * CurrentPrice, BuyItNow, Seller, EndTime and ListingStatus. parseAuctionSite first fills
 * defaults, takes an item number from the URL, then walks every element of the page once and keeps
 * the last match for each field. Buy, bid and cart buttons decide whether the listing counts as
 * completed. A bid-history link triggers getBids, which fetches a second page over the network and
 * returns its bids as JSON text. A countdown element leads to parsing the end time with a date
 * format chosen by the site's domain extension.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloader;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloaderImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scraped values are held in instance fields, not locals, so they stay on the parser object after
 * a call returns.
 */
public class EbayParser implements AuctionParser {
    private static final String TAG = "EbayParser";
    /**
     * Never read here; only isActive below drives the completed check.
     */
    private boolean isAuction = false;
    /**
     * Starts true and is only ever switched to false, when no bid, buy-it-now or cart button is
     * found.
     */
    private boolean isActive = true;
    private String itemIdString = null;
    private String title = "";
    private String id = "";
    private String price = "";
    private String currency = "";
    private String buyItNow = "";
    private String seller = "";
    private String sellerReview = "";
    private String condition = "";
    private String picture = "";
    /**
     * Milliseconds from the moment of parsing to the listing's end; negative once the end time has
     * passed.
     */
    private long timeDiff;

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {
        Element bidBtn = null;
        Element binBtn = null;
        Element cartBtn = null;
        Element bidLink = null;
        int bidLinkStep = 0, cartStep = 0;
        // Keys written here are the names callers read, so renaming one breaks consumers of the
        // map.
        ArrayMap<String, String> auctionData = new ArrayMap<>();
        AuctionDownloader auctionDownloader = new AuctionDownloaderImpl();

        // put default values
        auctionData.put("ListingStatus", "Active");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        // This entry is not changed later in this method; activity is reported through
        // ListingStatus instead.
        auctionData.put("isActive", "false");

        System.out.println("auctionUrl = " + auctionUrl);
        // Example: a URL ending in "/Some-Title/123456789?hash=x" gives the last segment
        // "123456789?hash=x", which becomes "123456789" after the query is cut off.
        String[] linkArr = auctionUrl.split("/");
        String itemIdFromLink = linkArr[linkArr.length - 1];
        if (itemIdFromLink.contains("?")) {
            itemIdFromLink = itemIdFromLink.split("\\?")[0];
        }
        // Non-digits are stripped but dots are kept, so a segment like "page.html" becomes "." and
        // fails the digits-only test below, leaving id unchanged.
        itemIdFromLink = itemIdFromLink.replaceAll("[^\\d.]", "");
        if (itemIdFromLink.matches("[0-9]+")) id = itemIdFromLink;

        // Every element is tested against every rule, so when a field matches more than once, the
        // match latest in document order wins, and a page-level descItemNumber overrides the ID
        // taken from the URL.
        for (Element siteElement : htmlDoc.getAllElements()) {
            if(siteElement.nodeName().equals("div") && siteElement.id().equals("descItemNumber")) id = siteElement.text();
            if(siteElement.nodeName().equals("h1") && siteElement.className().equals("product-title")) title = siteElement.text();
            if(siteElement.nodeName().equals("h1") && siteElement.id().equals("itemTitle")) title = siteElement.text();
            // Currency gets the same full price text as the price, for example an amount with its
            // currency code in one string.
            if(siteElement.id().equals("prcIsum_bidPrice")){
                price = siteElement.text();
                currency = siteElement.text();
            }
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("vi-bin-primary-price__map-price")){
                // These layouts carry the amount and currency code in meta tags, so content
                // attributes give clean values instead of display text.
                price = siteElement.select("meta[itemprop=price]").first().attr("content");
                currency = siteElement.select("meta[itemprop=priceCurrency]").first().attr("content");
            }
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("cc-main-price")){
                price = siteElement.select("meta[itemprop=price]").first().attr("content");
                currency = siteElement.select("meta[itemprop=priceCurrency]").first().attr("content");
            }
            if(siteElement.nodeName().equals("span") && siteElement.id().equals("mm-saleDscPrc")) {
                buyItNow = siteElement.text();
                currency = siteElement.text();
            }
            if(siteElement.nodeName().equals("span") && siteElement.id().equals("prcIsum")) {
                buyItNow = siteElement.text();
                currency = siteElement.text();
            }
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("mbg-nw")) seller = siteElement.text();
            // The seller's feedback text is read from the element directly after the seller link.
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("vi-highlights__value--primary vi-highlights__value--sold_by")) {
                seller = siteElement.select("a").first().text();
                sellerReview = siteElement.select("a").first().nextElementSibling().text();
            }
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("mbg-l")) sellerReview = siteElement.select("a").first().text();
            if(siteElement.nodeName().equals("div") && siteElement.id().equals("vi-itm-cond")) condition = siteElement.text();
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("vi-highlights__value--primary vi-highlights__value--condition")) condition = siteElement.text();
            // Three picture rules can match, and the last one met in document order decides
            // PictureURL.
            if(siteElement.nodeName().equals("span") && siteElement.className().equals("cc-image-component")) picture = siteElement.select("img").first().attr("src");
            if(siteElement.nodeName().equals("li") && siteElement.className().equals("owl-item active")) picture = siteElement.attr("data-originalimg");
            if(siteElement.nodeName().equals("img") && siteElement.id().equals("icImg")) picture = siteElement.attr("src");
            // The container divs found here take priority over the id-based button lookups below,
            // which only run when these stay null.
            if(siteElement.nodeName().equals("div") && siteElement.className().equals("app-bin-actions__button-row")) binBtn = siteElement;
            if(siteElement.nodeName().equals("div") && siteElement.className().equals("vi-row-full cc-stdmargin__top--half")) bidBtn = siteElement;
        }
        System.out.println("title = "+title);
        System.out.println("price = "+price);
        System.out.println("buyItNow = "+buyItNow);
        System.out.println("currency = "+currency);
        System.out.println("seller = "+seller);
        System.out.println("sellerReview = "+sellerReview);
        System.out.println("condition = "+condition);
        System.out.println("picture = "+picture);

        // Unmatched fields are empty strings, so CurrentPrice and BuyItNow lose their "-" defaults
        // even when nothing was found.
        auctionData.put("ItemID", id);
        auctionData.put("Title", title);
        auctionData.put("CurrentPrice", price);
        auctionData.put("BuyItNow", buyItNow);
        auctionData.put("CurrencyID", currency);
        auctionData.put("Seller", seller);
        auctionData.put("SellerReview", sellerReview);
        auctionData.put("Condition", condition);
        auctionData.put("PictureURL", picture);

        // Anchor buttons are tried before input buttons with the same id.
        if (bidBtn == null) bidBtn = htmlDoc.select("a#bidBtn_btn").first();
        if (bidBtn == null) bidBtn = htmlDoc.select("input#bidBtn_btn").first();
        if (binBtn == null) binBtn = htmlDoc.select("a#binBtn_btn").first();
        if (binBtn == null) binBtn = htmlDoc.select("input#binBtn_btn").first();
        // cartStep is never changed from 0, so the anchor lookup always runs first.
        if (cartStep == 0) cartBtn = htmlDoc.select("a#isCartBtn_btn").first();
        if (cartBtn == null) cartBtn = htmlDoc.select("input#isCartBtn_btn").first();
        if (bidLinkStep == 0) bidLink = htmlDoc.select("a#vi-VR-bid-lnk").first();
        if (bidLink == null) bidLink = htmlDoc.select("input#vi-VR-bid-lnk").first();

        // check if there's bid button or buy it now button
        if (bidBtn == null && binBtn == null && cartBtn == null) isActive = false;

        // A completed listing shows its final price in a separate span, and its full text is used
        // for both price and currency.
        if (!isActive) {
            Element priceCompleted = htmlDoc.select("span[class=notranslate vi-VR-cvipPrice]").first();
            if (priceCompleted != null) {
                auctionData.put("CurrencyID", priceCompleted.text());
                auctionData.put("CurrentPrice", priceCompleted.text());
            }
            auctionData.put("ListingStatus", "Completed");
        }

        // declare link for bid history
        if (id != null && !id.isEmpty() && bidLink != null) {
            // For an id of 123 the request ends with item=123, so the history is fetched by item
            // number rather than by the listing URL.
            String bidPage = "http://offer.ebay.com/ws/eBayISAPI.dll?ViewBids&item=" + id;
            auctionData.put("BidsString", getBids(bidPage));
        }

        // Without a countdown element, EndTime keeps its "-" default.
        Elements timeLeft = htmlDoc.select("span#vi-cdown_timeLeft");
        if (timeLeft == null || timeLeft.isEmpty()) {

        } else {
            // The countdown's direct parent is followed by a sibling holding the end time in
            // brackets, which are stripped before parsing.
            String fullEndTime = timeLeft.parents().first().nextElementSibling().text();
            Date ebayDate;
            fullEndTime = fullEndTime.replaceAll("[()]", "");
            // Output format for EndTime, applied in the device's default time zone.
            SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfStrict = null;
            try {
                Date nowDate = new java.util.Date();
                // Each check is independent, and the format is picked by domain extension with a
                // matching locale so month names parse; extensions not listed here leave sdfStrict
                // null.
                if (auctionDownloader.getSiteExt(auctionUrl).equals("ca")) sdfStrict = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzz", Locale.CANADA);
                if (auctionDownloader.getSiteExt(auctionUrl).equals("com")) sdfStrict = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzz", Locale.US);
                if (auctionDownloader.getSiteExt(auctionUrl).equals("de") || auctionDownloader.getSiteExt(auctionUrl).equals("ch") || auctionDownloader.getSiteExt(auctionUrl).equals("at"))  sdfStrict = new SimpleDateFormat("dd. MMM yyyy HH:mm:ss zzzz", Locale.GERMAN);
                // The es and fr patterns match their zone names as quoted literals, so those times
                // parse in the device's default zone.
                if (auctionDownloader.getSiteExt(auctionUrl).equals("es")) sdfStrict = new SimpleDateFormat("dd MMMMMM yyyy HH:mm:ss 'H.Esp'", new Locale("es", "ES"));
                if (auctionDownloader.getSiteExt(auctionUrl).equals("fr")) sdfStrict = new SimpleDateFormat("dd MMMMMM yyyy HH:mm:ss 'Paris'", Locale.FRANCE);
                if (auctionDownloader.getSiteExt(auctionUrl).equals("hk")) sdfStrict = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                if (auctionDownloader.getSiteExt(auctionUrl).equals("it")) sdfStrict = new SimpleDateFormat("dd MMMMMM yyyy HH:mm:ss zzzz", Locale.ITALY);
                if (auctionDownloader.getSiteExt(auctionUrl).equals("my")) {
                    sdfStrict = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzz", new Locale("en", "MY"));
                    sdfStrict.setTimeZone(TimeZone.getTimeZone("MYT"));
                }
                if (auctionDownloader.getSiteExt(auctionUrl).equals("ph")) {
                    // The zone name is matched as literal text here, so the parsed time is read in
                    // the zone set on the next line.
                    sdfStrict = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss 'PHT'", new Locale("en", "PH"));
                    sdfStrict.setTimeZone(TimeZone.getTimeZone("SGT"));
                }
                if (auctionDownloader.getSiteExt(auctionUrl).equals("sg")) {
                    sdfStrict = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss zzz", new Locale("en", "SG"));
                    sdfStrict.setTimeZone(TimeZone.getTimeZone("SGT"));
                }
                if (auctionDownloader.getSiteExt(auctionUrl).equals("pl")) sdfStrict = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss zzzz", new Locale("pl", "PL"));
                if (auctionDownloader.getSiteExt(auctionUrl).equals("uk") || auctionDownloader.getSiteExt(auctionUrl).equals("ie")) sdfStrict = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz", Locale.UK);
                // The text must fit the chosen pattern exactly; otherwise a ParseException skips
                // every EndTime update below.
                ebayDate = sdfStrict.parse(fullEndTime);
                auctionData.put("EndTime", ebayDate.toString());
                timeDiff = ebayDate.getTime() - nowDate.getTime();
                // Replaces the toString value written two lines above with the short yyyy-MM-dd
                // HH:mm:ss form.
                auctionData.put("EndTime", sdfShort.format(ebayDate));
                // A countdown on a page where title and both prices are all empty is treated as a
                // finished listing.
                if (title.isEmpty() && price.isEmpty() && buyItNow.isEmpty()) auctionData.put("ListingStatus", "Completed");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return auctionData;
    }

    @Override
    public String getBids(String bidsContent) {
        JSONArray bids = new JSONArray();
        try {
            // HTTP errors are ignored, so an error page is parsed like a normal one and usually
            // adds no rows; the timeout is ten seconds.
            Document bidDoc = Jsoup.connect(bidsContent).timeout(10*1000).followRedirects(true).ignoreHttpErrors(true).get();
            // Each element with this class is treated as a header, and the row directly after it
            // holds the bid price.
            Elements rows = bidDoc.select(".onheadNav");
            for (Element firstRow : rows) {
                String bidPrice = firstRow.nextElementSibling().text();
                // The date comes from the second-to-last element on the same level as the header.
                String bidDate = firstRow.nextElementSibling().lastElementSibling().previousElementSibling().text();
                JSONObject bid = new JSONObject();
                bid.put("BidsPrice", bidPrice);
                bid.put("BidsDate", bidDate);
                bids.put(bid);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return bids.toString();
    }
}
