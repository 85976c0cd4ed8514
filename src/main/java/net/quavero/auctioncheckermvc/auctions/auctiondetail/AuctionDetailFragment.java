/*
 * Shows one auction's details as the passive view of a presenter. The fragment reads the auction
 * id and a subscription flag from its arguments, builds an AuctionDetailPresenter once the
 * activity exists, and asks it to open the auction on every resume. The presenter then calls the
 * show and hide methods to fill or collapse each labelled row, passes the site URL and host name,
 * and hands over the bids array for the inner BidsAdapter to draw row by row. getView reads the
 * host name to format bid dates, so setHostName is expected to have run before bid rows are drawn.
 * Clicks on trash, restore and update go back to the presenter, and the banner ad is hidden for
 * subscribers.
 */
package net.quavero.auctioncheckermvc.auctions.auctiondetail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFileImpl;
import net.quavero.auctioncheckermvc.auctions.util.EspressoIdlingResource;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each labelled value sits in its own LinearLayout row. The hide methods set the whole row to
 * GONE, so a missing value takes up no space instead of leaving an empty label.
 */
public class AuctionDetailFragment extends Fragment implements AuctionDetailContract.View {

    private Context context;
    private TextView titleTv, conditionTv, statusTv, endDateTv, priceTv, dateTv,
            addressTv, endTimeTv, buyItNowTv, carInfoTv, sellerTv, sellerPhoneTv, bidsCountTv;
    private ImageView activeIv, imageIv, imageBgIv, trashIv, updateIv, fullscreenBidsIv, restoreIv, siteIv;

    private BidsAdapter mBidsAdapter;

    private ListView bidsList;
    private LinearLayout topLL, mainLL, conditionLL, statusLL, endDateLL, priceLL,
            addressLL, buyItNowLL, carInfoLL, sellerLL, sellerPhoneLL;
    private AdView adView;

    private AuctionDetailContract.UserActionsListener mActionsListener;

    public static final String ARGUMENT_AUCTION_ID = "AUCTION_ID";
    public static final String TAG = "AuctionDetailFragment";

    /**
     * Holds the current state of the bids toggle; the toggle's click handler reads it to choose
     * between showing and hiding the fullscreen list.
     */
    private boolean isBidsFullscreen = false;
    /**
     * Assigned only through setSiteUrl and read at click time by both the update action and the
     * site icon, so an update clicked before any URL arrives passes null.
     */
    private String siteUrl = null;
    private String hostName = null;
    private boolean isSubs;

    /**
     * Stays "0" until onResume copies the argument; showTrash reopens the auction with this value.
     */
    private String auctionId = "0";

    /**
     * Stores the id and subscription flag in the arguments Bundle, so they survive the system
     * recreating the fragment and are read back in onCreateView and onResume.
     */
    public static AuctionDetailFragment newInstance(String auctionId, boolean isSubs) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_AUCTION_ID, auctionId);
        arguments.putBoolean("isSubs", isSubs);
        AuctionDetailFragment fragment = new AuctionDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the application context rather than the activity; it is later used for string
        // resources, the image loader and the repository.
        context = getActivity().getApplicationContext();
        mActionsListener = new AuctionDetailPresenter(
                Injection.provideAuctionsRepository(context), this, getContext());
        // Starts with an empty array and an empty currency until showBids supplies real data.
        mBidsAdapter = new BidsAdapter(new JSONArray(), "");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View root = inflater.inflate(R.layout.fragment_detail, container, false);
        activeIv = root.findViewById(R.id.auction_detail_active);
        titleTv = root.findViewById(R.id.auction_detail_title);
        topLL = root.findViewById(R.id.auction_detail_top_ll);
        statusTv = root.findViewById(R.id.auction_detail_status);
        statusLL = root.findViewById(R.id.auction_detail_status_ll);
        priceTv = root.findViewById(R.id.auction_detail_price);
        priceLL = root.findViewById(R.id.auction_detail_price_ll);
        sellerTv = root.findViewById(R.id.auction_detail_seller);
        sellerLL = root.findViewById(R.id.auction_detail_seller_ll);
        sellerPhoneTv = root.findViewById(R.id.auction_detail_seller_phone);
        sellerPhoneLL = root.findViewById(R.id.auction_detail_seller_phone_ll);
        endDateTv = root.findViewById(R.id.auction_detail_end_date);
        endDateLL = root.findViewById(R.id.auction_detail_end_date_ll);
        conditionTv = root.findViewById(R.id.auction_detail_condition);
        conditionLL = root.findViewById(R.id.auction_detail_condition_ll);
        addressTv = root.findViewById(R.id.auction_detail_address);
        addressLL = root.findViewById(R.id.auction_detail_address_ll);
        carInfoTv = root.findViewById(R.id.auction_detail_car_info);
        carInfoLL = root.findViewById(R.id.auction_detail_car_info_ll);
        buyItNowTv = root.findViewById(R.id.auction_detail_buy_it_now);
        buyItNowLL = root.findViewById(R.id.auction_detail_buy_it_now_ll);

        endTimeTv = root.findViewById(R.id.auction_detail_end_time);
        bidsCountTv = root.findViewById(R.id.auction_detail_bids_count);
        updateIv = root.findViewById(R.id.auction_detail_update);
        siteIv = root.findViewById(R.id.auction_detail_site);
        imageIv = root.findViewById(R.id.auction_detail_image);

        imageBgIv = root.findViewById(R.id.auction_detail_image_bg);
        trashIv = root.findViewById(R.id.auction_detail_trash);
        restoreIv = root.findViewById(R.id.auction_detail_restore);
        fullscreenBidsIv = root.findViewById(R.id.auction_detail_fullscreenBids);
        bidsList = root.findViewById(R.id.auction_detail_bids_list);
        mainLL = root.findViewById(R.id.auction_detail_main_ll);
        // mBidsAdapter is assigned only in onActivityCreated, which the lifecycle runs after
        // onCreateView, so the list gets its working adapter when showBids calls setAdapter again.
        bidsList.setAdapter(mBidsAdapter);

        // Assumes the fragment was built through newInstance; without arguments, getArguments
        // returns null here.
        isSubs = getArguments().getBoolean("isSubs");
        MobileAds.initialize(getActivity().getApplicationContext(),getResources().getString(R.string.banner_app_id));
        adView = root.findViewById(R.id.detail_ad_view);
        adView.loadAd(StaticWorker.setAdRequest());
        // The ad request is made whatever the flag; only the view's visibility depends on the
        // subscription.
        setAdVisible(isSubs);
        return root;
    }

    private void setAdVisible(boolean subs) {
        if(subs) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the id and reopening the auction on every resume refreshes the screen whenever
        // the user comes back to it.
        final String auctionId = getArguments().getString(ARGUMENT_AUCTION_ID);
        this.auctionId = auctionId;
        mActionsListener.openAuction(auctionId);
        // The listeners are rebound on each resume. setOnClickListener replaces the previous
        // listener, so handlers don't pile up.
        trashIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the auction as trashed with the string "true", then swaps the trash icon
                // for restore right away without waiting for the presenter.
                mActionsListener.updateAuctionParam(auctionId, "Trash", "true");
                hideTrash();
            }
        });
        updateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever siteUrl holds at click time, not at the time the listener was
                // bound.
                mActionsListener.updateAuction(siteUrl);
            }
        });
        restoreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the trash flag. showTrash then reopens the auction, so the "In trash"
                // status text set by hideTrash gets replaced by fresh data.
                mActionsListener.updateAuctionParam(auctionId, "Trash", "false");
                showTrash();
            }
        });
        fullscreenBidsIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBidsFullscreen) {
                    hideBidsFullscreen();
                } else {
                    showBidsFullscreen();
                }
            }
        });
    }


    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void setSiteUrl(String url) {
        siteUrl = url;
        // The site icon has no listener until a URL arrives. The check covers a later null URL
        // and a missing link ("-" or empty), which has no page to open.
        siteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (siteUrl != null && !siteUrl.equals("-") && !siteUrl.isEmpty()) {
                    Intent auctionSiteIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(siteUrl));
                    startActivity(auctionSiteIntent);
                }
            }
        });
    }

    @Override
    public void setProgressIndicator(boolean active) {

        // During a refresh the update icon turns gray and is disabled, so a second update can't
        // start until the presenter turns the indicator off.
        if (active) {
            updateIv.setImageResource(R.mipmap.ic_autorenew_gray_24dp);
            updateIv.setEnabled(false);
        } else {
            updateIv.setImageResource(R.mipmap.ic_autorenew_white_24dp);
            updateIv.setEnabled(true);
        }
    }


    /**
     * Hides the top section so the bids list can take its space; the arrow icon and flag record
     * the state for the next toggle click.
     */
    private void showBidsFullscreen() {
        topLL.setVisibility(View.GONE);
        fullscreenBidsIv.setImageResource(R.mipmap.ic_arrow_drop_down_white_36dp);
        isBidsFullscreen = true;
    }

    /**
     * Brings the top and main sections back and flips the arrow, which undoes showBidsFullscreen.
     */
    private void hideBidsFullscreen() {
        topLL.setVisibility(View.VISIBLE);
        mainLL.setVisibility(View.VISIBLE);
        fullscreenBidsIv.setImageResource(R.mipmap.ic_arrow_drop_up_white_36dp);
        isBidsFullscreen = false;
    }

    @Override
    public void hideTitle() {
        titleTv.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String title) {
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(title);
    }

    @Override
    public void showActiveIcon(boolean isActive) {
        if (isActive) {
            activeIv.setImageResource(R.drawable.green_dot);
        } else {
            activeIv.setImageResource(R.drawable.red_dot);
        }
    }

    @Override
    public void hidePrice() {
        priceLL.setVisibility(View.GONE);
    }

    @Override
    public void showPrice(String price, int bidsCount) {
        priceLL.setVisibility(View.VISIBLE);
        priceTv.setText(price);
        // The count comes before the localized label. For example, a bidsCount of 3 becomes "3", a
        // space, then the bids string resource.
        bidsCountTv.setText(bidsCount + " " + context.getString(R.string.bids));
    }

    @Override
    public void hideBuyItNow() {
        buyItNowLL.setVisibility(View.GONE);
    }


    @Override
    public void showStatus(String status) {
        statusLL.setVisibility(View.VISIBLE);
        statusTv.setText(status);
    }

    @Override
    public void hideStatus() {
        statusLL.setVisibility(View.GONE);
    }

    @Override
    public void showSeller(String seller) {
        sellerLL.setVisibility(View.VISIBLE);
        sellerTv.setText(seller);
    }

    @Override
    public void hideSeller() {
        sellerLL.setVisibility(View.GONE);
    }

    @Override
    public void showSellerPhone(String sellerPhone) {
        sellerPhoneLL.setVisibility(View.VISIBLE);
        sellerPhoneTv.setText(sellerPhone);
    }

    @Override
    public void hideSellerPhone() {
        sellerPhoneLL.setVisibility(View.GONE);
    }

    @Override
    public void showEndDate(String endDate) {
        endDateLL.setVisibility(View.VISIBLE);
        endDateTv.setText(endDate);
    }

    @Override
    public void hideEndDate() {
        endDateLL.setVisibility(View.GONE);
    }

    @Override
    public void showCondition(String condition) {
        conditionLL.setVisibility(View.VISIBLE);
        conditionTv.setText(condition);
    }

    @Override
    public void hideCondition() {
        conditionLL.setVisibility(View.GONE);
    }



    @Override
    public void showAddress(String address) {
        addressLL.setVisibility(View.VISIBLE);
        addressTv.setText(address);
    }

    @Override
    public void hideAddress() {
        addressLL.setVisibility(View.GONE);
    }


    @Override
    public void showCarInfo(String carInfo) {
        carInfoLL.setVisibility(View.VISIBLE);
        carInfoTv.setText(carInfo);
    }

    @Override
    public void hideCarInfo() {
        carInfoLL.setVisibility(View.GONE);
    }


    @Override
    public void showBuyItNow(String buyItNow) {
        buyItNowLL.setVisibility(View.VISIBLE);
        buyItNowTv.setText(buyItNow);
    }

    @Override
    public void hideEndTime() {
        endTimeTv.setVisibility(View.GONE);
    }

    @Override
    public void showEndTime(String endTime) {
        endTimeTv.setVisibility(View.VISIBLE);
        endTimeTv.setText(endTime);
    }

    @Override
    public void showImage(String imageUrl) {
        EspressoIdlingResource.increment(); // App is busy until further notice
        imageIv.setVisibility(View.VISIBLE);
        // The same URL is drawn twice: sharp into the main image, and blurred into the background
        // view behind it.
        ImageFile imageFile = new ImageFileImpl(context);
        imageFile.displayImage(imageUrl, imageIv);
        imageFile.displayBlurImage(context, imageUrl, imageBgIv);
    }

    @Override
    public void hideImage() {
        // Clears the drawable so the image of an earlier auction isn't kept in the hidden view.
        imageIv.setImageDrawable(null);
        imageIv.setVisibility(View.GONE);
    }

    @Override
    public void showTrash() {
        trashIv.setVisibility(View.VISIBLE);
        restoreIv.setVisibility(View.GONE);
        // Reloading the auction after a restore lets the presenter redraw the status and other
        // fields from stored data.
        mActionsListener.openAuction(auctionId);
    }

    @Override
    public void hideTrash() {
        trashIv.setVisibility(View.GONE);
        // The status text is set directly here; it stays until the auction is opened again.
        statusTv.setText("In trash");
        restoreIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMissingAuction() {
        titleTv.setText("no data");
    }

    @Override
    public void showMsg(String msg) {
        // Uses the application context so the toast doesn't hold a reference to the activity.
        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showBids(JSONArray bids, String currency) {
        mBidsAdapter.replaceData(bids, currency);
        // Setting the adapter again also attaches it on the first load, when the list was given
        // the adapter before it existed.
        bidsList.setAdapter(mBidsAdapter);
    }

    /**
     * Draws each element of a JSONArray of bid objects as one row with its date and price, using
     * the host name and the currency-format resource of the enclosing fragment.
     */
    private class BidsAdapter extends BaseAdapter implements ListAdapter {

        private JSONArray mBids;
        private String priceString, dateString, currencyString,
                buyItNowString, dayString, monthString, yearString, timeString;
        private TextView priceBidsTv, buyItNowTv, dayTv, monthTv, yearTv, timeTv;
        private LinearLayout buyItNowLayout;

        public BidsAdapter(JSONArray bids, String currency) {
            this.currencyString = currency;
            setList(bids, currency);
        }

        private void setList(JSONArray bids, String currency) {
            this.currencyString = currency;
            // Guava's checkNotNull throws a NullPointerException at once for a null array, so
            // getCount can rely on mBids.
            mBids = Preconditions.checkNotNull(bids);
        }

        public void replaceData(JSONArray bids, String currency) {
            setList(bids, currency);
            // Tells the attached ListView to call getCount and getView again for the new array.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBids.length();
        }

        @Override
        public Object getItem(int position) {
            // optJSONObject returns null, instead of throwing, for an index out of range or an
            // element that is not an object.
            return mBids.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids can't tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView has no recycled view to reuse; recycled rows
            // keep their old texts until they are reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext().getApplicationContext())
                        .inflate(R.layout.item_bids, null);
            }
            priceBidsTv = convertView.findViewById(R.id.auction_detail_bids_price);
            dateTv = convertView.findViewById(R.id.auction_detail_bids_date);

            final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            DecimalFormat priceFormat = new DecimalFormat(
                    context.getString(R.string.currency_format), symbols);

            priceFormat.setMaximumFractionDigits(2);
            // A bid that can't be shown leaves "-", not the texts of the bid that last used this row.
            dateTv.setText("-");
            priceBidsTv.setText("-");
            try {
                JSONObject bidsObj = mBids.getJSONObject(position);

                // A missing key or an unparseable date is only logged.
                dateString = bidsObj.getString("BidsDate");

                // For eBay, the date must match "MMM-dd-yy HH:mm:ss z" with English month names,
                // hence Locale.US. It is shown again without the zone, converted to the device's
                // default time zone.
                if (hostName.contains("ebay")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy HH:mm:ss z", Locale.US);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MMM-dd-yy HH:mm:ss", Locale.US);
                    Date date = sdf.parse(dateString);
                    dateTv.setText(sdf2.format(date));
                } else if (hostName.contains("allegro.pl")) {
                    dateTv.setText(dateString);
                }
                // The price is read after the date inside the same try, so a date that fails to
                // parse also leaves the price cell at "-".
                priceString = bidsObj.getString("BidsPrice");
                priceBidsTv.setText(priceString);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
