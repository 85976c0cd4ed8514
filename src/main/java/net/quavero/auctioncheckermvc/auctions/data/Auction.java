/*
 * Holds one auction's fields as text and how long is left until it ends. The JSON constructor
 * reads a stored item and puts "-" where a value is missing. The URL constructor downloads the
 * listing page, picks a parser by host, turns the price text into a plain number and a currency,
 * and leaves unread fields null. When either constructor completes, it measures timeDiff and
 * shortDiff from EndTime against the current clock, and those values age until setTimeDiff is
 * called again. Nothing here writes back to storage; the getters feed the screens and the
 * comparison that stores changes.
 */
package net.quavero.auctioncheckermvc.auctions.data;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavero.auctioncheckermvc.auctions.download.DownloaderImpl;
import net.quavero.auctioncheckermvc.auctions.parser.AllegroParser;
import net.quavero.auctioncheckermvc.auctions.parser.AuctionParser;
import net.quavero.auctioncheckermvc.auctions.parser.AutoScout24Parser;
import net.quavero.auctioncheckermvc.auctions.parser.EbayKleinParser;
import net.quavero.auctioncheckermvc.auctions.parser.EbayParser;
import net.quavero.auctioncheckermvc.auctions.parser.GratkaParser;
import net.quavero.auctioncheckermvc.auctions.parser.MobileDeParser;
import net.quavero.auctioncheckermvc.auctions.parser.OlxParser;
import net.quavero.auctioncheckermvc.auctions.parser.OtomotoParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * One auction: either the stored form, built from an item of the JSON file, or the form read from
 * the listing's page.
 */
public class Auction {

    /**
     * Matches text that starts and ends with a digit and may hold digits, spaces, no-break spaces,
     * dots and commas in between. In "1 200,50 zł" it takes "1 200,50" and leaves the currency
     * out.
     */
    private static final Pattern AMOUNT = Pattern.compile("\\d(?:[\\d\\s\\u00a0.,]*\\d)?");

    private String title, itemId, url, status, price, buyItNow, currency, endTime, picture,
            seller, sellerPhone, sellerType, sellerReview, address, condition,
            carYear, carMilage, carPetrol, carPower, carEngine, lastCheck;
    /**
     * Stays "-" unless the page constructor fails. Then it holds the reason with the URL, and
     * every other text field except url stays null.
     */
    private String error = "-";
    /**
     * Never null in the stored form. In the page form it is null unless BidsString held a valid
     * JSON array.
     */
    private JSONArray bids;
    private boolean trash;
    /**
     * Negative once EndTime has passed, and 0 when EndTime could not be parsed.
     */
    private long timeDiff, shortDiff;
    /**
     * Kept only in memory: it is never read from or written to the item.
     */
    private boolean inProgress = false;

    /**
     * The stored form: every missing text is "-" and Bids an empty array.
     */
    public Auction(JSONObject item) {
        // A key holding a number is read as its text, so a stored ItemID of 123 becomes "123".
        title = item.optString("Title", "-");
        itemId = item.optString("ItemID", "-");
        url = item.optString("AuctionURL", "-");
        status = item.optString("ListingStatus", "-");
        endTime = item.optString("EndTime", "-");
        picture = item.optString("PictureURL", "-");
        seller = item.optString("Seller", "-");
        sellerPhone = item.optString("SellerPhone", "-");
        sellerType = item.optString("SellerType", "-");
        sellerReview = item.optString("SellerReview", "-");
        address = item.optString("Address", "-");
        condition = item.optString("Condition", "-");
        carYear = item.optString("CarYear", "-");
        carMilage = item.optString("CarMilage", "-");
        carPetrol = item.optString("CarPetrol", "-");
        carPower = item.optString("CarPower", "-");
        carEngine = item.optString("CarEngine", "-");
        lastCheck = item.optString("LastCheck", "-");
        trash = item.optBoolean("Trash", false);
        // Bids is replaced with an empty array when missing, so getBids never returns null for a
        // stored auction.
        bids = item.optJSONArray("Bids");
        if (bids == null) {
            bids = new JSONArray();
        }
        // A price may be stored either as an object with Value and CurrencyID or as plain text.
        // The object form wins, and only it carries a currency. For example, {"CurrentPrice":"15"}
        // gives price "15" and currency "-".
        JSONObject currentPrice = item.optJSONObject("CurrentPrice");
        JSONObject buyItNowPrice = item.optJSONObject("BuyItNow");
        price = currentPrice != null ? currentPrice.optString("Value", "-") : item.optString("CurrentPrice", "-");
        buyItNow = buyItNowPrice != null ? buyItNowPrice.optString("Value", "-") : item.optString("BuyItNow", "-");
        // The currency comes from CurrentPrice first, then from BuyItNow, then falls back to "-".
        currency = currentPrice != null ? currentPrice.optString("CurrencyID", "-")
                : buyItNowPrice != null ? buyItNowPrice.optString("CurrencyID", "-") : "-";
        // Measured against the clock at construction time.
        setTimeDiff();
    }

    /**
     * The form read from the page: downloads it and hands it to the parser of its site. A key that
     * the parser leaves out or empty is null here.
     */
    public Auction(String url, Context context) {
        this.url = url;
        // Blocks the calling thread until the download returns, so callers build this form away
        // from the main thread.
        String html = new DownloaderImpl().downloadStringData(url);
        AuctionParser parser = getParser(url);
        // On failure the constructor returns before setTimeDiff, so both diffs stay 0 and title
        // stays null. Callers test getTitle for null to skip such auctions.
        if (html == null || parser == null) {
            error = (html == null ? "Can't read the page: " : "Unknown site: ") + url;
            return;
        }
        // The base URL lets Jsoup resolve the page's relative links, such as picture addresses,
        // against the listing.
        ArrayMap<String, String> data = parser.parseAuctionSite(url, Jsoup.parse(html, url));
        title = value(data, "Title");
        itemId = value(data, "ItemID");
        // A URL the parser reports replaces the requested one; otherwise the requested URL stays.
        if (value(data, "AuctionURL") != null) this.url = value(data, "AuctionURL");
        status = value(data, "ListingStatus");
        // Both prices become plain numbers through amount, so a page price compares with a stored
        // Value of the same form, for example "1200" against "1200".
        price = amount(value(data, "CurrentPrice"));
        buyItNow = amount(value(data, "BuyItNow"));
        // CurrencyID is expected to be price text, and currency() keeps only what remains once the
        // amount is removed.
        currency = currency(value(data, "CurrencyID"));
        endTime = value(data, "EndTime");
        picture = value(data, "PictureURL");
        seller = value(data, "Seller");
        sellerPhone = value(data, "SellerPhone");
        sellerType = value(data, "SellerType");
        sellerReview = value(data, "SellerReview");
        address = value(data, "Address");
        condition = value(data, "Condition");
        carYear = value(data, "CarYear");
        carMilage = value(data, "CarMilage");
        carPetrol = value(data, "CarPetrol");
        carPower = value(data, "CarPower");
        carEngine = value(data, "CarEngine");
        // Invalid JSON leaves bids null after printing the trace, and getBidsCount then reports 0.
        if (value(data, "BidsString") != null) {
            try {
                bids = new JSONArray(value(data, "BidsString"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Measures how long is left from the EndTime the parser found.
        setTimeDiff();
    }

    /**
     * Same sites as AuctionDownloaderImpl.validatePath; eBay Kleinanzeigen before eBay.
     */
    private static AuctionParser getParser(String url) {
        // A URL that cannot be parsed gives no parser, the same as an unmatched host.
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
        // The first host check must stay ahead of the second, because its host text contains the
        // second's and contains() would otherwise pick the wrong parser.
        if (host.contains("ebay-kleinanzeigen")) return new EbayKleinParser();
        if (host.contains("ebay")) return new EbayParser();
        if (host.contains("allegro")) return new AllegroParser();
        if (host.contains("olx")) return new OlxParser();
        if (host.contains("otomoto")) return new OtomotoParser();
        if (host.contains("gratka")) return new GratkaParser();
        if (host.contains("mobile.de")) return new MobileDeParser();
        if (host.contains("autoscout24")) return new AutoScout24Parser();
        return null;
    }

    /**
     * Trims the parser's text, and a missing key or blank text both become null, so "  " reads the
     * same as an absent key.
     */
    private static String value(ArrayMap<String, String> data, String key) {
        String value = data.get(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * The amount of a price text as a plain number: "1 200 zł" gives "1200", "12.500 €" gives
     * "12500" and "US $12.50" gives "12.50"; "-" where the text holds none.
     */
    private static String amount(String priceText) {
        // A missing key stays null rather than "-", so null still means the page did not give this
        // value.
        if (priceText == null) {
            return null;
        }
        // Only the first number in the text counts: in "100 zł, 2 items" the amount is "100".
        Matcher matcher = AMOUNT.matcher(priceText);
        if (!matcher.find()) {
            return "-";
        }
        // Spaces inside the number are thousands grouping, so "1 200" becomes "1200".
        String amount = matcher.group().replaceAll("[\\s\\u00a0]", "");
        // The rightmost dot or comma is the candidate decimal mark.
        int separator = Math.max(amount.lastIndexOf('.'), amount.lastIndexOf(','));
        // A separator followed by exactly three digits counts as grouping, and any other count
        // makes it the decimal point. "1.234,56" has the comma two digits from the end, so the
        // text before it loses its dots, giving "1234" + "." + "56". "12,345" is read as 12345.
        if (separator >= 0 && amount.length() - separator - 1 != 3) {
            return amount.substring(0, separator).replaceAll("[.,]", "") + "." + amount.substring(separator + 1);
        }
        // Every separator is grouping here, so "12.500" gives "12500".
        return amount.replaceAll("[.,]", "");
    }

    /**
     * The currency of a price text without its amount: "1 200 zł" gives "zł".
     */
    private static String currency(String priceText) {
        if (priceText == null) {
            return null;
        }
        // Each amount becomes a space, then runs of whitespace shrink to one. "1 200,- zł" becomes
        // " ,- zł".
        String currency = AMOUNT.matcher(priceText).replaceAll(" ").replaceAll("[\\s\\u00a0]+", " ");
        // Drops a leftover dash used in place of decimals, with or without a dot or comma before
        // it. " ,- zł" becomes "zł".
        currency = currency.replaceAll("\\s[.,]?-(\\s|$)", " ").trim();
        // Text made only of a number, such as "1200", leaves nothing and gives null.
        return currency.isEmpty() ? null : currency;
    }

    /**
     * Milliseconds from now to EndTime, and to EndTime's date alone; 0 where EndTime has no such
     * form.
     */
    public void setTimeDiff() {
        // An EndTime with date and time sets both values. A date alone sets only shortDiff, since
        // the longer pattern fails on it. The stored default "-" gives 0 for both.
        timeDiff = millisTo("yyyy-MM-dd HH:mm:ss");
        shortDiff = millisTo("yyyy-MM-dd");
    }

    /**
     * Parses in the device's default time zone. Strict parsing rejects values such as month 13
     * instead of rolling them over. Text after the pattern's end is ignored, so the date-only
     * pattern can read a full EndTime, counting to that day's midnight.
     */
    private long millisTo(String pattern) {
        if (endTime == null) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(endTime).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public String getPrice() {
        return price;
    }

    public String getBuyItNow() {
        return buyItNow;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPicture() {
        return picture;
    }

    public String getSeller() {
        return seller;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public String getSellerType() {
        return sellerType;
    }

    public String getSellerReview() {
        return sellerReview;
    }

    public String getAddress() {
        return address;
    }

    public String getCondition() {
        return condition;
    }

    public String getCarYear() {
        return carYear;
    }

    public String getCarMilage() {
        return carMilage;
    }

    public String getCarPetrol() {
        return carPetrol;
    }

    public String getCarPower() {
        return carPower;
    }

    public String getCarEngine() {
        return carEngine;
    }

    public JSONArray getBids() {
        return bids;
    }

    /**
     * Also covers the page form, where bids may be null.
     */
    public int getBidsCount() {
        return bids == null ? 0 : bids.length();
    }

    public boolean getTrash() {
        return trash;
    }

    public String getLastCheck() {
        return lastCheck;
    }

    public String getError() {
        return error;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    public long getShortDiff() {
        return shortDiff;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
