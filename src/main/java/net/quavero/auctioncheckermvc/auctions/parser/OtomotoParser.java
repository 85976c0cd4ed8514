/*
 * Reads a car-listing page of a second site layout into the same string-map shape used by the
 * other parser, with keys seeded with "-" and then filled from CSS selectors. Two separate scans
 * mark the listing Completed: one looks for an h4 notice, the other for a top-message div with a
 * given first-child text. Car details come from label spans, whose values sit in the next sibling
 * element. getBids returns "[]" for any input.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OtomotoParser implements AuctionParser {

    boolean isAuction = false;
    boolean isBIN = false;
    boolean isActive = true;
    int bids = 0;
    long timeDiff;

    public OtomotoParser() {

    }

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc){
        ArrayMap<String, String> auctionData = new ArrayMap<>();
        // Unlike the other parser, Title gets a default here, and neither CurrencyID nor isActive
        // is seeded. CurrencyID therefore exists only when a price is found.
        auctionData.put("ListingStatus", "Active");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("Title", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        auctionData.put("ItemID", auctionUrl);
        auctionData.put("AuctionURL", auctionUrl);

        //TITLE
        Element title = htmlDoc.select("section.offer-header > div.offer-header__row > h1.offer-title").first();
        if(title!=null){
            auctionData.put("Title", title.text());
        }

        //PICTURE
        Element picture = htmlDoc.select("label.box-item > img.lazy").first();
        if(picture!=null){
            // The image URL is read from data-src, not src.
            auctionData.put("PictureURL", picture.attr("data-src"));
        }

        //SELLER
        Element seller = htmlDoc.select("h2.seller-box__seller-name").first();
        if(seller!=null)auctionData.put("Seller", seller.text());

        //SELLER TYPE
        Element sellerType = htmlDoc.select("small.seller-box__seller-type").first();
        if(sellerType!=null)auctionData.put("SellerType", sellerType.text());

        //AUCTION ENDED
        Elements h4s = htmlDoc.select("h4");
        for(Element h4 : h4s){
            // The comparison is exact equality, so extra whitespace or added words inside the
            // heading will not match. Every h4 on the page is checked.
            if(h4.text().equals("To ogłoszenie nie jest już dostępne")) auctionData.put("ListingStatus", "Completed");
        }

        Elements divs = htmlDoc.select("div");
        for(Element div : divs){
            // Because && short-circuits, child(0) is only read for divs whose class matches
            // exactly.
            if((div.attr("class").equals("om-top-message") && div.child(0).text().equals("To ogłoszenie jest nieaktualne."))) auctionData.put("ListingStatus", "Completed");
        }

        //ADDRESS
        Element address = htmlDoc.select("span.seller-box__seller-address__label").first();
        if (address!=null){
            auctionData.put("Address", address.text());
        }

        //BUY IT NOW
        Element buyItNow = htmlDoc.select("div.offer-header__row > div.offer-price > span.offer-price__number").first();
        if (buyItNow!=null){
            // The price text fills both BuyItNow and CurrencyID, and CurrentPrice stays "-".
            auctionData.put("BuyItNow", buyItNow.text());
            auctionData.put("CurrencyID", buyItNow.text());
        }

        //PRODUCTION YEAR, FUEL TYPE, etc.
        Elements spans = htmlDoc.select("span");
        for(Element span : spans){
            if(span.attr("class").equals("offer-price__number")){

            }
            if(span.attr("class").equals("offer-params__label")){
                // The value is the element right after the label. The label must equal the text
                // exactly, for example "Moc" and not "Moc:".
                if(span.text().equals("Rok produkcji")) auctionData.put("CarYear", span.nextElementSibling().text());
                if(span.text().equals("Przebieg")) auctionData.put("CarMilage", span.nextElementSibling().text());
                if(span.text().equals("Pojemność skokowa")) auctionData.put("CarEngine", span.nextElementSibling().text());
                if(span.text().equals("Moc")) auctionData.put("CarPower", span.nextElementSibling().text());
                if(span.text().equals("Rodzaj paliwa")) auctionData.put("CarPetrol", span.nextElementSibling().text());
            }
            if(span.attr("class").equals("om-button blue spoiler seller-phones__button")){

            }
        }

        return auctionData;
    }

    @Override
    public String getBids(String bidsContent){
        JSONArray bids = new JSONArray();
        Document doc = Jsoup.parse(bidsContent);
        Elements divRows = doc.select("div");
        for(Element divRow : divRows){
        }
        return bids.toString();
    }
}
