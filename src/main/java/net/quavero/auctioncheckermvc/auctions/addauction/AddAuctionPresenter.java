/*
 * Loads an auction from a link that arrives either in a share intent or on the clipboard, and
 * saves a found auction through the repository. Each load method stores the link in the static
 * AuctionDownloaderImpl.PATH, checks it with the injected downloader, and on success starts
 * GetAuction. GetAuction builds an Auction and a matching JSON item in the background and passes
 * them to the view. PATH is shared state: GetAuction reads it when its background work runs, and
 * sendReportBrokenLink reports whatever link was stored last. Every load marks the app busy for
 * Espresso, and each branch that ends the load marks it idle once.
 */
package net.quavero.auctioncheckermvc.auctions.addauction;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.firebase.crash.FirebaseCrash;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloader;
import net.quavero.auctioncheckermvc.auctions.download.AuctionDownloaderImpl;
import net.quavero.auctioncheckermvc.auctions.download.Downloader;
import net.quavero.auctioncheckermvc.auctions.download.DownloaderImpl;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.util.EspressoIdlingResource;
import net.quavero.auctioncheckermvc.auctions.util.NetworkUtil;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the add-auction screen; it turns user actions into repository, downloader and view
 * calls.
 */
public class AddAuctionPresenter implements AddAuctionContract.UserActionsListener {
    private static final String TAG = "AddPre";

    @NonNull
    private final AddAuctionContract.View mAddAuctionView;

    @NonNull
    private final Context mContext;

    @NonNull
    private final AuctionsRepository mAuctionsRepository;

    @NonNull
    private final AuctionDownloader mAuctionsDownloader;

    @NonNull
    private final ImageFile mImageFile;

    public AddAuctionPresenter(@NonNull AuctionsRepository auctionsRepository,
                               @NonNull AddAuctionContract.View addAuctionView,
                               @NonNull Context context,
                               @NonNull AuctionDownloader auctionsDownloader, @NonNull ImageFile imageFile) {
        // Only the repository and the view are checked for null here; a null one throws at
        // construction time.
        mAuctionsRepository = Preconditions.checkNotNull(auctionsRepository);
        mAddAuctionView = Preconditions.checkNotNull(addAuctionView);
        mContext = context;
        mAuctionsDownloader = auctionsDownloader;
        mImageFile = imageFile;
    }

    @Override
    public void saveAuction (JSONObject foundedAuctionJson){
        // Saving is asynchronous; the view is told to show the list only when the repository
        // reports back through the callback.
        mAuctionsRepository.saveAuction(foundedAuctionJson, new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String msg) {
                //Add auction to Json file and return msg to auction list fragment
                mAddAuctionView.showAuctionsList(msg);
            }
        });

    }

    @Override
    public void loadAuctionFromShare(Intent intent) {
        // The spinner is switched on before validation, so every branch below ends by updating or
        // closing the view.
        mAddAuctionView.setProgressIndicator(true);
        // Matched by the decrement in GetAuction.onPostExecute when the task is started, and
        // by the one before the screen closes otherwise.
        EspressoIdlingResource.increment(); // App is busy until further notice

        // EXTRA_TEXT carries the shared text, and getStringExtra returns null when the intent has
        // none, which leads to the else branch.
        AuctionDownloaderImpl.PATH = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(AuctionDownloaderImpl.PATH != null) {
            StaticWorker.complain(AuctionDownloaderImpl.PATH);
            boolean isCorrectUrl = mAuctionsDownloader.validatePath();
            if (isCorrectUrl) {
                //Start heavy task
                new GetAuction().execute();
            } else {
                // Long links are shortened for the toast: a 100-character link shows its first 69
                // characters followed by "...", and a 70-character link is shown whole.
                String loadedToClipboard = AuctionDownloaderImpl.PATH.length()>70 ? (AuctionDownloaderImpl.PATH.substring(0, 69)+"...") : AuctionDownloaderImpl.PATH;
                String msg = mContext.getString(R.string.is_correct_link) +"\n'" + loadedToClipboard + "'";
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                // Balances the increment above on this early exit, because no GetAuction will run
                // to do it.
                EspressoIdlingResource.decrement();
                mAddAuctionView.cancelDownloadingAuction();
            }
        } else {
            // No link at all: the user is asked to copy one, and the screen goes back to the list
            // with the same message.
            Toast.makeText(mContext, R.string.copy_auction_link, Toast.LENGTH_LONG).show();
            EspressoIdlingResource.decrement();
            mAddAuctionView.showAuctionsList(mContext.getString(R.string.copy_auction_link));
        }
    }

    @Override
    public void sendReportBrokenLink() {
        // Send report to Firebase on broken link
        FirebaseCrash.report(new Exception("Broken link: " + AuctionDownloaderImpl.PATH));

        mAddAuctionView.hideReportBrokenLink();
        System.out.println("Broken link reported");
    }

    @Override
    public void loadAuctionFromClip() {
        mAddAuctionView.setProgressIndicator(true);
        EspressoIdlingResource.increment(); // App is busy until further notice

        AuctionDownloaderImpl.PATH = mAuctionsDownloader.getClipPath(mContext);
        if(AuctionDownloaderImpl.PATH != null) {
            StaticWorker.complain(AuctionDownloaderImpl.PATH);
            boolean isCorrectUrl = mAuctionsDownloader.validatePath();
            if (isCorrectUrl) {
                //Start heavy task
                new GetAuction().execute();
            } else {
                String loadedToClipboard = AuctionDownloaderImpl.PATH.length()>70 ? (AuctionDownloaderImpl.PATH.substring(0, 69)+"...") : AuctionDownloaderImpl.PATH;
                String msg = mContext.getString(R.string.is_correct_link) +"\n'" + loadedToClipboard + "'";
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                EspressoIdlingResource.decrement();
                mAddAuctionView.cancelDownloadingAuction();
            }
        } else {
            Toast.makeText(mContext, R.string.copy_auction_link, Toast.LENGTH_LONG).show();
            EspressoIdlingResource.decrement();
            mAddAuctionView.showAuctionsList(mContext.getString(R.string.copy_auction_link));
        }
    }

    /**
     * Background task. doInBackground runs off the main thread, while onPostExecute runs on the
     * main thread and may touch the view.
     */
    class GetAuction extends AsyncTask<Void, Void, Void> {
        Downloader dwn = new DownloaderImpl();

        boolean internetConnected = false;
        String auctionUrl;
        Auction foundAuction;
        JSONObject auctionJson, auctionJsonItem, auctionJsonPrice, auctionJsonBuyItNow;

        @Override
        protected Void doInBackground(Void... params) {
            // Reads PATH at execution time rather than receiving it as a parameter.
            setFoundedAuction(AuctionDownloaderImpl.PATH);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set app as idle.
            EspressoIdlingResource.decrement();
            // Connectivity is checked after the work has finished. Without a connection only a
            // message title is shown and the parsed result is ignored.
            boolean netStatus = NetworkUtil.checkInternetConnection(mContext);
            if (netStatus) {
                // If setFoundedAuction hit a JSONException, foundAuction is still null and
                // auctionJsonItem may be only partly filled when they reach the view.
                mAddAuctionView.showFoundAuction(foundAuction, auctionJsonItem);
            }else {
                mAddAuctionView.showTitle(mContext.getResources().getString(R.string.no_internet_connection));
            }
        }

        /**
         * Builds the JSON item that is later stored, one key for each getter on the Auction
         * created from the link, plus nested price objects.
         */
        private void setFoundedAuction(String auctionUrl) {
            try {
                Auction auctionParsedHtml = new Auction(auctionUrl, mContext);
                auctionJson = new JSONObject();
                auctionJsonItem = new JSONObject();

                auctionJsonItem.put("Address",          auctionParsedHtml.getAddress());
                // Stores PATH, which holds the same value as auctionUrl when called from
                // doInBackground.
                auctionJsonItem.put("AuctionURL",       AuctionDownloaderImpl.PATH);
                auctionJsonItem.put("BidsCount",        auctionParsedHtml.getBidsCount());
                auctionJsonItem.put("Bids",             auctionParsedHtml.getBids());
                auctionJsonItem.put("CarEngine",        auctionParsedHtml.getCarEngine());
                auctionJsonItem.put("CarMilage",        auctionParsedHtml.getCarMilage());
                auctionJsonItem.put("CarPetrol",        auctionParsedHtml.getCarPetrol());
                auctionJsonItem.put("CarPower",         auctionParsedHtml.getCarPower());
                auctionJsonItem.put("CarYear",          auctionParsedHtml.getCarYear());
                auctionJsonItem.put("Condition",        auctionParsedHtml.getCondition());
                auctionJsonItem.put("EndTime",          auctionParsedHtml.getEndTime());
                auctionJsonItem.put("ItemID",           auctionParsedHtml.getItemId());
                auctionJsonItem.put("PictureURL",       auctionParsedHtml.getPicture());
                // The site extension comes from the downloader's reading of the link, not from the
                // Auction.
                auctionJsonItem.put("SiteExtension",    mAuctionsDownloader.getSiteExt(auctionUrl));
                auctionJsonItem.put("Title",            auctionParsedHtml.getTitle());
                auctionJsonItem.put("Seller",           auctionParsedHtml.getSeller());
                auctionJsonItem.put("SellerPhone",      auctionParsedHtml.getSellerPhone());
                auctionJsonItem.put("SellerType",       auctionParsedHtml.getSellerType());
                auctionJsonItem.put("SellerReview",     auctionParsedHtml.getSellerReview());
                auctionJsonItem.put("ListingStatus",    auctionParsedHtml.getStatus());
                // Newly added auctions always start outside the trash.
                auctionJsonItem.put("Trash",            false);

                // CurrentPrice and BuyItNow are nested objects that share the auction's single
                // currency, each holding a Value and a CurrencyID.
                auctionJsonPrice = new JSONObject();
                auctionJsonPrice.put("CurrencyID",  auctionParsedHtml.getCurrency());
                auctionJsonPrice.put("Value",       auctionParsedHtml.getPrice());

                auctionJsonItem.put("CurrentPrice", auctionJsonPrice);

                auctionJsonBuyItNow = new JSONObject();
                auctionJsonBuyItNow.put("Value",        auctionParsedHtml.getBuyItNow());
                auctionJsonBuyItNow.put("CurrencyID",   auctionParsedHtml.getCurrency());
                auctionJsonItem.put("BuyItNow",         auctionJsonBuyItNow);

                // Set only after every put has succeeded, so a JSONException leaves foundAuction
                // null.
                foundAuction = auctionParsedHtml;
                internetConnected = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    } // End background task
}
