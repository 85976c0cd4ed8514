/*
 * Defines the two sides of the trash screen. View is what the presenter calls to change the
 * screen, and UserActionsListener is what the screen calls when the user acts.
 * TrashAuctionsPresenter implements the listener and holds a View, while TrashAuctionsFragment
 * implements View and holds the listener.
 */
package net.quavero.auctioncheckermvc.auctions.trashauctions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import net.quavero.auctioncheckermvc.auctions.data.Auction;

public interface TrashAuctionsContract {

    interface View {

        void clearTrash();

        void setProgressIndicator(boolean active);

        void showTrashAuctions(List<Auction> auctions);

        void reloadTrashAuctions();

        void showAddAuction();

        void showAuctionDetailUi(String auctionId);

        void showMissingAuction();

        void showMsg(String msg);
    }

    interface UserActionsListener {

        /**
         * The fragment always passes true for trash. forceUpdate asks the repository to
         * refresh before reading.
         */
        void loadTrashAuctions(boolean trash, boolean forceUpdate);

        void deleteAllTrashAuctions();

        void deleteAuction(String auctionId);

        void openAuctionDetails(@NonNull Auction requestedAuction);

        /**
         * An empty or null id or parameter name makes the presenter call showMissingAuction
         * instead of the repository.
         */
        void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, String value);
    }
}
