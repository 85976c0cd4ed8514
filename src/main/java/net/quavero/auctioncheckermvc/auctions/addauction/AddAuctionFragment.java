/*
 * Shows an auction found from a shared text link or from the clipboard, lets the user save it, and
 * reports the outcome back to the host activity. onCreateView registers a "subs-checked" receiver,
 * sets ad visibility from the "isSubs" argument, builds an AddAuctionPresenter, captures the
 * activity's intent and binds the views, then loadAuctionOrSubsInfo asks the presenter to load.
 * The presenter calls back into the view methods: showFoundAuction fills the detail rows, starts
 * picture downloads and sets auctionToSave. The activity's floating button passes auctionToSave to
 * saveAuction. showAuctionsList then turns the presenter's message into a result code and closes
 * the activity.
 */
package net.quavero.auctioncheckermvc.auctions.addauction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.billing.IabBroadcastReceiver;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.filesworker.FileWorkerImpl;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFileImpl;
import net.quavero.auctioncheckermvc.auctions.util.BackgroundService;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the view side of AddAuctionContract; the presenter held in mActionListener drives it
 * through the overridden view methods.
 */
public class AddAuctionFragment extends Fragment implements AddAuctionContract.View,
        DialogInterface.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Prefix put in front of every StaticWorker.complain message this class sends.
     */
    public static final String TAG = "AddFra ";
    public static final int REQUEST_CODE_IMAGE_CAPTURE = 0x1001;
    private FileWorkerImpl mFileWorker;
    private AdView adView;
    /**
     * JSON of the last auction shown, set by showFoundAuction only when title, status, item id and
     * url are all non-null, otherwise null; the floating button's click handler saves it only when
     * it is non-null.
     */
    private JSONObject auctionToSave;
    /**
     * Read from the arguments in onCreateView and onResume and overwritten by the "subs-checked"
     * broadcast; setAdVisible uses it in onCreateView to hide the banner for subscribers.
     */
    private boolean isSubs;
    private BackgroundService backgroundService;
    /**
     * Root view stored by initViewObjects; setProgressIndicator returns early while it is still
     * null.
     */
    protected View mView = null;
    /**
     * action, type and intent are captured from the host activity in onCreateView and decide in
     * loadAuctionOrSubsInfo whether the share or the clipboard path runs.
     */
    String action;
    String type;
    Intent intent;
    private Context context;

    private RelativeLayout subscriptionMsgRL;
    private TextView subscriptionWindowTitleTv;
    private Button buySubscription;
    private RelativeLayout subscriptionWindowRL;
    private ImageView subscriptionWindowCloseBtn;

    private TextView foundedAddress;
    private TextView foundedTitle;
    private TextView foundedBuyItNow;
    private TextView foundedPrice;
    private TextView foundedEndDate;
    private TextView foundedSeller;
    private TextView foundedSellerPhone;
    private TextView foundedBids;
    private TextView foundedCondition;
    private TextView foundedCarInfo;
    private TextView foundedStatus;
    private ImageView foundedPicture;
    private ImageView bgImage;
    private ImageView reportIcon;
    private TextView reportInfo;

    private LinearLayout addressLL;
    private LinearLayout carInfoLL;
    private LinearLayout conditionLL;
    private LinearLayout bidsLL;
    private LinearLayout sellerLL;
    private LinearLayout sellerPhoneLL;
    private LinearLayout endDateLL;
    private LinearLayout priceLL;
    private LinearLayout buyItNowLL;
    private LinearLayout statusLL;
    private LinearLayout reportLL;

    private SwipeRefreshLayout swipeRefreshLayout;
    private AddAuctionContract.UserActionsListener mActionListener;
    private FloatingActionButton fab;

    /**
     * Fragments must keep a public no-argument constructor so the framework can recreate them;
     * data goes in through newInstance's argument bundle instead.
     */
    public AddAuctionFragment() {
        StaticWorker.complain(TAG + "AddAuctionFragment: 1");
    }

    /**
     * The flag goes into the argument bundle under "isSubs" because arguments are restored when
     * the framework recreates the fragment, while constructor parameters would be lost.
     */
    public static AddAuctionFragment newInstance(boolean isSubs) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("isSubs", isSubs);
        AddAuctionFragment fragment = new AddAuctionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Re-reads the flag from the arguments and asks the presenter to load again, so each return to
     * the foreground fetches the shared or clipboard link anew.
     */
    @Override
    public void onResume() {
        super.onResume();
        StaticWorker.complain(TAG + "onResume");
        isSubs = getArguments().getBoolean("isSubs");
        loadAuctionOrSubsInfo();

    }

    @Override
    public void onPause() {
        super.onPause();
        StaticWorker.complain(TAG + "onPause");
    }

    /**
     * Runs after onCreateView and builds a presenter again with the application context, replacing
     * the one made there, then sets up the floating button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StaticWorker.complain(TAG + "onActivityCreated");
        context = getActivity().getApplicationContext();
        mActionListener = new AddAuctionPresenter(
                Injection.provideAuctionsRepository(context),
                this,
                context,
                Injection.provideAuctionDownloader(),
                Injection.provideImageFile(context));
        StaticWorker.shouldStopBgChecking = true;
        // The button belongs to the activity's layout, so it is looked up through getActivity();
        // it gets the done icon and stays hidden until showFoundAuction finds a usable title.
        fab = getActivity().findViewById(R.id.fab_add_auctions);
        fab.setImageResource(R.drawable.ic_done);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button before saving stops a second tap while the save runs; with
                // nothing valid to save, only the download-problem toast appears.
                if (auctionToSave != null) {
                    fab.setVisibility(View.GONE);
                    mActionListener.saveAuction(auctionToSave);
                } else {
                    Toast.makeText(context, context.getString(R.string.problem_downloading), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StaticWorker.complain(TAG + "onDestroy");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered by onCreateView, which runs again when the view is made anew.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSubsCheckedReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StaticWorker.complain(TAG + "onCreateView");
        // Order matters here: the receiver is registered before any load, the views are bound
        // before setBrokenLinkReport and loadAuctionOrSubsInfo touch them, and presenter callbacks
        // need every field that initViewObjects sets.
        View root = inflater.inflate(R.layout.fragment_addauction,
                container, false);
        // Listens on the local broadcast action "subs-checked"; the matching unregister is in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSubsCheckedReceiver,
                new IntentFilter("subs-checked"));
        isSubs = getArguments().getBoolean("isSubs");
        MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_app_id));
        adView = root.findViewById(R.id.add_ad_view);
        adView.loadAd(StaticWorker.setAdRequest());
        // Subscribers (isSubs true) get the banner hidden, everyone else sees it.
        setAdVisible(isSubs);

        context = getActivity().getApplicationContext();

        mActionListener = new AddAuctionPresenter(
                Injection.provideAuctionsRepository(context),
                this,
                context,
                Injection.provideAuctionDownloader(),
                Injection.provideImageFile(context));
        mFileWorker = new FileWorkerImpl(context);

        // The host activity's intent tells whether the screen was opened by a share; its action
        // and MIME type are kept for loadAuctionOrSubsInfo.
        intent = getActivity().getIntent();
        action = intent.getAction();
        type = intent.getType();

        initViewObjects(root);
        setBrokenLinkReport();
        loadAuctionOrSubsInfo();

        // Keeps this fragment instance across configuration changes, so fields such as
        // auctionToSave survive while the view itself is rebuilt.
        setRetainInstance(true);
        return root;
    }

    /**
     * Only logs the request code, result code and data; nothing else reacts to the result.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        StaticWorker.complain(TAG + "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    }

    /**
     * Reads the saved auctions file as a JSON array first; a JSONException there is logged through
     * complainToFirebase and no load is requested. Only ACTION_SEND with type "text/plain" uses
     * the share path; ACTION_SEND with, say, "image/png" matches neither branch and loads nothing.
     * Any other action, such as a plain launch, falls back to the clipboard.
     */
    private void loadAuctionOrSubsInfo() {
        try {
            JSONArray allAuctions = mFileWorker.readFileToJsonArray();
            allAuctions.length();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    mActionListener.loadAuctionFromShare(intent);
                }
            } else {
                mActionListener.loadAuctionFromClip();
            }

        } catch (JSONException e) {
            StaticWorker.complainToFirebase(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * true hides the banner with GONE so it takes no space; false shows it.
     */
    private void setAdVisible(boolean isSubs) {
        if (isSubs == true) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }
    }

    // Broadcast receiver for received Intents of interest
    private BroadcastReceiver mSubsCheckedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false, so a broadcast without it is treated as no
            // subscription before the load is requested again.
            isSubs = intent.getBooleanExtra("isSubs", false);
            loadAuctionOrSubsInfo();
        }
    };

    /**
     * Reporting takes two taps: the first reveals the explanation text, the second, while it is
     * visible, sends the report through the presenter; hideReportBrokenLink later clears the
     * listener.
     */
    private void setBrokenLinkReport() {
        reportLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportInfo.getVisibility() == View.GONE) {
                    reportInfo.setVisibility((View.VISIBLE));
                } else if (reportInfo.getVisibility() == View.VISIBLE) {
                    reportBrokenLink();
                }
            }
        });
    }

    /**
     * Only makes the row visible; its click listener was already attached by setBrokenLinkReport
     * in onCreateView.
     */
    @Override
    public void showReportBrokenLink() {
        reportLL.setVisibility(View.VISIBLE);
    }

    /**
     * After a report is sent the icon is hidden, the text changes to the sent message and the
     * listener is removed, so later taps do nothing.
     */
    @Override
    public void hideReportBrokenLink() {
        reportIcon.setVisibility(View.GONE);
        reportInfo.setText(R.string.report_sent);
        reportLL.setOnClickListener(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }


    private void reportBrokenLink() {
        mActionListener.sendReportBrokenLink();
    }

    /**
     * Binds every view field the show and hide helpers and showFoundAuction use; it must run
     * before any presenter callback or those fields are still null.
     */
    private void initViewObjects(View root) {
        mView = root;
        foundedTitle = root.findViewById(R.id.add_auction_title);
        foundedCarInfo = root.findViewById(R.id.add_auction_car_info);
        carInfoLL = root.findViewById(R.id.add_auction_car_info_ll);
        foundedStatus = root.findViewById(R.id.add_auction_status);
        statusLL = root.findViewById(R.id.add_auction_status_ll);
        foundedAddress = root.findViewById(R.id.add_auction_address);
        addressLL = root.findViewById(R.id.add_auction_address_ll);
        foundedBuyItNow = root.findViewById(R.id.add_auction_buy_it_now);
        buyItNowLL = root.findViewById(R.id.add_auction_buy_it_now_ll);
        foundedPrice = root.findViewById(R.id.add_auction_price);
        priceLL = root.findViewById(R.id.add_auction_price_ll);
        foundedEndDate = root.findViewById(R.id.add_auction_end_date);
        endDateLL = root.findViewById(R.id.add_auction_end_date_ll);
        foundedSeller = root.findViewById(R.id.add_auction_seller);
        sellerLL = root.findViewById(R.id.add_auction_seller_ll);
        sellerPhoneLL = root.findViewById(R.id.add_auction_seller_phone_ll);
        foundedSellerPhone = root.findViewById(R.id.add_auction_seller_phone);
        foundedBids = root.findViewById(R.id.add_auction_bids);
        bidsLL = root.findViewById(R.id.add_auction_bids_ll);
        foundedCondition = root.findViewById(R.id.add_auction_condition);
        conditionLL = root.findViewById(R.id.add_auction_condition_ll);
        foundedPicture = root.findViewById(R.id.add_auction_picture);
        bgImage = root.findViewById(R.id.add_auction_image_bg);

        reportLL = root.findViewById(R.id.add_auction_report);
        reportIcon = root.findViewById(R.id.add_auction_report_icon);
        reportInfo = root.findViewById(R.id.add_auction_report_info);

        swipeRefreshLayout = root.findViewById(R.id.refresh_layout);
        // Pull-to-refresh is disabled; the layout serves only as the spinner driven by
        // setProgressIndicator.
        swipeRefreshLayout.setEnabled(false);
        subscriptionWindowRL = root.findViewById(R.id.add_auctions_subscription_window);
        buySubscription = root.findViewById(R.id.add_auctions_buy_subscription);
    }

    @Override
    public void receivedBroadcast() {

    }

    /**
     * Shows the subscription window that initViewObjects bound.
     */
    @Override
    public void showSubscription() {
        subscriptionWindowRL.setVisibility(View.VISIBLE);
    }

    private void hideSubscription() {
        subscriptionWindowRL.setVisibility(View.GONE);
    }


    // place relative main menu to appear in action bar or hide it
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_addauction_options_menu_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Looks the refresh layout up again from mView and posts the change, so it is skipped before
     * onCreateView has stored the root.
     */
    @Override
    public void setProgressIndicator(final boolean active) {

        if (mView == null) {
            StaticWorker.complain(TAG + "getView == null");
            return;
        }

        // Make sure setRefreshing() is called after the layout is done with everything else.
        final SwipeRefreshLayout srl =
                mView.findViewById(R.id.refresh_layout);
        srl.post(new Runnable() {
            @Override
            public void run() {
                srl.setRefreshing(active);
            }
        });
    }

    @Override
    public void showEmptyAuctionError() {
    }

    /**
     * Maps the presenter's message to a toast and a result code: "Auction added" gives 10,
     * "Auction exists" 11, "No price" 12 and "Completed" 13. For example, "Auction exists" shows
     * the auction_exists toast, sets result 11 and closes. Any other message shows no toast and
     * sets no result, but the activity still finishes while the fragment is added.
     */
    @Override
    public void showAuctionsList(String msg) {
        if (msg.equals("Auction added")) {
            Toast.makeText(context, R.string.auction_saved, Toast.LENGTH_SHORT).show();
            if (isAdded()) getActivity().setResult(10);
        } else if (msg.equals("Auction exists")) {
            Toast.makeText(context, R.string.auction_exists, Toast.LENGTH_SHORT).show();
            if (isAdded()) getActivity().setResult(11);
        } else if (msg.equals("No price")) {
            Toast.makeText(context, R.string.problem_downloading, Toast.LENGTH_SHORT).show();
            if (isAdded()) getActivity().setResult(12);
        } else if (msg.equals("Completed")) {
            Toast.makeText(context, context.getString(R.string.can_not_save_completed_1) + ". " + context.getString(R.string.can_not_save_completed_2), Toast.LENGTH_SHORT).show();
            if (isAdded()) getActivity().setResult(13);
        }
        // getActivity() is null once the fragment is detached, so the result is set and the screen
        // closed only while it is still added.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes, but only while the fragment is attached,
     * because getActivity() is null after detaching.
     */
    @Override
    public void cancelDownloadingAuction() {
        if (isAdded()) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    /**
     * Each show and hide pair toggles the LinearLayout row that wraps a label and its value, so a
     * missing field removes the whole row instead of leaving an empty value.
     */
    private void showPrice() {
        priceLL.setVisibility(View.VISIBLE);
    }

    private void hidePrice() {
        priceLL.setVisibility(View.GONE);
    }

    private void showAddress() {
        addressLL.setVisibility(View.VISIBLE);
    }

    private void hideAddress() {
        addressLL.setVisibility(View.GONE);
    }

    private void showBuyItNow() {
        buyItNowLL.setVisibility(View.VISIBLE);
    }

    private void hideBuyItNow() {
        buyItNowLL.setVisibility(View.GONE);
    }

    private void showSeller() {
        sellerLL.setVisibility(View.VISIBLE);
    }

    private void hideSeller() {
        sellerLL.setVisibility(View.GONE);
    }

    private void showSellerPhone() {
        sellerPhoneLL.setVisibility(View.VISIBLE);
    }

    private void hideSellerPhone() {
        sellerPhoneLL.setVisibility(View.GONE);
    }

    private void showEndDate() {
        endDateLL.setVisibility(View.VISIBLE);
    }

    private void hideEndDate() {
        endDateLL.setVisibility(View.GONE);
    }

    private void showBids() {
        bidsLL.setVisibility(View.VISIBLE);
    }

    private void hideBids() {
        bidsLL.setVisibility(View.GONE);
    }

    private void showCondition() {
        conditionLL.setVisibility(View.VISIBLE);
    }

    private void hideCondition() {
        conditionLL.setVisibility(View.GONE);
    }

    private void showStatus() {
        statusLL.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        statusLL.setVisibility(View.GONE);
    }

    private void showCarInfo() {
        carInfoLL.setVisibility(View.VISIBLE);
    }

    private void hideCarInfo() {
        carInfoLL.setVisibility(View.GONE);
    }

    /**
     * Puts the given text in the title slot and stops the spinner.
     */
    @Override
    public void showTitle(String msg) {
        foundedTitle.setVisibility(View.VISIBLE);
        foundedTitle.setText(msg);
        setProgressIndicator(false);
    }

    @Override
    public void showFoundAuction(Auction foundedAuction, JSONObject foundedAuctionJson) {
        // Prices use a space as the grouping separator and a dot for decimals, with the pattern
        // taken from the currency_format string. For example, with a pattern of #,##0.00 the value
        // 1234567.5 would read 1 234 567.50.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        String pattern = context.getString(R.string.currency_format);
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);

        System.out.println("foundedAuction = " + foundedAuction.getTitle());
        System.out.println("foundedAuction = " + foundedAuction.getStatus());
        System.out.println("foundedAuction = " + foundedAuction.getItemId());
        System.out.println("foundedAuction = " + foundedAuction.getUrl());
        // The callback can arrive after the fragment is detached; getString and the view updates
        // below need it attached, so nothing is shown then.
        if (isAdded()) {
            if (foundedAuction.getTitle() == null
                    || foundedAuction.getStatus() == null
                    || foundedAuction.getItemId() == null
                    || foundedAuction.getUrl() == null) {
                auctionToSave = null;
            } else {
                auctionToSave = foundedAuctionJson;
            }
            // The status row is shown only for "Completed"; any other status hides the row, though
            // its text is set to the active string.
            if (foundedAuction.getStatus() != null && foundedAuction.getStatus().equals("Completed")) {
                showStatus();
                foundedStatus.setText(R.string.completed);
            } else {
                hideStatus();
                foundedStatus.setText(R.string.active);
            }
            System.out.println("foundedAuction = " + foundedAuction.getTitle());
            // A null or "-" title means the auction could not be read: the fallback text is shown,
            // the status row is hidden and the button stays hidden. Any other title shows the
            // button, even if auctionToSave is null, in which case a tap only shows the toast.
            if (foundedAuction.getTitle() == null || foundedAuction.getTitle().equals("-")) {
                hideStatus();
                foundedTitle.setText(getString(R.string.cant_get_auction));
            } else {
                foundedTitle.setText(foundedAuction.getTitle());
                fab.setVisibility(View.VISIBLE);
            }

            if (foundedAuction.getAddress() != null) {
                showAddress();
                foundedAddress.setText(foundedAuction.getAddress());
            } else {
                hideAddress();
            }

            // "-" marks an absent value in these fields. The price strings must parse with
            // Double.valueOf, so "1500" with currency "USD" becomes "1 500.00 USD" under the
            // example pattern above.
            if (foundedAuction.getBuyItNow() != null && !foundedAuction.getBuyItNow().equals("-")) {
                String buyItNow;
                showBuyItNow();
                buyItNow = decimalFormat.format(Double.valueOf(foundedAuction.getBuyItNow())) + " " + foundedAuction.getCurrency();
                foundedBuyItNow.setText(buyItNow);
            } else {
                hideBuyItNow();
            }

            if (foundedAuction.getPrice() != null && !foundedAuction.getPrice().equals("-")) {
                String price;
                showPrice();
                price = decimalFormat.format(Double.valueOf(foundedAuction.getPrice())) +" "+ foundedAuction.getCurrency();
                foundedPrice.setText(price);
            } else {
                hidePrice();
            }

            if (foundedAuction.getEndTime() != null && !foundedAuction.getEndTime().equals("-")) {
                showEndDate();
                foundedEndDate.setText(foundedAuction.getEndTime());
            } else {
                hideEndDate();
            }

            // Linkify turns the phone text into tappable phone-number links.
            if (foundedAuction.getSellerPhone() != null && !foundedAuction.getSellerPhone().equals("-")) {
                showSellerPhone();
                foundedSellerPhone.setText(foundedAuction.getSellerPhone());
                Linkify.addLinks(foundedSellerPhone, Linkify.PHONE_NUMBERS);
                foundedSellerPhone.setLinksClickable(true);
            } else {
                hideSellerPhone();
            }

            // The bids row stays visible only when bids are non-null and the count is not zero; a
            // count of 0 hides it again and stores "-".
            if (foundedAuction.getBids() != null) {
                showBids();
                if (foundedAuction.getBidsCount() == 0) {
                    hideBids();
                    foundedBids.setText("-");
                } else {
                    foundedBids.setText(String.valueOf(foundedAuction.getBidsCount()));
                }
            } else {
                hideBids();
            }
            // Review and type are joined with no separator and put in brackets after the seller.
            // For example, seller "shop1", review "98%" and type "Business" give "shop1
            // (98%Business)". When both are absent or "-", only the seller name is shown.
            if (foundedAuction.getSeller() != null) {
                showSeller();
                String sellerAndType = "";
                String sellerReview = "";
                String sellerType = "";
                if (foundedAuction.getSellerReview() != null && !foundedAuction.getSellerReview().equals("-")) {
                    sellerReview = foundedAuction.getSellerReview();
                }
                if (foundedAuction.getSellerType() != null && !foundedAuction.getSellerType().equals("-")) {
                    sellerType = foundedAuction.getSellerType();
                }
                sellerAndType = sellerReview + sellerType;
                if (sellerAndType.isEmpty()) {
                    sellerAndType = foundedAuction.getSeller();
                } else {
                    sellerAndType = foundedAuction.getSeller() + " (" + sellerAndType + ")";
                }
                foundedSeller.setText(sellerAndType);
            } else {
                hideSeller();
            }
            if (foundedAuction.getCondition() != null) {
                showCondition();
                foundedCondition.setText(foundedAuction.getCondition());
            } else {
                hideCondition();
            }
            // The row appears when any of the five car fields is non-null. Each present field
            // becomes a label, a space, its value and a newline, always in the order year,
            // mileage, petrol, power, engine; with only a year and a mileage set, the text has
            // exactly two lines.
            if (foundedAuction.getCarEngine() != null
                    || foundedAuction.getCarMilage() != null
                    || foundedAuction.getCarPetrol() != null
                    || foundedAuction.getCarPower() != null
                    || foundedAuction.getCarYear() != null) {
                showCarInfo();
                String carYear = "", carPower = "", carEngine = "", carPetrol = "", carMileage = "";
                if (foundedAuction.getCarYear() == null) {
                    carYear = "";
                } else {
                    carYear = context.getString(R.string.Year) + " " + foundedAuction.getCarYear() + "\n";
                }
                if (foundedAuction.getCarMilage() == null) {
                    carMileage = "";
                } else {
                    carMileage = context.getString(R.string.Mileage) + " " + foundedAuction.getCarMilage() + "\n";
                }
                if (foundedAuction.getCarPetrol() == null) {
                    carPetrol = "";
                } else {
                    carPetrol = context.getString(R.string.Petrol) + " " + foundedAuction.getCarPetrol() + "\n";
                }
                if (foundedAuction.getCarPower() == null) {
                    carPower = "";
                } else {
                    carPower = context.getString(R.string.Power) + " " + foundedAuction.getCarPower() + "\n";
                }
                if (foundedAuction.getCarEngine() == null) {
                    carEngine = "";
                } else {
                    carEngine = context.getString(R.string.Engine) + " " + foundedAuction.getCarEngine() + "\n";
                }
                String carInfo = carYear + carMileage + carPetrol + carPower + carEngine;
                foundedCarInfo.setText(carInfo);
            } else {
                hideCarInfo();
            }
            // Two downloads of the same URL run: one with the blur flag false fills
            // foundedPicture, the other with it true fills the blurred background. Each stops the
            // spinner when done. Without a picture the placeholder is shown and the spinner is
            // stopped here.
            if (foundedAuction.getPicture() != null && !foundedAuction.getPicture().equals("")) {
                GetPictureParams params = new GetPictureParams(foundedAuction.getPicture(), foundedPicture, false);
                new GetAuctionPicture().execute(params);
                params = new GetPictureParams(foundedAuction.getPicture(), foundedPicture, true);
                new GetAuctionPicture().execute(params);
            } else {
                foundedPicture.setImageResource(R.drawable.no_img);
                setProgressIndicator(false);
            }
        }
    }

    /**
     * Bundles the URL, target view and blur flag into one object, since AsyncTask.execute takes
     * varargs of a single type; GetAuctionPicture reads only the first element.
     */
    private static class GetPictureParams {
        String url;
        ImageView imageView;
        boolean isBlur;

        GetPictureParams(String url, ImageView imageView, boolean isBlur) {
            this.url = url;
            this.imageView = imageView;
            this.isBlur = isBlur;
        }

    }

    /**
     * An inner rather than static class so that onPostExecute can reach context, bgImage and
     * setProgressIndicator. The download runs on a worker thread and the result is applied on the
     * UI thread.
     */
    class GetAuctionPicture extends AsyncTask<GetPictureParams, Void, Bitmap> {
        String pictureUrl = null;
        ImageView mImageView;
        boolean mIsBlur;

        @Override
        protected Bitmap doInBackground(GetPictureParams... addr) {
            Bitmap pictureBitmap = null;
            pictureUrl = addr[0].url;
            mImageView = addr[0].imageView;
            mIsBlur = addr[0].isBlur;
            try {
                try (InputStream pictureStream = (InputStream) new URL(pictureUrl).getContent()) {
                    pictureBitmap = BitmapFactory.decodeStream(pictureStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return pictureBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                if (mIsBlur == true) {
                    ImageFile imageFile = new ImageFileImpl(context);
                    imageFile.displayBlurImage(context, pictureUrl, bgImage);
                } else {
                    Bitmap resultBitmap = Bitmap.createBitmap(result);
                    mImageView.setImageBitmap(resultBitmap);
                }
            }
            setProgressIndicator(false);
        }
    }
}
