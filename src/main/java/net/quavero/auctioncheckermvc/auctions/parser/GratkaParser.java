/*
 * Reads a classified-ad page into the same string map the other parsers fill, using the URL as
 * both ItemID and AuctionURL. Several page layouts are tried one after another with plain
 * selectors, and each later match overwrites an earlier value for the same key, so the order of
 * the blocks sets which layout wins. Car details come from label cells or spans whose next sibling
 * holds the value. The listing is marked completed when the first heading is a not-found page or
 * when none of the title and price selectors match. No bid history is kept for these ads.
 */
package net.quavero.auctioncheckermvc.auctions.parser;

import android.support.v4.util.ArrayMap;

import org.json.JSONArray;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GratkaParser implements AuctionParser {

    @Override
    public ArrayMap<String, String> parseAuctionSite(String auctionUrl, Document htmlDoc) {
        ArrayMap<String, String> auctionData = new ArrayMap<>();
        auctionData.put("ListingStatus", "Active");
        auctionData.put("isActive", "true");
        auctionData.put("CurrentPrice", "-");
        auctionData.put("BuyItNow", "-");
        auctionData.put("EndTime", "-");

        // No item number is taken from the page, so the full URL serves as the ID.
        auctionData.put("ItemID", auctionUrl);
        auctionData.put("AuctionURL", auctionUrl);

        // Only the first h1 is checked for the not-found phrase.
        Element auctionCompleted = htmlDoc.select("h1").first();
        if (auctionCompleted != null) {
            if (auctionCompleted.text().contains("Strona nie została znaleziona")) auctionData.put("ListingStatus", "Completed");
        }

        Elements uls = htmlDoc.select("ul");
        for (Element ul : uls) {
            // Title here comes from the element after the data list, and any of the three title
            // selectors further down overwrites it.
            if (ul.attr("class").equals("ogloszenieDane")) auctionData.put("Title", ul.nextElementSibling().text());
        }

        Elements ps = htmlDoc.select("p");
        for (Element p : ps) {
            if (p.attr("class").equals("lokalizacja")) {
                // Example: "<strong>City</strong><br>Street<br>" becomes "City\nStreet", since the
                // first break turns into a newline and later ones are dropped.
                String address = p.html();
                address = address.replace("<strong>", "");
                address = address.replace("</strong>", "");
                address = address.replaceFirst("<br>", "\n");
                address = address.replace("<br>", "");
                auctionData.put("Address", address);
            }
        }

        Elements tds = htmlDoc.select("td");
        for (Element td : tds) {
            // A label with nothing after it has no value to read.
            if (td.nextElementSibling() == null) continue;
            if (td.text().contains("Data produkcji")) auctionData.put("CarYear", td.nextElementSibling().text());
            if (td.text().contains("Przebieg")) auctionData.put("CarMilage", td.nextElementSibling().text());
            if (td.text().contains("Rodzaj paliwa")) auctionData.put("CarPetrol", td.nextElementSibling().text());
            if (td.text().contains("Moc")) auctionData.put("CarPower", td.nextElementSibling().text());
            if (td.text().contains("Pojemność")) auctionData.put("CarEngine", td.nextElementSibling().text());
        }

        // Spans run after table cells, so a span label overrides a value already read from a cell.
        Elements spans = htmlDoc.select("span");
        for (Element span : spans) {
            if (span.nextElementSibling() == null) continue;
            if (span.text().contains("Data produkcji")) auctionData.put("CarYear", span.nextElementSibling().text());
            if (span.text().contains("Przebieg")) auctionData.put("CarMilage", span.nextElementSibling().text());
            if (span.text().contains("Pojemność")) auctionData.put("CarEngine", span.nextElementSibling().text());
            if (span.text().contains("Rodzaj paliwa")) auctionData.put("CarPetrol", span.nextElementSibling().text());
            if (span.text().contains("Moc")) auctionData.put("CarPower", span.nextElementSibling().text());
        }

        // Picture selectors go from least to most preferred, because each later match overwrites
        // PictureURL.
        Element imgHome = htmlDoc.select("div.slides > a[href]").first();
        if (imgHome != null) auctionData.put("PictureURL", imgHome.attr("href"));

        Element imgMotoNoImg = htmlDoc.select("div#duze-foto > div > img").first();
        if (imgMotoNoImg != null) auctionData.put("PictureURL", imgMotoNoImg.attr("src"));

        Element imgMoto = htmlDoc.select("div#zdjecie-1 > img").first();
        if (imgMoto != null) auctionData.put("PictureURL", imgMoto.attr("src"));

        Element imgMotoKomis = htmlDoc.select("div#zakladka-zdjecie > a > img").first();
        if (imgMotoKomis != null) auctionData.put("PictureURL", imgMotoKomis.attr("src"));

        Element addressHome = htmlDoc.select("div.adr").first();
        // These address selectors come after the lokalizacja paragraph, so a match here replaces
        // that address.
        if (addressHome != null) auctionData.put("Address", addressHome.text());

        Element addressMoto = htmlDoc.select("p.ikonaMiejsce > b").first();
        if (addressMoto != null) auctionData.put("Address", addressMoto.text());

        Element addressMotoKomis = htmlDoc.select("div#nagl-tresc > address").first();
        if (addressMotoKomis != null) {
            String addressString = addressMotoKomis.text();
            // Example: "Main St 1 Tel: 123" keeps "Main St 1 ", trailing space included; text
            // without "Tel:" is kept whole.
            int phoneIndex = addressString.indexOf("Tel:");
            if (phoneIndex >= 0) addressString = addressString.substring(0, phoneIndex);
            auctionData.put("Address", addressString);
        }

        Element sellerHome = htmlDoc.select("h6.nazwaFirmy").first();
        if (sellerHome != null) auctionData.put("Seller", sellerHome.text());

        Element sellerMoto = htmlDoc.select("p.ikonaOsoba").first();
        if (sellerMoto != null) auctionData.put("Seller", sellerMoto.text());

        Element sellerMotoFirma = htmlDoc.select("p.ikonaFirma").first();
        if (sellerMotoFirma != null) {
            String sellerFirmaString = sellerMotoFirma.text();
            // The link text naming all of the user's ads is cut from the seller name.
            sellerFirmaString = sellerFirmaString.replace("» wszystkie ogłoszenia użytkownika", "");
            auctionData.put("Seller", sellerFirmaString);
        }

        Element sellerMotoKomis = htmlDoc.select("div#nagl-tresc > h1").first();
        if (sellerMotoKomis != null) auctionData.put("Seller", sellerMotoKomis.text());

        Element titleHome = htmlDoc.select("div#karta-naglowek > div > div > h1").first();
        // With several title layouts present, the last match, titleMoto, decides Title.
        if (titleHome != null) auctionData.put("Title", titleHome.text());

        Element titleMotoKomis = htmlDoc.select("div#ogloszenie > h1").first();
        if (titleMotoKomis != null) auctionData.put("Title", titleMotoKomis.text());

        Element titleMoto = htmlDoc.select("div#naglowek-karty > h1").first();
        if (titleMoto != null) auctionData.put("Title", titleMoto.text());

        Element buyItNowMotoKomis = htmlDoc.select("span.rodzajCeny").first();
        if (buyItNowMotoKomis != null) {
            String buyItNowString = buyItNowMotoKomis.text();
            // Only the word is removed, so spaces around it stay in the value.
            buyItNowString = buyItNowString.replace("brutto", "");
            auctionData.put("BuyItNow", buyItNowString);
            // Currency carries the whole price text unless the jakaWaluta element below replaces
            // it with just the currency.
            auctionData.put("CurrencyID", buyItNowString);
        }

        Element buyItNowMoto = htmlDoc.select("div#dane-podstawowe > div").first();
        if (buyItNowMoto != null) {
            auctionData.put("CurrencyID", buyItNowMoto.text());
            auctionData.put("BuyItNow", buyItNowMoto.text());
        }

        Element buyItNowHome = htmlDoc.select("div.cenaGlowna > p").first();
        if (buyItNowHome != null) {
            auctionData.put("BuyItNow", buyItNowHome.text());
            auctionData.put("CurrencyID", buyItNowHome.text());
        }

        // Checked last among the prices, so this selector decides BuyItNow when several match.
        Element buyItNow = htmlDoc.select("div#cenaOgl > span.wlasciwa").first();
        if (buyItNow != null) {
            auctionData.put("BuyItNow", buyItNow.text());
            auctionData.put("CurrencyID", buyItNow.text());
        }

        Element currencyMoto = htmlDoc.select("div#dane-podstawowe > div > strong.jakaWaluta").first();
        if (currencyMoto != null) auctionData.put("CurrencyID", currencyMoto.text());

        // The title found through the data list does not count here; only the three title
        // selectors and four price selectors do.
        if (titleHome == null && titleMoto == null && titleMotoKomis == null && buyItNow == null && buyItNowHome == null && buyItNowMoto == null && buyItNowMotoKomis == null) {
            auctionData.put("ListingStatus", "Completed");
        }

        return auctionData;
    }

    @Override
    public String getBids(String bidsContent) {
        JSONArray bids = new JSONArray();
        return bids.toString();
    }
}
