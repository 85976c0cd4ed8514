/*
 * Carries the trash screen's user actions to AuctionsRepository and sends the results back to the
 * view. Each action turns the progress indicator on and calls the repository with a callback,
 * which turns it off and updates the screen. Single delete and parameter update show the
 * repository's result message and then reload through loadTrashAuctions. Clearing the trash shows
 * an empty list directly. Loads and clear-all keep EspressoIdlingResource incremented until their
 * callback runs.
 */
package net.quavero.auctioncheckermvc.auctions.trashauctions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;
import net.quavero.auctioncheckermvc.auctions.util.EspressoIdlingResource;

public class TrashAuctionsPresenter implements TrashAuctionsContract.UserActionsListener {

    private static final String TAG = "TrashAuctionsPresenter";
    private final AuctionsRepository mTrashAuctionsRepository;
    private final TrashAuctionsContract.View mTrashAuctionsView;

    /**
     * Both arguments are required; a null one throws NullPointerException with the given message.
     */
    public TrashAuctionsPresenter(@NonNull  AuctionsRepository trashAuctionsRepository,
                            @NonNull TrashAuctionsContract.View trashAuctionsView) {
        mTrashAuctionsRepository = Preconditions.checkNotNull(trashAuctionsRepository, "auctionsRepository cannot be null");
        mTrashAuctionsView = Preconditions.checkNotNull(trashAuctionsView, "auctionsView cannot be null!");
    }

    @Override
    public void loadTrashAuctions(boolean trash, boolean forceUpdate) {
        mTrashAuctionsView.setProgressIndicator(true);

        // refreshData runs before getAuctions, so a forced load reads only after the repository
        // has been told to refresh.
        if (forceUpdate)
            mTrashAuctionsRepository.refreshData();

        // The network request might be handled in a different thread so make sure Espresso knows
        // that the app is busy until the response is handled.
        EspressoIdlingResource.increment(); // App is busy until further notice

        // The decrement happens only inside this callback, so the increment above stays in effect
        // until the repository answers.
        mTrashAuctionsRepository.getAuctions(trash, new AuctionsRepository.LoadAuctionsCallback() {
            @Override
            public void onAuctionsLoaded(List<Auction> auctions) {
                EspressoIdlingResource.decrement(); // Set app as idle

                mTrashAuctionsView.setProgressIndicator(false);
                mTrashAuctionsView.showTrashAuctions(auctions);
            }
        });
    }

    @Override
    public void deleteAllTrashAuctions() {
        mTrashAuctionsView.setProgressIndicator(true);
        // The network request might be handled in a different thread so make sure Espresso knows
        // that the app is busy until the response is handled.
        EspressoIdlingResource.increment(); // App is busy until further notice
        mTrashAuctionsRepository.deleteAllTrashAuctions(new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String result) {
                EspressoIdlingResource.decrement(); // Set app as idle

                mTrashAuctionsView.setProgressIndicator(false);
                // The result string is not checked, so the view is cleared to an empty list
                // whatever the repository reports.
                mTrashAuctionsView.showTrashAuctions(new ArrayList<Auction>(0));
            }
        });
    }

    @Override
    public void deleteAuction(String auctionId) {
        Log.d(TAG, "deleteAuction: deleteAuction: " + auctionId);
        mTrashAuctionsView.setProgressIndicator(true);
        // No idling increment here; the reload in the callback does its own increment and
        // decrement.
        mTrashAuctionsRepository.deleteAuction(auctionId, new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String result) {
                mTrashAuctionsView.showMsg(result);
                mTrashAuctionsView.setProgressIndicator(false);
                // loadTrashAuctions turns the indicator back on right away, so it stays visible
                // until the reloaded list arrives.
                loadTrashAuctions(true, false);
            }
        });
    }

    @Override
    public void openAuctionDetails(@NonNull Auction requestedAuction) {
        // A null auction throws here rather than passing a null id to the view.
        Preconditions.checkNotNull(requestedAuction, "requestedAuction cannot be null!");
        mTrashAuctionsView.showAuctionDetailUi(requestedAuction.getItemId());
    }

    @Override
    public void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, final String value) {
        // A null or empty id or name stops before any repository call; value is passed through
        // unchecked and may be null.
        if (auctionId == null || auctionId.isEmpty() || paramName == null || paramName.isEmpty()) {
            mTrashAuctionsView.showMissingAuction();
            return;
        }
        mTrashAuctionsView.setProgressIndicator(true);
        mTrashAuctionsRepository.updateAuctionParam(auctionId, paramName, value, new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String result) {
                mTrashAuctionsView.showMsg(result);
                mTrashAuctionsView.setProgressIndicator(false);
                // The fragment's restore icon sends ("Trash", "false"), and this reload redraws
                // the trash list after the change.
                loadTrashAuctions(true, false);
            }
        });
    }
}
