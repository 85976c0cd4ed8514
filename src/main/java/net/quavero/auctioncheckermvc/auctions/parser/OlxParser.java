/*
 * Turns a fetched classified-ad page (a jsoup Document) into a string map of listing fields, and
 * turns a bids HTML fragment into a JSON array string. parseAuctionSite first seeds default
 * values, then overwrites each field whose CSS selector matches. A selector that finds nothing
 * leaves the default in place, or leaves that key out entirely. After the fields are read, the
 * listing status is set to Completed when the page shows an unavailable notice or when neither a
 * title nor a price was found.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OlxParser implements AuctionParser {

    boolean isAuction = false;
    boolean isBIN = false;
    boolean isActive = true;
    int bids = 0;
    long timeDiff;

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc){
        // The defaults make the keys set here always present in the map, with "-" meaning not
        // found. The URL doubles as ItemID, so the URL serves as the listing's identity.
        ArrayMap<String, String> auctionData = new ArrayMap<>();
        System.out.println("auctionUrl = " + auctionUrl);
        auctionData.put("ListingStatus", "Active");
        auctionData.put("isActive", "true");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("CurrencyID", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");
        auctionData.put("AuctionURL",auctionUrl);
        auctionData.put("ItemID", auctionUrl);

        //TITLE
        Element title = htmlDoc.select("h1[class=brkword lheight28]").first();
        System.out.println("title = " + title);
        if(title!=null){
            auctionData.put("Title", title.text());
        }else{
            // Fallback for a second page layout. Reassigning title means the status check at the
            // end sees whichever selector matched.
            title = htmlDoc.select("div.offer-titlebox > h1").first();
            if(title!=null){
                auctionData.put("Title", title.text());
            }
        }

        //CurrentPrice / BuyItNow
        Element buyItNow = htmlDoc.select("div[class=pricelabel tcenter] > strong").first();
        // The same price text fills both CurrencyID and BuyItNow, while CurrentPrice stays "-".
        if(buyItNow!=null){
            auctionData.put("CurrencyID", buyItNow.text());
            auctionData.put("BuyItNow", buyItNow.text());
        }

        //PICTURE URL
        Element picture = htmlDoc.select("div[class=gallery_img tcenter img-item] > div > div > img").first();
        // PictureURL, Address and Seller get no default, so each key is absent when its element is
        // missing.
        if(picture!=null){
            auctionData.put("PictureURL", picture.attr("src"));
        }

        //ADDRESS
        Element address = htmlDoc.select("span[class=show-map-link link gray cpointer] > strong").first();
        if (address!=null){
            auctionData.put("Address", address.text());
        }

        //SELLER
        Element seller = htmlDoc.select("div.userdetails > span").first();
        if(seller!=null)auctionData.put("Seller", seller.text());

        //PRODUCTION YEAR, FUEL TYPE, etc.
        Element table = htmlDoc.select("table[class=details fixed marginbott20 margintop5 full]").first();
        if(table!=null){
            Elements table_tr = table.select("tr");
            for(Element tr : table_tr){
                // Skipping rows with fewer than two cells keeps child(1) from throwing.
                if(tr.children().size() < 2) continue;
                // Labels are matched with contains, so a label carrying extra text such as a
                // trailing colon still matches. Each check runs on its own, so one row can fill
                // several keys.
                if(tr.child(0).text().contains("Poj. silnika"))auctionData.put("CarEngine", tr.child(1).text());
                if(tr.child(0).text().contains("Moc silnika"))auctionData.put("CarPower", tr.child(1).text());
                if(tr.child(0).text().contains("Rok produkcji"))auctionData.put("CarYear", tr.child(1).text());
                if(tr.child(0).text().contains("Paliwo"))auctionData.put("CarPetrol", tr.child(1).text());
                if(tr.child(0).text().contains("Przebieg"))auctionData.put("CarMilage", tr.child(1).text());
            }
        }

        Element auctionEnded = htmlDoc.select("div#topmessages > div > div.overh > h3 > strong").first();
        if(auctionEnded!=null&&auctionEnded.text().contains("To ogłoszenie nie jest już dostępne")) auctionData.put("ListingStatus", "Completed");
        // This is checked after the notice check and overrides the Active default even when no
        // notice was shown.
        if (title==null && buyItNow==null) auctionData.put("ListingStatus", "Completed"); //Not Found or Expired

        return auctionData;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 because Date expects milliseconds. For
     * example, 60 becomes 1970-01-01 00:01:00 in UTC, shown in the default time zone. Returns "xx"
     * if anything throws.
     */
    private String getDateFromTimestamp(long timeStamp){
        String dateOfExp = "xx";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date netDate = (new Date(timeStamp*1000));
            dateOfExp = sdf.format(netDate);
        }
        catch(Exception e){

        }
        return dateOfExp;
    }

    @Override
    public String getBids(String bidsContent){
        //for Auction
        JSONArray bids = new JSONArray();
        // Only divs whose class attribute is exactly "row body" count. A div with an extra class
        // or the classes in another order is skipped. Returns "[]" when nothing matches.
        Document doc = Jsoup.parse(bidsContent);
        Elements divRows = doc.select("div");
        for(Element divRow : divRows){
            if(divRow.attr("class").equals("row body")) {
                try {

                    // The price is the text before "zł", with spaces kept: "1 200 zł" gives "1 200
                    // ". Text without "zł" is kept whole.
                    String[] rowArr = divRow.child(1).text().split("zł");
                    JSONObject bid = new JSONObject();
                    bid.put("BidsPrice",rowArr[0]);
                    // The third child's text is stored as is, with no date parsing.
                    bid.put("BidsDate",divRow.child(2).text());
                    bids.put(bid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bids.toString();
    }
}
