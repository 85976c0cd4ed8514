/*
 * Turns a classified ad page already parsed by jsoup into the shared string field map, reading
 * location, price, seller, phone, title, first image and the labelled attribute list. Defaults are
 * put in first, then each selector that matches overwrites its key. An ad is marked Completed when
 * neither a price heading nor a title is found. getBids takes a URL rather than HTML.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import java.io.IOException;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EbayKleinParser implements AuctionParser {

    private static final String TAG = "EbayParser";
    long timeDiff;
    boolean isAuction = false;
    String itemId = null;

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {

        ArrayMap<String, String> auctionData = new ArrayMap<>();

        auctionData.put("ListingStatus", "Active");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        // isActive defaults to 'false' here, where the other parsers use 'true'.
        auctionData.put("isActive", "false");
        auctionData.put("AuctionURL", auctionUrl);
        auctionData.put("ItemID", auctionUrl);


        Element address = htmlDoc.select("span#viewad-locality").first();
        if (address != null){
            auctionData.put("Address", address.text());
        }

        Element buyItNow = htmlDoc.select("h2#viewad-price").first();
        if (buyItNow != null){
            // Strips the 'Preis: ' label, so 'Preis: 500 €' becomes '500 €'; CurrencyID gets the
            // same text.
            String buyItNowString = buyItNow.text().replace("Preis: ", "");
            auctionData.put("BuyItNow", buyItNowString);
            auctionData.put("CurrencyID", buyItNowString);
        }

        Element seller = htmlDoc.select("span.iconlist-text").first();
        if (seller != null){
            auctionData.put("Seller", seller.text());
        }

        Element phone = htmlDoc.select("span#viewad-contact-phone").first();
        if (phone != null){
            auctionData.put("SellerPhone", phone.text());
        }

        Element title = htmlDoc.select("h1#viewad-title").first();
        if (title != null){
            auctionData.put("Title", title.text());
        }

        Element picture = htmlDoc.select("div.ad-image > img").first();
        if (picture != null){
            auctionData.put("PictureURL", picture.attr("src"));
        }

        Elements dts = htmlDoc.select("dt");
        for(Element dt : dts){
            // Only dt elements whose class is exactly attributelist--key are read. Each label test
            // checks for a substring, so one label can fill more than one key, and the value is
            // the next sibling's text.
            if (dt.attr("class").equals("attributelist--key")) {
                if (dt.text().contains("Erstellungsdatum")) {
                    auctionData.put("CreateAt", dt.nextElementSibling().text());
                }
                if (dt.text().contains("Kilometerstand")) {
                    auctionData.put("CarMilage", dt.nextElementSibling().text());
                }
                if (dt.text().contains("Erstzulassungsjahr")) {
                    auctionData.put("CarYear", dt.nextElementSibling().text());
                }
                if (dt.text().contains("Kraftstoffart")) {
                    auctionData.put("CarPetrol", dt.nextElementSibling().text());
                }
                if (dt.text().contains("Leistung")) {
                    // Appends 'PS' directly to the value, so '150' becomes '150PS'.
                    auctionData.put("CarPower", dt.nextElementSibling().text()+"PS");
                }
            }
        }

        // When both the price heading and the title are missing, the ad counts as Completed.
        if (buyItNow == null && title == null) {
            auctionData.put("ListingStatus", "Completed");
        }

        return auctionData;
    }

    /**
     * Makes a blocking network fetch of itemUrl, so it cannot run on Android's main thread. IO
     * errors are only printed, and since nothing is added to bids the result is '[]' in every
     * case.
     */
    @Override
    public String getBids(String itemUrl) {
        JSONArray bids = new JSONArray();
        try {
            Jsoup.connect(itemUrl).get().select(".onheadNav");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bids.toString();
    }

}
