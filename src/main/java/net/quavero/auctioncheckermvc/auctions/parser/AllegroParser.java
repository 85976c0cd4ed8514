/*
 * Turns a listing page already parsed by jsoup into a map of string fields, such as Title,
 * CurrentPrice, EndTime and ListingStatus, under the same keys the other parsers use.
 * parseAuctionSite first puts in defaults, then each selector that matches overwrites its key, so
 * when several selectors fill one key the later match wins. The bid history block goes to getBids,
 * which turns its rows into a JSON array string. The isAuction and isBIN fields are only ever set
 * to true, so reusing one instance for another page keeps an earlier true value.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AllegroParser implements AuctionParser {

    long timeDiff;
    boolean isAuction = false;
    boolean isBIN = false;
    boolean isActive = true;
    int bids = 0;

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {

        ArrayMap<String, String> auctionData = new ArrayMap<>();


        // Defaults for fields the page may lack; the listing URL also serves as ItemID.
        auctionData.put("ListingStatus", "Active");
        auctionData.put("isActive", "true");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        auctionData.put("AuctionURL", auctionUrl);
        auctionData.put("ItemID", auctionUrl);

        System.out.println("auctionUrl = " + auctionUrl);

        Elements inputs = htmlDoc.select("input");
        // Input ids decide the listing type: 'bid' marks bidding and 'buy-now' a fixed price, and
        // one page can have both.
        for(Element input : inputs){
            if (input.id().equals("buy-now")){
                isBIN = true;
            }
            if (input.id().equals("bid")){
                isAuction = true;
            }
        }

        // Title and picture come from the content attribute of the Open Graph meta tags, so these
        // keys are absent when the page has no such tags.
        Element title = htmlDoc.select("meta[property=og:title]").first();
        if (title != null){
            auctionData.put("Title", title.attr("content"));
        }

        Element picture = htmlDoc.select("meta[property=og:image]").first();
        if (picture != null){
            auctionData.put("PictureURL", picture.attr("content"));
        }


        if (isAuction){
            auctionData.put("isAuction", "true");
        } else{
            auctionData.put("isAuction", "false");
        }

        // The price selectors run in order: current bid price, then fixed price, then ended price.
        // CurrencyID receives the same raw price text as the last one that matched.
        Element price = htmlDoc.select("div[class=price below]").first();
        if (price != null){
            auctionData.put("CurrentPrice", price.text());
            auctionData.put("CurrencyID", price.text());

        }

        Element buyItNow = htmlDoc.select("div.inline > div[class=price]").first();
        if (buyItNow != null){
            auctionData.put("BuyItNow", buyItNow.text());
            auctionData.put("CurrencyID", buyItNow.text());
        }

        Element priceEnded = htmlDoc.select("div[class=row ended] > div > div[class=price]").first();
        if (priceEnded != null){
            auctionData.put("CurrentPrice", priceEnded.text());
            auctionData.put("CurrencyID", priceEnded.text());
        }

        Element seller = htmlDoc.select("div[class=btn btn-default btn-user] > a.alleLink > span").first();
        if (seller != null){
            auctionData.put("Seller", seller.text());
        }

        Element sellerReview = htmlDoc.select("div[class=btn btn-default btn-user]").first();
        if (sellerReview != null){
            String sellerReviewCount = sellerReview.text();
            // Takes the text between the first '(' and the first ')', so 'name (1234)' gives
            // '1234'; if no ')' follows the '(', substring throws.
            if (sellerReviewCount.contains("(")){
                sellerReviewCount = sellerReviewCount.substring(sellerReviewCount.indexOf("(")+1, sellerReviewCount.indexOf(")"));
                auctionData.put("SellerReview", sellerReviewCount);
            }

        }

        Element endDate = htmlDoc.select("div.timer-wrapper").first();
        // The countdown attribute holds seconds since the epoch; a missing or non-numeric value
        // makes Long.parseLong throw.
        if (endDate != null) {
            auctionData.put("EndTime", getDateFromTimestamp(Long.parseLong(endDate.attr("data-countdown-timestamp"))));
        }

        Element endDateAllegroFormat = htmlDoc.select("time").first();
        // A time element, when present, overrides the EndTime taken from the countdown.
        if (endDateAllegroFormat != null) {
            auctionData.put("EndTime", getDateFromAllegroFormat(endDateAllegroFormat.attr("datetime")));
        }

        Element bidsString = htmlDoc.select("div#history").first();
        // The whole history block's HTML is passed to getBids, and the JSON array string it
        // returns is stored.
        if (bidsString != null) {
            auctionData.put("BidsString", getBids(bidsString.toString()));
        }

        Elements spans = htmlDoc.select("span");
        // Condition is the text of the element right after a span of class attribute-name whose
        // text is 'stan:'; if several spans match, the last one wins.
        for(Element span : spans){
            if (span.attr("class").equals("attribute-name") && span.text().equals("stan:")) {
                auctionData.put("Condition", span.nextElementSibling().text());
            }
        }

        Element auctionCompleted = htmlDoc.select("div#preinfo-container > div > div > strong").first();
        // Marks the listing Completed when the preinfo heading contains the escaped word given
        // here.
        if (auctionCompleted != null && auctionCompleted.text().contains("zako\u0144czona")) {
            auctionData.put("ListingStatus", "Completed");
        }


        Element bidBtn = htmlDoc.select("input#bid").first();
        Element binBtn = htmlDoc.select("input#buy-now").first();
        Element cartBtn = htmlDoc.select("a#add-to-cart").first();

        // With no bid, buy-now or add-to-cart control on the page nothing can be bought, so the
        // listing counts as Completed even if the earlier checks left it Active.
        if (bidBtn == null && binBtn == null && cartBtn == null) {
            auctionData.put("ListingStatus", "Completed");
        }
        return auctionData;
    }

    /**
     * Reparses text in the yyyy-MM-dd'T'HH:mm:ss.SSS pattern and reformats it without the T and
     * the milliseconds, with both steps in the default time zone; a parse failure returns '-', the
     * same as the EndTime default.
     */
    private String getDateFromAllegroFormat(String allegroDateString) {
        String dateString = "-";
        try {
            SimpleDateFormat allegroDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date newDate = allegroDateFormat.parse(allegroDateString);
            SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateString = newDateFormat.format(newDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * Multiplies by 1000 because Date takes milliseconds, so 60 seconds become 60000 ms; 'xx' is
     * returned only if formatting throws.
     */
    private String getDateFromTimestamp(long timeStamp) {
        String date = "xx";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date netDate = (new Date(timeStamp*1000));
            date = sdf.format(netDate);
        } catch(Exception ex){
        }
        return date;
    }

    @Override
    public String getBids(String bidsContent){
        JSONArray bids = new JSONArray();
        Elements divRows = Jsoup.parse(bidsContent).select("div");
        for(Element divRow : divRows){
            // Each div whose class is exactly 'row body' is one bid. Child 1 holds the price, cut
            // at the escaped currency text so that only the part before it is kept, for example
            // '15,00 ' from '15,00 <currency> more'. Child 2 holds the date text.
            if (divRow.attr("class").equals("row body")) {
                try {
                    String[] rowArr = divRow.child(1).text().split("z\u0142");
                    JSONObject bid = new JSONObject();
                    bid.put("BidsPrice", rowArr[0]);
                    bid.put("BidsDate", divRow.child(2).text());
                    bids.put(bid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return bids.toString();
    }

}
