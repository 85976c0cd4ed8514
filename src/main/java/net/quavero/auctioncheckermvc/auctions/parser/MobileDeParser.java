/*
 * Reads a vehicle listing page into the shared string map of listing fields, with the URL used as
 * both ItemID and AuctionURL. Each field comes from one id- or class-based selector and is written
 * only when that element exists, so fields missing from the page stay absent instead of empty. A
 * red notice with the not-available text marks the listing as completed. getBids parses the given
 * text but adds no bids.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MobileDeParser implements AuctionParser {

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {
        ArrayMap<String, String> auctionData = new ArrayMap<>();
        auctionData.put("ListingStatus", "Active");
        auctionData.put("isActive", "true");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");

        // No item number is read from the page, so the URL doubles as the ID.
        auctionData.put("AuctionURL", auctionUrl);
        auctionData.put("ItemID", auctionUrl);

        Element title = htmlDoc.select("h1#rbt-ad-title").first();
        if (title != null) auctionData.put("Title", title.text());

        Element picture = htmlDoc.select("div#rbt-gallery-img-0 > img").first();
        // The prefix turns a protocol-relative src such as "//host/img.jpg" into an absolute URL.
        if (picture != null) auctionData.put("PictureURL", "http:" + picture.attr("src"));

        // The attribute selector needs this exact class string, so a class added or reordered on
        // the element stops the match.
        Element buyItNow = htmlDoc.select("span[class=h3 rbt-prime-price]").first();
        if (buyItNow != null) {
            auctionData.put("BuyItNow", buyItNow.text());
            // Currency gets the whole price text, amount included.
            auctionData.put("CurrencyID", buyItNow.text());
        }

        Element carMileage = htmlDoc.select("div#rbt-mileage-v").first();
        if (carMileage != null) auctionData.put("CarMilage", carMileage.text());

        Element carEngine = htmlDoc.select("div#rbt-cubicCapacity-v").first();
        if (carEngine != null) auctionData.put("CarEngine", carEngine.text());

        Element carPower = htmlDoc.select("div#rbt-power-v").first();
        if (carPower != null) auctionData.put("CarPower", carPower.text());

        Element carPetrol = htmlDoc.select("div#rbt-fuel-v").first();
        if (carPetrol != null) auctionData.put("CarPetrol", carPetrol.text());

        Element carYear = htmlDoc.select("div#rbt-firstRegistration-v").first();
        // The suffix marks the value as a registration date rather than a build year.
        if (carYear != null) auctionData.put("CarYear", carYear.text() + " (first registration)");

        Element seller = htmlDoc.select("div#rbt-top-dealer-info > div > a > h4").first();
        if (seller != null) auctionData.put("Seller", seller.text());

        Element address = htmlDoc.select("p#rbt-seller-address").first();
        if (address != null) auctionData.put("Address", address.text());

        Element phone = htmlDoc.select("span#rbt-seller-phone").first();
        if (phone != null) auctionData.put("SellerPhone", phone.text());

        // Only the first span with exactly these classes is checked for the not-available text.
        Element auctionCompleted = htmlDoc.select("span[class=h2 u-text-red]").first();
        if (auctionCompleted != null) {
            if (auctionCompleted.text().contains("Das gesuchte Inserat ist nicht (mehr) verfügbar.")) auctionData.put("ListingStatus", "Completed");
        }

        return auctionData;
    }

    @Override
    public String getBids(String bidsContent) {
        JSONArray bids = new JSONArray();
        Document doc = Jsoup.parse(bidsContent);
        Elements rows = doc.select("div");
        for (Element row : rows) {
        }
        return bids.toString();
    }
}
