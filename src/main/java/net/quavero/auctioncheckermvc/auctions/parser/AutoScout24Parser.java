/*
 * Turns a car listing page already parsed by jsoup into the same string field map as the other
 * parsers, adding car keys such as CarMilage, CarPower, CarYear, CarEngine and CarPetrol. Defaults
 * are put in first, then each selector that matches overwrites its key. The listing is marked
 * Completed when the head heading carries the given missing-page text, or when neither a title nor
 * a price input is found.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AutoScout24Parser implements AuctionParser {

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {

        ArrayMap<String, String> auctionData = new ArrayMap<>();


        // Defaults for fields the page may lack; the URL is reused as ItemID.
        auctionData.put("ListingStatus", "Active");
        auctionData.put("isActive", "true");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        auctionData.put("AuctionURL", auctionUrl);
        auctionData.put("ItemID", auctionUrl);


        Elements dts = htmlDoc.select("dt");
        // Picks labels that contain 'Kraftstoff' but not 'Kraftstoffverbrauch', so the consumption
        // row is skipped; the value is the text of the next sibling element.
        for(Element dt : dts){
            if (dt.text().contains("Kraftstoff") && !dt.text().contains("Kraftstoffverbrauch")) {
                auctionData.put("CarPetrol", dt.nextElementSibling().text());
            }
        }

        Element title = htmlDoc.select("div.page-header > div > h1").first();
        if (title != null){
            auctionData.put("Title", title.text());
        }

        Element picture = htmlDoc.select("img.print-image").first();
        if (picture != null){
            auctionData.put("PictureURL", picture.attr("src"));
        }

        // CurrencyID holds the full visible price text, not a separate currency code.
        Element currency = htmlDoc.select("p[data-test=price]").first();
        if (currency != null){
            auctionData.put("CurrencyID", currency.text());
        }

        // BuyItNow comes from the value attribute of an input of class price, not from visible
        // text.
        Element buyItNow = htmlDoc.select("input.price").first();
        if (buyItNow != null){
            auctionData.put("BuyItNow", buyItNow.attr("value"));
        }

        Element carMileage = htmlDoc.select("div[data-test=mileage]").first();
        if (carMileage != null){
            auctionData.put("CarMilage", carMileage.text());
        }

        Element carPower = htmlDoc.select("p[data-test=power]").first();
        if (carPower != null){
            auctionData.put("CarPower", carPower.text());
        }

        Element carYear = htmlDoc.select("p[data-test=firstRegistration]").first();
        if (carYear != null){
            auctionData.put("CarYear", carYear.text());
        }

        Element carEngine = htmlDoc.select("p[data-test=Displacement]").first();
        if (carEngine != null){
            auctionData.put("CarEngine", carEngine.text());
        }

        // An element with this fuel id overrides the CarPetrol found in the label scan above.
        Element carPetrol = htmlDoc.select("div#rbt-fuel-v").first();
        if (carPetrol != null){
            auctionData.put("CarPetrol", carPetrol.text());
        }

        Element seller = htmlDoc.select("p.company-name").first();
        if (seller != null){
            auctionData.put("Seller", seller.text());
        }

        Element address = htmlDoc.select("div.address").first();
        if (address != null){
            auctionData.put("Address", address.text());
        }
        Element phone = htmlDoc.select("a.phone").first();
        if (phone != null){
            auctionData.put("SellerPhone", phone.text());
        }

        Element auctionCompleted = htmlDoc.select("h1#head").first();
        if (auctionCompleted != null && auctionCompleted.text().contains("Die gesuchte Seite existiert leider nicht mehr.")) {
            auctionData.put("ListingStatus", "Completed");
        }


        // When both the title and the price input are missing, the page no longer shows the
        // listing, so it counts as Completed.
        if (title == null && buyItNow == null) {
            auctionData.put("ListingStatus", "Completed");
        }
        return auctionData;
    }

    @Override
    public String getBids(String bidsContent){
        JSONArray bids = new JSONArray();
        Elements divRows = Jsoup.parse(bidsContent).select("div");
        for(Element divRow : divRows){
        }

        return bids.toString();
    }

}
