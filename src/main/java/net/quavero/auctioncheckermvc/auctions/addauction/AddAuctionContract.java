package net.quavero.auctioncheckermvc.auctions.addauction;

import android.content.DialogInterface;
import android.content.Intent;

import net.quavero.auctioncheckermvc.auctions.data.Auction;

import org.json.JSONObject;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface AddAuctionContract {

    interface View {

        /**
         * Shows or hides the progress indicator for this view.
         *
         * @param active {@code true} if ProgressDialog is active, {@code false} otherwise.
         */
        void setProgressIndicator(boolean active);

        /**
         * Called by the hosting activity with its request code, result code and data, after its
         * own super call.
         */
        void activityResult(int requestCode, int resultCode, Intent data);
        void showTitle(String title);

        void showSubscription();

        void showReportBrokenLink();

        void hideReportBrokenLink();

        void cancelDownloadingAuction();

        void showAuctionsList(String msg);

        void onClick(DialogInterface dialog, int which);

        void showEmptyAuctionError();

        /**
         * Receives both the Auction and a JSONObject; saveAuction later takes the JSONObject, not
         * the Auction.
         */
        void showFoundAuction(Auction auction, JSONObject jsonObject);
    }

    /**
     * Actions the view passes to the presenter in response to user input.
     */
    interface UserActionsListener {

        void sendReportBrokenLink();

        void loadAuctionFromShare(Intent sharedIntent);

        void saveAuction(JSONObject jsonObject);

        void loadAuctionFromClip();
    }
}
