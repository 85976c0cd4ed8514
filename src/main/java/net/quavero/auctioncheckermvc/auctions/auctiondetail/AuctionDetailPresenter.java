/*
 * Drives the auction detail screen. It loads a stored auction from AuctionsRepository by id and
 * turns each field into a show or hide call on the View, treating the string "-" as an absent
 * value. It can also refresh the auction by rebuilding it from its URL in a background AsyncTask.
 * The rebuilt copy is compared with the stored one through the Analyzer, and openAuction then runs
 * again so the screen shows the repository's data after the updates. mAuction holds the last
 * auction loaded successfully, and updateAuction only reports a missing auction until such a load
 * has happened.
 */
package net.quavero.auctioncheckermvc.auctions.auctiondetail;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.data.AuctionsRepository;
import net.quavero.auctioncheckermvc.auctions.util.AnalyzeWorker;
import net.quavero.auctioncheckermvc.auctions.util.Analyzer;

import org.json.JSONArray;

public class AuctionDetailPresenter implements AuctionDetailContract.UserActionsListener {
    private final AuctionsRepository mAuctionsRepository;
    private final AuctionDetailContract.View mAuctionsDetailView;
    /**
     * Set only in openAuction's callback after a non-null load; updateAuction checks it, and
     * GetAuctionJsoupInDetail copies it when the task is created.
     */
    private Auction mAuction;
    private Context mContext;
    private Analyzer mAnalyzeWorker;

    public AuctionDetailPresenter(@NonNull AuctionsRepository auctionsRepository, @NonNull AuctionDetailContract.View auctionDetailView, Context context) {
        mAuctionsRepository = Preconditions.checkNotNull(auctionsRepository, "auctionsRepository cannot be null!");
        mAuctionsDetailView = Preconditions.checkNotNull(auctionDetailView, "auctionDetailView cannot be null!");
        mContext = context;
        if(mAnalyzeWorker == null) {
            mAnalyzeWorker = new AnalyzeWorker(context);
        }
    }

    @Override
    public void openAuction(@Nullable String auctionId) {
        // A null or empty id reports a missing auction without calling the repository or touching
        // the progress indicator.
        if (auctionId == null || auctionId.isEmpty()) {
            mAuctionsDetailView.showMissingAuction();
            return;
        }

        // The indicator is turned off only inside the callback, so it stays on until the
        // repository answers.
        mAuctionsDetailView.setProgressIndicator(true);
        mAuctionsRepository.getAuction(auctionId, new AuctionsRepository.GetAuctionCallback() {
            @Override
            public void onAuctionLoaded(Auction auction) {
                mAuctionsDetailView.setProgressIndicator(false);
                if (auction == null) {
                    mAuctionsDetailView.showMissingAuction();
                } else {
                    // The view is filled before mAuction is stored; a null result leaves any
                    // earlier mAuction unchanged.
                    showAuction(auction);
                    mAuction = auction;
                }
            }
        });
    }

    @Override
    public void updateAuctionParam(@Nullable String auctionId, @Nullable String paramName, String value) {
        // Both the id and the parameter name must be non-empty; value is passed to the repository
        // without any check.
        if (auctionId == null || auctionId.isEmpty() || (paramName == null || paramName.isEmpty())) {
            mAuctionsDetailView.showMissingAuction();
            return;
        }

        mAuctionsDetailView.setProgressIndicator(true);
        mAuctionsRepository.updateAuctionParam(auctionId, paramName, value, new AuctionsRepository.UpdateJsonFileCallback() {
            @Override
            public void onJsonFileUpdated(String msg) {
                mAuctionsDetailView.showMsg(msg);
                mAuctionsDetailView.setProgressIndicator(false);
            }
        });
    }

    @Override
    public void updateAuction(String auctionUrl) {
        // Nothing to update while no stored auction has been loaded (e.g. it is in the trash).
        if (mAuction == null) {
            mAuctionsDetailView.showMissingAuction();
            return;
        }
        mAuctionsDetailView.setProgressIndicator(true);
        // The page is rebuilt from auctionUrl, while the stored copy it is compared with is
        // mAuction as it stands when the task is created.
        new GetAuctionJsoupInDetail().execute(auctionUrl);
    }

    @Override
    public void showAuction(Auction auction) {
        // Spaces group digits and a dot separates decimals whatever the device locale; the pattern
        // itself comes from the currency_format resource.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        dfs.setDecimalSeparator('.');
        DecimalFormat formatter = new DecimalFormat(mContext.getString(R.string.currency_format), dfs);

        String title = auction.getTitle();
        String seller = auction.getSeller();
        String sellerPhone = auction.getSellerPhone();
        String sellerType = auction.getSellerType();
        String sellerReview = auction.getSellerReview();
        // Example: review "12" and type "-" give " (12-)". Because only one of the two is "-", the
        // seller text becomes the name plus " (12-)", and the replaceAll below turns that into "
        // (12)". When both are "-", only the name is used.
        String sReview = " (" + sellerReview + sellerType + ")";
        String sellerInfo;
        if (sellerType.equals("-") && sellerReview.equals("-")) {
            sellerInfo = seller;
        } else {
            sellerInfo = seller + sReview;
        }
        // Removes every hyphen, including any inside the seller name, so "-" placeholders never
        // reach the screen.
        sellerInfo = sellerInfo.replaceAll("-", "");

        String endDate = auction.getEndTime();
        String status = auction.getStatus();
        String condition = auction.getCondition();
        String address = auction.getAddress();

        // Each car field becomes a labelled line ending in a newline, or an empty string when it
        // is "-". carInfo joins them as year, mileage, engine, power, petrol, so it is empty only
        // when all five are "-".
        String carMilage = !auction.getCarMilage().equals("-") ?
                mContext.getResources().getString(R.string.Mileage) + " " + auction.getCarMilage() + "\n" : "";
        String carEngine = !auction.getCarEngine().equals("-") ?
                mContext.getResources().getString(R.string.Engine) + " " + auction.getCarEngine() + "\n" : "";
        String carPetrol = !auction.getCarPetrol().equals("-") ?
                mContext.getResources().getString(R.string.Petrol) + " " + auction.getCarPetrol() + "\n" : "";
        String carPower = !auction.getCarPower().equals("-") ?
                mContext.getResources().getString(R.string.Power) + " " + auction.getCarPower() + "\n" : "";
        String carYear = !auction.getCarYear().equals("-") ?
                mContext.getResources().getString(R.string.Year) + " " + auction.getCarYear() + "\n" : "";
        String carInfo = carYear + carMilage + carEngine + carPower + carPetrol;
        String picture = auction.getPicture();
        String currency = auction.getCurrency();

        String url = auction.getUrl();
        JSONArray bids = auction.getBids();
        int bidsCount = bids.length();
        boolean trash = auction.getTrash();

        if (!title.equals("-") && !title.isEmpty()) {
            mAuctionsDetailView.showTitle(title);
        } else {
            mAuctionsDetailView.hideTitle();
        }

        if (seller != null && !seller.isEmpty() && !seller.equals("-")) {
            mAuctionsDetailView.showSeller(sellerInfo);
        } else {
            mAuctionsDetailView.hideSeller();
        }

        if (sellerPhone != null && !sellerPhone.isEmpty() && !sellerPhone.equals("-")) {
            mAuctionsDetailView.showSellerPhone(sellerPhone);
        } else {
            mAuctionsDetailView.hideSellerPhone();
        }

        if (endDate != null && !endDate.isEmpty() && !endDate.equals("-")) {
            mAuctionsDetailView.showEndDate(endDate);
        } else {
            mAuctionsDetailView.hideEndDate();
        }

        // The status field is always hidden first and is shown again below only for an auction in
        // the trash, carrying the in-trash text.
        mAuctionsDetailView.hideStatus(); //hide status TextView

        // Only the exact status "Active" turns the active icon on; any other value, including "-",
        // turns it off.
        if (status.equals("Active")) {
            mAuctionsDetailView.showActiveIcon(true);
        } else {
            mAuctionsDetailView.showActiveIcon(false);
        }

        if (condition != null && !condition.isEmpty() && !condition.equals("-")) {
            mAuctionsDetailView.showCondition(condition);
        } else {
            mAuctionsDetailView.hideCondition();
        }

        if (address != null && !address.isEmpty() && !address.equals("-")) {
            mAuctionsDetailView.showAddress(address);
        } else {
            mAuctionsDetailView.hideAddress();
        }

        if (carInfo.isEmpty()) {
            mAuctionsDetailView.hideCarInfo();
        } else {
            mAuctionsDetailView.showCarInfo(carInfo);
        }

        // The price must parse with Double.valueOf or a NumberFormatException is thrown. The
        // formatted amount is followed by a space and the currency, and the bid count is passed
        // alongside it.
        if (auction.getPrice() != null && !auction.getPrice().equals("-") && !auction.getPrice().equals("")) {
            String price = formatter.format(Double.valueOf(auction.getPrice())) + " " + currency;
            mAuctionsDetailView.showPrice(price, bidsCount);
        } else {
            mAuctionsDetailView.hidePrice();
        }

        if (auction.getBuyItNow() != null && !auction.getBuyItNow().equals("-") && !auction.getBuyItNow().equals("")) {
            String buyItNow = formatter.format(Double.valueOf(auction.getBuyItNow())) + " " + currency;
            mAuctionsDetailView.showBuyItNow(buyItNow);
        } else {
            mAuctionsDetailView.hideBuyItNow();
        }

        // Unlike the text fields, an empty picture string still goes to showImage.
        if (picture != null && !picture.equals("-")) {
            mAuctionsDetailView.showImage(picture);
        } else {
            mAuctionsDetailView.hideImage();
        }

        if (trash){
            mAuctionsDetailView.showStatus(mContext.getResources().getString(R.string.in_trash));
        }

        // With no bids the view gets neither a show call nor a hide call for the bid list.
        if (bids != null && bids.length() != 0){
            mAuctionsDetailView.showBids(bids, currency);
        }

        // The full URL is set before parsing, so it is kept even when no host can be extracted; a
        // malformed URL only skips setHostName.
        if (url != null) {
            mAuctionsDetailView.setSiteUrl(url);
            String hostName = null;
            try {
                hostName = new URL(url).getHost();
                mAuctionsDetailView.setHostName(hostName);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void analyzeAuction(Auction siteAuction, Auction auction) {
        // The updates run in a fixed order: bids, price, title, status, then the last-check time.
        // Each compares the freshly built siteAuction with the stored auction.
        mAnalyzeWorker.checkAndUpdateBids(siteAuction, auction);
        mAnalyzeWorker.checkAndUpdatePrice(siteAuction, auction);
        mAnalyzeWorker.checkAndUpdateTitle(siteAuction, auction);
        mAnalyzeWorker.checkAndUpdateStatus(siteAuction, auction);
        mAnalyzeWorker.updateLastCheck(auction);
        // Reloading by item id shows what the repository now holds, and the callback turns off the
        // progress indicator that updateAuction switched on.
        openAuction(auction.getItemId());

    }

    /**
     * Builds a fresh Auction from a URL on a background thread, then passes it on the UI thread to
     * analyzeAuction together with the auction captured when the task was created.
     */
    class GetAuctionJsoupInDetail extends AsyncTask<String, Void, Auction>{
        Auction auction;

        public GetAuctionJsoupInDetail() {
            // Copied at creation, so a later openAuction cannot change which stored auction this
            // result is compared with.
            auction = mAuction;
        }

        @Override
        protected Auction doInBackground(String... url) {
            return new Auction(url[0], mContext);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Auction siteAuction) {
            super.onPostExecute(siteAuction);
            analyzeAuction(siteAuction, auction);
        }

    }

}
