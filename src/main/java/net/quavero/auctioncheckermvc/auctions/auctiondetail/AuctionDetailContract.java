/*
 * Defines the contract between the auction detail screen and its presenter. The View side mostly
 * pairs a show method with a hide method for each auction field, so the presenter can fill in or
 * hide every part of the screen. The listener side opens a stored auction, refreshes it from its
 * link, edits one stored parameter, and compares a freshly loaded auction with the stored one.
 */
package net.quavero.auctioncheckermvc.auctions.auctiondetail;

import android.support.annotation.Nullable;

import net.quavero.auctioncheckermvc.auctions.data.Auction;

import org.json.JSONArray;

public interface AuctionDetailContract {

    interface View {
        void showMissingAuction();

        void showTitle(String title);
        void hideTitle();

        void showEndTime(String endTime);
        void hideEndTime();

        void showEndDate(String endDate);
        void hideEndDate();

        void showStatus(String status);
        void hideStatus();

        void showActiveIcon(boolean stillActive);


        /**
         * The bid count is passed along with the price so the view can show both together.
         */
        void showPrice(String price, int bidsCount);
        void hidePrice();

        void showBuyItNow(String buyItNow);
        void hideBuyItNow();

        void showCarInfo(String carInfo);
        void hideCarInfo();

        void showCondition(String condition);
        void hideCondition();

        void showAddress(String address);
        void hideAddress();

        void showImage(String imageUrl);
        void hideImage();

        /**
         * Bids arrive as the raw JSON array, with the auction's currency for formatting each
         * amount.
         */
        void showBids(JSONArray bids, String auctionCurrency);

        void setSiteUrl(String auctionUrl);
        void setHostName(String hostname);

        void showSellerPhone(String sellerPhone);
        void hideSellerPhone();

        void showSeller(String seller);
        void hideSeller();

        void showTrash();
        void hideTrash();

        void showMsg(String message);
        void setProgressIndicator(boolean active);

    }

    interface UserActionsListener {
        void openAuction(@Nullable String auctionId);
        /**
         * Takes the auction's link rather than its id, so the auction can be loaded again from the
         * site.
         */
        void updateAuction(String auctionUrl);
        /**
         * auctionId and paramName may be null; value is written as given.
         */
        void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, String value);
        /**
         * Receives both the freshly loaded and the stored auction, so they can be compared.
         */
        void analyzeAuction(Auction siteAuction, Auction auction);
        void showAuction(Auction currentAuction);
    }
}
