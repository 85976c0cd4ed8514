/*
 * Drives the auction list screen: it loads auctions from AuctionsRepository into the View,
 * forwards parameter edits, and runs a foreground check over every Active auction, one at a time.
 * The check is a chain of CheckAllAuctions tasks. Each task rebuilds one auction from its URL on a
 * background thread, then on the UI thread passes it with the stored copy to the Analyzer and
 * starts the next task. checkAuctionNum and auctionsToCheck are the cursor and list shared by the
 * chain, and StaticWorker flags coordinate it with background checking so it can be stopped
 * between steps. GetAuctionOneShot runs the same analysis for a single auction.
 */
package net.quavero.auctioncheckermvc.auctions.auctions;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorkerImpl;
import net.quavero.auctioncheckermvc.auctions.util.AnalyzeWorker;
import net.quavero.auctioncheckermvc.auctions.util.Analyzer;
import net.quavero.auctioncheckermvc.auctions.util.EspressoIdlingResource;
import net.quavero.auctioncheckermvc.auctions.util.NetworkUtil;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

/**
 * Listens to user actions from the UI, retrieves the data and updates the
 * UI as required.
 */
public class AuctionsPresenter implements AuctionsContract.UserActionsListener {

    private static final String TAG = "AuctionsPresenter: ";
    private final AuctionsRepository mAuctionsRepository;
    private final AuctionsContract.View mAuctionsView;
    /**
     * Number of Active auctions collected by the last updateAuctions call; zero makes checkAuction
     * report that nothing needs checking.
     */
    int auctionsCount;
    /**
     * Index into auctionsToCheck of the auction being checked; CheckAllAuctions reads this field
     * rather than its execute argument.
     */
    int checkAuctionNum;
    String fullAuctionsInfo = "";
    private boolean upToDate, lastCheck;
    private ArrayList<Auction> auctionsToCheck = new ArrayList<>();
    /**
     * Maps each checked auction's title to its new price, or to the error text when the rebuilt
     * auction reports one; auctions with the same title overwrite each other.
     */
    private ArrayMap<String, String> mUpdateInfoArr = new ArrayMap<>(0);
    private FileWorkerImpl mFileWorker;
    private Context mContext;
    private Analyzer mAnalyzeWorker;

    public AuctionsPresenter(@NonNull AuctionsRepository auctionsRepository, @NonNull AuctionsContract.View auctionsView, Context context) {
        mAuctionsRepository = Preconditions.checkNotNull(auctionsRepository, "auctionsRepository cannot be null");
        mAuctionsView = Preconditions.checkNotNull(auctionsView, "auctionsView cannot be null!");
        mContext = context;
        if (mAnalyzeWorker == null) {
            mAnalyzeWorker = new AnalyzeWorker(context);
        }
        if (mFileWorker == null) {
            mFileWorker = new FileWorkerImpl(context);
        }
        upToDate = false;
    }

    @Override
    public void loadAuctions(boolean showTrash, boolean forceUpdate) {
        mAuctionsView.setProgressIndicator(true);
        if (forceUpdate) {
            // The refresh is requested before the fetch, so the load below sees the refreshed
            // data.
            mAuctionsRepository.refreshData();
        }
        // Incremented before the asynchronous fetch and decremented in its callback, so UI tests
        // wait until the list is shown.
        EspressoIdlingResource.increment(); // App is busy until further notice
        mAuctionsRepository.getAuctions(showTrash, new AuctionsRepository.LoadAuctionsCallback() {
            @Override
            public void onAuctionsLoaded(List<Auction> auctions) {
                EspressoIdlingResource.decrement(); // Set app as idle.
                mAuctionsView.setProgressIndicator(false);
                mAuctionsView.showAuctions(auctions);
            }
        });
    }

    @Override
    public void addNewAuction() {
        mAuctionsView.showAddAuction();
    }

    @Override
    public void openAuctionDetails(@NonNull Auction requestedAuction) {
        StaticWorker.complain(TAG + "openAuctionDetails: ");
        Preconditions.checkNotNull(requestedAuction, "requestedAuction cannot be null!");
        mAuctionsView.showAuctionDetailUi(requestedAuction.getItemId());
    }

    @Override
    public void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, String value) {
        Log.d(TAG, "updateAuctionParam: ");
        if (auctionId == null || auctionId.isEmpty() || (paramName == null || paramName.isEmpty())) {
            mAuctionsView.showMissingAuction();
            return;
        }
        mAuctionsView.setProgressIndicator(true);
        mAuctionsRepository.updateAuctionParam(auctionId, paramName, value, new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String msg) {
                mAuctionsView.showMsg(msg);
                mAuctionsView.setProgressIndicator(false);
                // Reloads the list without trash and without forcing a refresh, so the edited
                // value appears.
                loadAuctions(false, false);
            }
        });
    }

    @Override
    public void updateAuctions() {
        StaticWorker.complain(TAG + "updateAuctions: ");
        StaticWorker.foregroundCheckingRunning = true;
        // All per-run state is reset before the fetch, so each run starts at index zero with an
        // empty result map.
        mUpdateInfoArr.clear();
        checkAuctionNum = 0;
        fullAuctionsInfo = "";
        auctionsToCheck.clear();
        mAuctionsRepository.getAuctions(false, new AuctionsRepository.LoadAuctionsCallback() {
            @Override
            public void onAuctionsLoaded(List<Auction> auctions) {
                for (Auction auction : auctions) {
                    // Only auctions whose status is exactly "Active" are checked, taken from a
                    // list requested with showTrash false.
                    if (auction.getStatus().equals("Active")) {
                        auctionsToCheck.add(auction);
                    }
                }
                auctionsCount = auctionsToCheck.size();
                // Starts the chain at index zero; every later step is started from
                // CheckAllAuctions.onPostExecute.
                checkAuction(checkAuctionNum);
                mAuctionsView.showMsgInfo();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void checkAuction(int auctionNum) {
        // An empty list or a missing connection ends the run here with a message, and no task is
        // started.
        if (auctionsCount == 0) {
            mAuctionsView.setUpdateInfo(mContext.getString(R.string.no_auction_to_check), "-", auctionsCount);
        } else if (!NetworkUtil.checkInternetConnection(mContext)) {
            mAuctionsView.setUpdateInfo(mContext.getString(R.string.cant_connect_internet), mContext.getString(R.string.cant_connect_internet), auctionsCount);
        } else {
            StaticWorker.complain(TAG + (auctionNum + 1) + ": " + auctionsToCheck.get(checkAuctionNum).getUrl());
            //if Background thread running - stop it
            StaticWorker.shouldStopBgChecking = true;
            StaticWorker.backgroundRunning = false;
            //Start checking auction
            StaticWorker.shouldStopForegroundChecking = false;
            StaticWorker.foregroundCheckingRunning = true;
            new CheckAllAuctions().execute(auctionNum);
        }
    }

    private void setAuctionInfo(String title, String info) {
        mAuctionsView.setUpdateInfo(title, info, auctionsCount);
    }

    @Override
    public void getAuctionToAnalyze(Auction auction) {
        new GetAuctionOneShot(auction).execute(auction.getUrl());
    }

    @Override
    public void analyzeAuction(Auction siteAuction, Auction auction) {
        // Without a connection no field is updated, but the view is still told to refresh.
        if (NetworkUtil.checkInternetConnection(mContext.getApplicationContext())) {
            mAnalyzeWorker.resetChangeInfo();
            mAnalyzeWorker.checkAndUpdateBids(siteAuction, auction);
            mAnalyzeWorker.checkAndUpdatePrice(siteAuction, auction);
            mAnalyzeWorker.checkAndUpdateTitle(siteAuction, auction);
            mAnalyzeWorker.checkAndUpdateStatus(siteAuction, auction);
            mAnalyzeWorker.updateLastCheck(auction);
        }
        mAuctionsView.refreshData();
    }


    //checks all active auctions one after another
    class CheckAllAuctions extends AsyncTask<Integer, Void, Auction> {
        /**
         * The stored auction for this step, compared in onPostExecute with the copy rebuilt from
         * its URL.
         */
        Auction auctionDB;

        @Override
        protected Auction doInBackground(Integer... params) {
            //get auction to be checked from auctions array
            Auction auctionParsed = null;
            // When a stop has been requested, null is returned and onPostExecute ends the chain.
            if (!StaticWorker.shouldStopForegroundChecking) {
                if (auctionsToCheck.get(checkAuctionNum) != null) {
                    auctionDB = auctionsToCheck.get(checkAuctionNum);
                    auctionParsed = new Auction(auctionDB.getUrl(), mContext);
                }
            }
            return auctionParsed;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected void onPostExecute(Auction siteAuction) {
            super.onPostExecute(siteAuction);
            if (siteAuction != null && !StaticWorker.shouldStopForegroundChecking) {
                String titleAuction = auctionDB.getTitle();
                // Change info is cleared before and after each auction, so one auction's results
                // do not carry into the next.
                mAnalyzeWorker.resetChangeInfo();
                mAnalyzeWorker.checkAndUpdateBids(siteAuction, auctionDB);
                String price = mAnalyzeWorker.checkAndUpdatePrice(siteAuction, auctionDB);
                mAnalyzeWorker.checkAndUpdateTitle(siteAuction, auctionDB);
                mAnalyzeWorker.checkAndUpdateStatus(siteAuction, auctionDB);
                mAnalyzeWorker.updateLastCheck(auctionDB);
                // The price returned by the analyzer is recorded first and is replaced by the
                // error text when the rebuilt auction has an error other than "-".
                mUpdateInfoArr.put(titleAuction, price);

                if (siteAuction.getError() != null && !siteAuction.getError().equals("-")) {
                    mUpdateInfoArr.put(titleAuction, siteAuction.getError());
                }

                setAuctionInfo(titleAuction, price);

                if (StaticWorker.shouldStopForegroundChecking) {
                    StaticWorker.shouldStopForegroundChecking = false;
                }
                //reset price change info
                mAnalyzeWorker.resetChangeInfo();
                // Example with three active auctions: steps 0 and 1 each start the next index,
                // while step 2 fails the test 2 < 2, refreshes the view and marks foreground
                // checking as finished.
                if (checkAuctionNum < auctionsToCheck.size() - 1) {
                    checkAuction(++checkAuctionNum);
                } else {
                    mAuctionsView.refreshData();
                    StaticWorker.foregroundCheckingRunning = false;
                }
            } else {
                // A null result or a stop request ends the chain, and all stop and running flags
                // are cleared so a later check starts with no pending stop.
                StaticWorker.shouldStopForegroundChecking = false;
                StaticWorker.shouldStopBgChecking = false;
                StaticWorker.foregroundCheckingRunning = false;
            }
        }

    }

    //gets ONE Auction and analyze it
    class GetAuctionOneShot extends AsyncTask<String, Void, Auction> {
        Auction auction;

        public GetAuctionOneShot(Auction auction) {
            this.auction = auction;
        }

        @Override
        protected Auction doInBackground(String... url) {
            // Marks the stored auction as in progress while its replacement is built;
            // onPostExecute clears the mark whether or not analysis ran.
            this.auction.setInProgress(true);
            return new Auction(url[0], mContext);
        }

        @Override
        protected void onPostExecute(Auction siteAuction) {
            super.onPostExecute(siteAuction);

            // A rebuilt auction without a title is not analyzed.
            if (siteAuction.getTitle() != null) {
                analyzeAuction(siteAuction, auction);
            }
            auction.setInProgress(false);

        }

    }
}
