/*
 * Pairs the two sides of the auction list screen. View holds the calls that show the list,
 * progress, messages and check status. UserActionsListener holds the user actions a presenter such
 * as AuctionsPresenter carries out, answering through View.
 */
package net.quavero.auctioncheckermvc.auctions.auctions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import net.quavero.auctioncheckermvc.auctions.data.Auction;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface AuctionsContract {

    interface View  {

        void setProgressIndicator(boolean active);

        void showAuctions(List<Auction> auctions);

        void showAddAuction();

        void showAuctionDetailUi(String auctionId);

        void showMsgInfo();

        void showMissingAuction();

        void showMsg(String msg);

        /**
         * AuctionsPresenter passes a checked auction's title, its new price or a status message,
         * and the number of auctions in the current check.
         */
        void setUpdateInfo(String title, String info, int auctionsCount);

        void clearToolbarInfo();

        void hideUpdateWindow();

        void setToolbarInfo(String info);

        void clearMsgWindow();

        void refreshData();

        void consume();
    }

    interface UserActionsListener {

        /**
         * When forceUpdate is true, AuctionsPresenter asks the repository to refresh before
         * loading.
         */
        void loadAuctions(boolean showTrash, boolean forceUpdate);

        void addNewAuction();

        void openAuctionDetails(@NonNull Auction requestedAuction);

        void updateAuctions();

        void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, String value);

        void getAuctionToAnalyze(Auction auction);

        /**
         * siteAuction is the copy freshly built from the auction's URL, and auction is the stored
         * copy that the analysis updates.
         */
        void analyzeAuction(Auction siteAuction, Auction auction);
    }
}
