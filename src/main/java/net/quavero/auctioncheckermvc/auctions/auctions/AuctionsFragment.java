/*
 * Shows the tracked auctions as a grid of cards and acts as the view half of a presenter pair.
 * User actions go to mActionsListener, an AuctionsPresenter built in onCreate, and the presenter
 * calls back through the AuctionsContract.View methods to fill the list, show toasts and write
 * into the update window. Background checking reports through four local broadcasts whose
 * receivers change the toolbar text, reload the list and reset flags in StaticWorker; the menu,
 * swipe and close handlers read those same flags. A handler reposts a runnable every second to
 * rebind the cards so countdowns advance, and binding an active auction whose time has run out
 * asks the presenter to analyse it and mark it Completed. Several views are looked up in the
 * activity's layout in onActivityCreated, and the menu item in onCreateOptionsMenu, so the
 * update-window and toolbar methods need both to have run.
 */
package net.quavero.auctioncheckermvc.auctions.auctions;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.addauction.AddAuctionActivity;
import net.quavero.auctioncheckermvc.auctions.auctiondetail.AuctionDetailActivity;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFileImpl;
import net.quavero.auctioncheckermvc.auctions.util.BackgroundService;
import net.quavero.auctioncheckermvc.auctions.util.NetworkUtil;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;
import net.quavero.auctioncheckermvc.auctions.util.Utils;

/**
 * Display a grid of {@link Auction}s.
 */
public class AuctionsFragment extends Fragment implements AuctionsContract.View
{
    /**
     * Passed as the first argument of every loadAuctions call in this class. No code here assigns
     * it, so it stays false, and being static it is shared by all instances.
     */
    private static boolean mTrash = false;
    private static final int REQUEST_ADD_AUCTION = 1;
    private static final String TAG = "AucFra ";
    private Context context;
    private Context attachContext;
    private BackgroundService backgroundService;
    /**
     * Created along with the fragment, so timeRunnable runs on that thread's looper; its callbacks
     * are removed only in onDestroy.
     */
    private final Handler timeHandler = new Handler();
    private String fullUpdateMsg = "";
    /**
     * Read each time a card binds, to enable or disable that card's refresh button; refreshData
     * sets it back to true.
     */
    private boolean analyzeAuctionComplete = true;
    private RelativeLayout help_info;
    private Runnable timeRunnable;
    private LinearLayout updateInfoLL;
    private AuctionsAdapter mListAdapter;
    private TextView toolbarInfo;
    private ImageView updateWindowCloseBtn;
    private TextView updateWindowTitleTv;
    private TextView updateWindowMsgTv;
    private TextView updateWindowTimeTv;
    private ImageView subscriptionWindowCloseBtn;
    private TextView subscriptionWindowTitleTv;
    private RelativeLayout updateWindowRL;
    private RelativeLayout loaderRl;
    private MenuItem updateBtn;
    private ArrayMap<String, String> updateInfoArr = new ArrayMap<>();
    private AdView adView;

    /**
     * Receives "start-update-auctions" as each auction's background check begins. num is
     * zero-based, so num 0 with count 4 shows the checking label followed by ": 1/4"; missing
     * extras default to 0, giving "1/0".
     */
    private BroadcastReceiver mBgReceiverStart = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            StaticWorker.complain(TAG + "onReceive: auction bg checked start");
            int count = intent.getIntExtra("count", 0);
            int num = intent.getIntExtra("num", 0);
            String checking = context.getString(R.string.checking);
            setToolbarInfo(checking + ": " + (num + 1) + "/" + count);
        }
    };

    /**
     * Receives "stop-checking-auctions": empties the update window, resets its entry counter and
     * reloads the list.
     */
    private BroadcastReceiver mBgReceiverStop = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            StaticWorker.complain(TAG + "onReceive: auction bg checked stop");
            clearMsgWindow();
            mActionsListener.loadAuctions(mTrash, true);
        }
    };

    /**
     * Receives "finish-update-auctions": re-enables the update button and pull-to-refresh, clears
     * the toolbar text, reloads the list and resets both StaticWorker flags so the menu and swipe
     * handlers can start a new check.
     */
    private BroadcastReceiver mBgReceiverFinish = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            StaticWorker.complain(TAG + "onReceive: auction bg checked finish");
            setUpdateImageActive();
            clearToolbarInfo();
            mActionsListener.loadAuctions(mTrash, true);
            StaticWorker.foregroundCheckingRunning = false;
            StaticWorker.shouldStopBgChecking = false;
        }
    };

    /**
     * Receives "subs-checked" and hides the loader overlay, which setViewObjects must already have
     * looked up.
     */
    private BroadcastReceiver checkSubsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            StaticWorker.complain(TAG + "onReceive: auction bg checked finish");
            loaderRl.setVisibility(View.GONE);
        }
    };

    /**
     * Assigned in onCreate; the receivers, menu, swipe and card handlers all call through it, so
     * they rely on onCreate having run.
     */
    private AuctionsContract.UserActionsListener mActionsListener;

    // Listener for clicks on auctions in the grid
    AuctionItemListener mItemListener = new AuctionItemListener()
    {
        @Override
        public void onAuctionClick(Auction clickedAuction)
        {
            mActionsListener.openAuctionDetails(clickedAuction);
        }
    };

    public static AuctionsFragment newInstance()
    {
        return new AuctionsFragment();
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    public AuctionsFragment()
    {
        // Requires empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called, and updateBtn is never set.
        setHasOptionsMenu(true);

        // The application context outlives the activity, which matters because the adapter and
        // presenter keep it for as long as this retained instance lives.
        context = getActivity().getApplicationContext();
        mListAdapter = new AuctionsAdapter(new ArrayList<Auction>(0), mItemListener, context);
        mActionsListener = new AuctionsPresenter(Injection.provideAuctionsRepository(context), this, context);

        // Runs before onCreateView, so any results delivered through showAuctions go into the
        // adapter, which is attached to the grid later.
        mActionsListener.loadAuctions(mTrash, true);
        // Each of the four receivers registered here is unregistered in onDestroy; because the
        // instance is retained, they stay registered across configuration changes.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBgReceiverStart, new IntentFilter("start-update-auctions"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBgReceiverFinish, new IntentFilter("finish-update-auctions"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBgReceiverStop, new IntentFilter("stop-checking-auctions"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(checkSubsReceiver, new IntentFilter("subs-checked"));

        timeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Rebinding every row each second is what makes the countdowns tick. The runnable
                // reposts itself every second on the handler's thread.
                mListAdapter.notifyDataSetChanged();
                timeHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        };
        // Calling run directly binds once now and schedules the next tick one second later.
        timeRunnable.run();

        // Schedules the periodic background check when the updating preference allows it.
        setSharedPreferences();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // updateBtn stays null until the menu is created; setUpdateImageDisabled and
        // setUpdateImageActive both dereference it.
        updateBtn = menu.findItem(R.id.toolbar_update);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment is not destroyed on a configuration change, so onCreate and
        // onDestroy, with their receivers and timer, run once per instance while the views are
        // rebuilt.
        setRetainInstance(true);

        // These views belong to the activity's layout, which exists by this point.
        setViewObjects();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.toolbar_update:
                // While a foreground check is running, tapping update starts nothing.
                if (!StaticWorker.foregroundCheckingRunning)
                {
                    mActionsListener.updateAuctions();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        StaticWorker.complain(TAG + "onResume");
        // The toolbar status is blanked only when no background run is going, so a check still in
        // progress keeps its progress text.
        if (!StaticWorker.backgroundRunning)
        {
            setToolbarInfo("");
        }

        // Reloads on every return to this screen, so changes made while it was hidden appear.
        mActionsListener.loadAuctions(mTrash, true);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        StaticWorker.complain(TAG + "onPause");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the once-a-second ticker and unregisters the four receivers added in onCreate, so
        // neither keeps calling into this fragment after it is gone.
        timeHandler.removeCallbacks(timeRunnable);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBgReceiverStart);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBgReceiverFinish);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBgReceiverStop);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(checkSubsReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result codes 10 to 13 show a toast; requestCode is not checked, so any child result
        // with one of these codes produces its message.
        StaticWorker.complain(TAG + resultCode);
        if (resultCode == 10) Toast.makeText(context, R.string.auction_saved, Toast.LENGTH_SHORT).show();
        if (resultCode == 11) Toast.makeText(context, R.string.auction_exists, Toast.LENGTH_SHORT).show();
        if (resultCode == 12) Toast.makeText(context, R.string.problem_downloading, Toast.LENGTH_SHORT).show();
        if (resultCode == 13) Toast.makeText(context, context.getString(R.string.can_not_save_completed_1) + ". " + context.getString(R.string.can_not_save_completed_2), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        attachContext = context;
    }

    @TargetApi(23)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated again after each configuration change, while the adapter and presenter created
        // in onCreate are reused.
        View root = inflater.inflate(R.layout.fragment_auctions, container, false);

        help_info = root.findViewById(R.id.main_help_info);
        RecyclerView recyclerView = root.findViewById(R.id.auctions_list);
        // The adapter survives view recreation, so the new grid shows the current list at once.
        recyclerView.setAdapter(mListAdapter);
        // The column count comes from a resource, so it can differ between screen configurations.
        int numColumns = getContext().getResources().getInteger(R.integer.num_auctions_columns);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), numColumns));

        // The button is in the activity's layout; a tap hides the update window and then starts
        // the add flow, whose outcome returns through onActivityResult.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab_add_auctions);
        fab.setImageResource(R.drawable.ic_add);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideUpdateWindow();
                mActionsListener.addNewAuction();
            }
        });

        swipeRefreshLayout = root.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary),
                ContextCompat.getColor(getActivity(), R.color.colorAccent),
                ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // While a foreground check runs, the gesture starts no load or update.
                if (StaticWorker.foregroundCheckingRunning == false)
                {
                    mActionsListener.loadAuctions(mTrash, true);
                    mActionsListener.updateAuctions();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Ads are initialised and a banner is requested each time the view is created.
        MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_app_id));
        adView = root.findViewById(R.id.ad_view);
        adView.loadAd(StaticWorker.setAdRequest());

        return root;
    }

    @Override
    public void consume()
    {

    }

    @Override
    public void clearToolbarInfo()
    {
        setToolbarInfo("");
    }

    private void setAdVisible(boolean subs)
    {
        if (subs)
        {
            adView.setVisibility(View.GONE);
        }
        else
        {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every update-window, loader and toolbar method dereferences these fields, so those methods
     * may be called only after onActivityCreated.
     */
    private void setViewObjects()
    {
        updateWindowRL = getActivity().findViewById(R.id.auctions_update_window);
        updateInfoLL = getActivity().findViewById(R.id.auctions_update_info);
        updateWindowCloseBtn = getActivity().findViewById(R.id.auctions_update_close);
        updateWindowTitleTv = getActivity().findViewById(R.id.auctions_update_title);
        loaderRl = getActivity().findViewById(R.id.auctions_loader_rl);
        toolbarInfo = getActivity().findViewById(R.id.toolbar_info);
    }

    private void setSharedPreferences()
    {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Updating defaults to on when the key is absent.
        boolean updating = defaultPref.getBoolean("pref_key_updating", true);
        if (updating)
        {
            int updateTimeInterval;
            // The network type at this moment chooses which interval preference applies and is
            // also stored in StaticWorker. Both intervals are stored as strings that default to
            // "60" and are parsed with Integer.valueOf before scheduling.
            if (NetworkUtil.checkWiFiState(getActivity()))
            {
                StaticWorker.isWiFiConnected = true;
                updateTimeInterval = Integer.valueOf(defaultPref.getString("pref_key_updating_times_wifi", "60"));
            }
            else
            {
                StaticWorker.isWiFiConnected = false;
                updateTimeInterval = Integer.valueOf(defaultPref.getString("pref_key_updating_times_cell", "60"));
            }
            Utils.scheduleAlarm(getActivity().getApplicationContext(), updateTimeInterval);
        }
    }

    /**
     * Greys the menu icon and disables both the menu item and pull-to-refresh during a check;
     * setUpdateImageActive reverses all three.
     */
    private void setUpdateImageDisabled()
    {
        updateBtn.setIcon(R.mipmap.ic_autorenew_gray_24dp);
        swipeRefreshLayout.setEnabled(false);
        updateBtn.setEnabled(false);
    }

    private void setUpdateImageActive()
    {
        updateBtn.setIcon(R.mipmap.ic_autorenew_white_24dp);
        updateBtn.setEnabled(true);
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void showMsgInfo()
    {
        // Opens the update window for a check and wires its close button. Closing asks the
        // foreground check to stop and marks it not running, so the menu and swipe can start
        // another check.
        setUpdateImageDisabled();
        clearToolbarInfo();
        updateWindowRL.setVisibility(View.VISIBLE);
        updateWindowCloseBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StaticWorker.shouldStopForegroundChecking = true;
                StaticWorker.shouldStopBgChecking = false;
                StaticWorker.foregroundCheckingRunning = false;
                hideUpdateWindow();
            }
        });
    }

    @Override
    public void hideUpdateWindow()
    {
        // clearMsgWindow also resets the entry counter, so the next check numbers its entries from
        // 1.
        clearMsgWindow();
        setUpdateImageActive();
        updateWindowRL.setVisibility(View.GONE);
    }

    @Override
    public void clearMsgWindow()
    {
        // Restores the window's initial title, removes every entry row and blanks the toolbar
        // text.
        clearToolbarInfo();
        updateWindowTitleTv.setText(R.string.checking_auctions);
        updateInfoLL.removeAllViews();
        auctionLp = 0;
    }

    /**
     * Counts the entries added to the update window since the last clear; setUpdateInfo increments
     * it before using it.
     */
    int auctionLp = 0;
    @Override
    public void setUpdateInfo(String title, String info, int auctionsCount)
    {
        // When the fragment has no view, nothing is shown and the counter does not advance.
        if (getView() != null)
        {
            setUpdateImageDisabled();
            updateWindowRL.setVisibility(View.VISIBLE);
            auctionLp++;
            // With auctionsCount 5 on the third call, the header reads the Auctions label, 3, the
            // of label, then 5; a count of 0 or less shows the no-auctions message instead.
            String s = auctionsCount > 0 ? context.getString(R.string.Auctions) + " " + auctionLp + " " + context.getString(R.string.of) + " " + auctionsCount : context.getString(R.string.no_auction_to_check);
            updateWindowTitleTv.setText(s);

            // Each call appends two rows: the numbered title in bold, and below it the change
            // text, indented and in a lighter grey.
            TextView titleTv = new TextView(context);
            titleTv.setText(auctionLp + ". " + title);
            titleTv.setMaxLines(1);

            titleTv.setEllipsize(TextUtils.TruncateAt.END);
            titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            titleTv.setTextColor(ContextCompat.getColor(context, R.color.colorGray800));

            TextView titleChanges = new TextView(context);
            String changesMsg = info;
            // Blank or whitespace-only info shows the no-changes label.
            if (changesMsg.trim().isEmpty()) changesMsg = context.getString(R.string.no_changes);
            titleChanges.setText(changesMsg);
            titleChanges.setMaxLines(1);

            titleChanges.setEllipsize(TextUtils.TruncateAt.END);
            titleChanges.setPadding(30, 0, 0, 30);
            titleChanges.setTextColor(ContextCompat.getColor(context, R.color.colorGray600));

            updateInfoLL.addView(titleTv);
            updateInfoLL.addView(titleChanges);
        }
    }

    @Override
    public void setProgressIndicator(final boolean active)
    {
        // Without a view there is no refresh layout to update, so the call is ignored.
        if (getView() == null)
        {
            return;
        }

        final SwipeRefreshLayout srl =
                getView().findViewById(R.id.refresh_layout);

        // Make sure setRefreshing() is called after the layout is done with everything else.
        srl.post(new Runnable()
        {
            @Override
            public void run()
            {
                srl.setRefreshing(active);
            }
        });
    }

    @Override
    public void setToolbarInfo(String info)
    {
        // toolbarInfo comes from setViewObjects; the broadcast receivers and the binding code both
        // write through here.
        toolbarInfo.setText(info);
    }

    @Override
    public void showAuctions(List<Auction> auctions)
    {
        // replaceData also shows the help panel when the list is empty and hides it otherwise.
        mListAdapter.replaceData(auctions);
    }

    @Override
    public void showAddAuction()
    {
        Intent intent = new Intent(getContext(), AddAuctionActivity.class);
        // The add screen reports its outcome as a result code, which onActivityResult handles.
        startActivityForResult(intent, REQUEST_ADD_AUCTION);
    }

    @TargetApi(23)
    @Override
    public void showAuctionDetailUi(String auctionId)
    {
        Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
        // The detail screen receives the id under the "AUCTION_ID" key.
        intent.putExtra("AUCTION_ID", auctionId);
        startActivity(intent);
    }

    @Override
    public void showMissingAuction()
    {
        Toast.makeText(getActivity().getApplicationContext(), R.string.missing_auction, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMsg(String msg)
    {
        // Maps fixed English keys to localised strings; any other message shows nothing.
        if (msg.equals("Auction moved to trash"))
        {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auction_moved_trash),
                    Toast.LENGTH_SHORT).show();
        }
        else if (msg.equals("Auction updated"))
        {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auction_updated),
                    Toast.LENGTH_SHORT).show();
        }
        else if (msg.equals("Auctions removed"))
        {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auctions_removed),
                    Toast.LENGTH_SHORT).show();
        }
        else if (msg.equals("Failure"))
        {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failure),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refreshData()
    {
        // Passes false as the second argument, unlike the other loads in this class.
        mActionsListener.loadAuctions(mTrash, false);
        mListAdapter.notifyDataSetChanged();

        // The per-card refresh buttons become enabled on the next bind.
        analyzeAuctionComplete = true;
    }

    public interface AuctionItemListener
    {
        void onAuctionClick(Auction clickedAuction);
    }

    /**
     * Binds auctions to grid cards. The list is replaced as a whole by replaceData, and the
     * fragment's timer rebinds every row once a second, so onBindViewHolder runs for each visible
     * card every tick.
     */
    private class AuctionsAdapter extends RecyclerView.Adapter<AuctionsAdapter.ViewHolder>
    {
        private List<Auction> mAuctions;

        private AuctionItemListener mItemListener;
        private Context mContext;
        private String endTimeMsg;

        public AuctionsAdapter(List<Auction> auctions, AuctionItemListener itemListener, Context context)
        {
            setList(auctions);
            mItemListener = itemListener;
            mContext = context;
        }

        @Override
        public AuctionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the custom layout
            View auctionView = inflater.inflate(R.layout.item_auction, parent, false);
            // Return a new holder instance
            return new AuctionsAdapter.ViewHolder(auctionView, mItemListener);
        }

        /**
         * Formats a price with the currency_format pattern, using a space to group thousands and a
         * dot before decimals. null, "-" or an empty string give null; any other string is parsed
         * with Double.valueOf.
         */
        private String setMoney(String money)
        {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            // DecimalFormat copies the symbols, so they are set before it is created
            otherSymbols.setGroupingSeparator(' ');
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat decimalFormat = new DecimalFormat(context.getString(R.string.currency_format), otherSymbols);
            if (money != null && !money.equals("-") && !money.isEmpty())
            {
                money = decimalFormat.format(Double.valueOf(money));
            }
            else
            {
                money = null;
            }

            return money;
        }

        private int getLeftTimeColor(Auction auction)
        {
            // Dark accent when both differences are zero or negative, light green otherwise.
            return auction.getTimeDiff() <= 0 && auction.getShortDiff() <= 0  ? R.color.colorAccentDark : R.color.colorLightGreen;
        }

        @Override
        public void onBindViewHolder(final AuctionsAdapter.ViewHolder viewHolder, int position)
        {
            final Auction auction = mAuctions.get(position);
            TextView title = viewHolder.title;
            TextView lastCheck = viewHolder.lastCheck;
            TextView price = viewHolder.price;
            TextView buyItNow = viewHolder.buyItNow;
            TextView changes = viewHolder.changes;
            title.setText(auction.getTitle());
            lastCheck.setText(auction.getLastCheck());

            // A zero bid count shows a dash instead of the bids label and count.
            if (auction.getBidsCount() != 0)
            {
                changes.setText(String.format("%s: %s", AuctionsFragment.this.getString(R.string.bids),  auction.getBidsCount()));
            }
            else
            {
                changes.setText("-");
            }

            TextView endTime = viewHolder.endTime;
            endTime.setText(auction.getEndTime());
            TextView leftTime = viewHolder.leftTime;
            RelativeLayout active = viewHolder.active;
            // Cleared first because holders are reused; otherwise a card whose end time is "-" or
            // not exactly 19 characters long would keep another auction's countdown.
            leftTime.setText("");
            if (!auction.getEndTime().equals("-"))
            {
                // fullEndTimeMsg recalculates the time difference and may act on an expired active
                // auction, and it runs again on every one-second rebind.
                if (auction.getEndTime().length() == 19) leftTime.setText(fullEndTimeMsg(auction, position));
                active.setBackgroundColor(ContextCompat.getColor(getContext(), getLeftTimeColor(auction)));
            }
            // This runs after the end-time colour above and sets the background on both paths, so
            // the status alone decides the final colour: green only for "Active".
            if (auction.getStatus() != null && !auction.getStatus().equals("-") && auction.getStatus().equals("Active"))
            {
                active.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorLightGreen));
            }
            else
            {
                active.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccentDark));
            }
            // Less than one hour but not yet ended gets the alert colour.
            if (auction.getTimeDiff() < DateUtils.HOUR_IN_MILLIS && auction.getTimeDiff() > 0)
            {
                leftTime.setTextColor(ContextCompat.getColor(context, R.color.colorAlertTxt));
            }
            else
            {
                leftTime.setTextColor(ContextCompat.getColor(context, R.color.colorGray500));
            }

            // Picasso loads the picture asynchronously and scales it to 150 by 150 pixels with
            // centre cropping.
            Picasso.with(context).load(auction.getPicture()).resize(150, 150).centerCrop().into(viewHolder.image);

            // Exactly one of trash and restore is visible, matching the auction's trash flag.
            if (!auction.getTrash())
            {
                viewHolder.trash.setVisibility(View.VISIBLE);
                viewHolder.restore.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.restore.setVisibility(View.VISIBLE);
                viewHolder.trash.setVisibility(View.GONE);
            }

            // The Buy It Now row is hidden for "-" or empty; otherwise the formatted amount is
            // followed directly by the currency.
            if (!auction.getBuyItNow().equals("-") && !auction.getBuyItNow().isEmpty())
            {
                viewHolder.buyItNowLL.setVisibility(View.VISIBLE);
                buyItNow.setText(String.format("%s%s", setMoney(auction.getBuyItNow()), auction.getCurrency()));
            }
            else
            {
                viewHolder.buyItNowLL.setVisibility(View.GONE);
                buyItNow.setText("-");
            }

            if (auction.getPrice().equals("-") || auction.getPrice().isEmpty())
            {
                viewHolder.priceLL.setVisibility(View.GONE);
                price.setText("-");
            }
            else
            {
                viewHolder.priceLL.setVisibility(View.VISIBLE);
                price.setText(String.format("%s%s", setMoney(auction.getPrice()), auction.getCurrency()));
            }

            // Defaults to "-" so a recycled card never keeps an old host; a malformed URL leaves
            // the dash.
            viewHolder.hostName.setText("-");
            if (!auction.getUrl().equals("-") && !auction.getUrl().isEmpty())
            {
                try
                {
                    URL hostURL = new URL(auction.getUrl());
                    String hostNameString = hostURL.getHost().replaceAll("www.", "");
                    viewHolder.hostName.setText(hostNameString);
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }

            // A grey icon marks an auction whose analysis is in progress.
            if (auction.isInProgress())
            {
                viewHolder.refresh.setImageResource(R.mipmap.ic_autorenew_gray_36dp);
            }
            else
            {
                viewHolder.refresh.setImageResource(R.mipmap.ic_autorenew_black_36dp);
            }
            // Every card reads the same flag, so all refresh buttons are enabled or disabled
            // together.
            viewHolder.refresh.setEnabled(AuctionsFragment.this.analyzeAuctionComplete);

            viewHolder.refresh.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Greys the icon at once; the next rebind sets it again from isInProgress.
                    viewHolder.refresh.setImageResource(R.mipmap.ic_autorenew_gray_36dp);

                    AuctionsFragment.this.mActionsListener.getAuctionToAnalyze(auction);
                }
            });

            viewHolder.site.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A missing link ("-" or empty) has no page to open.
                    if (auction.getUrl().equals("-") || auction.getUrl().isEmpty()) return;
                    Intent auctionSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(auction.getUrl()));
                    startActivity(auctionSiteIntent);
                }
            });

            viewHolder.trash.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The trash flag is saved through the presenter, and the icons swap straight
                    // away rather than waiting for a reload.
                    AuctionsFragment.this.mActionsListener.updateAuctionParam(auction.getItemId(), "Trash", "true");
                    viewHolder.restore.setVisibility(View.VISIBLE);
                    viewHolder.trash.setVisibility(View.GONE);
                }
            });
            viewHolder.restore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AuctionsFragment.this.mActionsListener.updateAuctionParam(auction.getItemId(), "Trash", "false");
                    viewHolder.trash.setVisibility(View.VISIBLE);
                    viewHolder.restore.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Recalculates the time left, then returns a countdown for an active auction that still
         * has time. Otherwise it returns the completed label, and for an auction still marked
         * Active it first either sends it for analysis and marks it Completed when online, or
         * shows the no-connection message in the toolbar.
         */
        private String fullEndTimeMsg(Auction auction, int position)
        {
            auction.setTimeDiff();
            if (auction.getTimeDiff() > 0 && auction.getStatus().equals("Active"))
            {
                DecimalFormat df = new DecimalFormat("00");
                // For 90,061,000 ms this gives 1 day, 1 hour, 1 minute and 1 second, shown as "1d
                // 01:01:01".
                long millis = auction.getTimeDiff();
                // The cast applies to the whole seconds before % 60. Days wrap at 365, so 366 days
                // show as "1d".
                int seconds = (int) (millis / DateUtils.SECOND_IN_MILLIS) % 60;
                int minutes = (int) ((millis / DateUtils.MINUTE_IN_MILLIS) % 60);
                int hours   = (int) ((millis / DateUtils.HOUR_IN_MILLIS) % 24);
                int days = (int) ((millis / DateUtils.DAY_IN_MILLIS) % 365);

                String days_label = "";
                if (days > 0)
                {
                    days_label = String.valueOf(days) + "d ";
                }
                String hours_label = "";
                // Hours appear whenever there are days, even zero hours: 86,400,000 ms gives "1d
                // 00:00:00", while 59,000 ms gives just "00:59".
                if ((days + hours) > 0)
                {
                    hours_label = df.format(hours) + ":";
                }
                String minutes_label = df.format(minutes) + ":";;
                String seconds_label = df.format(seconds);

                this.endTimeMsg = days_label + hours_label + minutes_label + seconds_label;
            }
            else
            {
                // Only auctions whose status is still "Active" are analysed; an already completed
                // one only gets the label.
                if (auction.getStatus().equals("Active"))
                {
                    if (NetworkUtil.checkInternetConnection(context))
                    {
                        mActionsListener.getAuctionToAnalyze(auction);
                        mActionsListener.updateAuctionParam(auction.getItemId(), "ListingStatus", "Completed");
                        clearToolbarInfo();
                    }
                    else
                    {
                        setToolbarInfo(getString(R.string.cant_connect_internet));
                    }
                }
                // endTimeMsg is a field overwritten on each call; callers use only the returned
                // value.
                this.endTimeMsg = "(" + getString(R.string.completed) + ")";
            }
            return this.endTimeMsg;
        }

        public void replaceData(List<Auction> auctions)
        {
            // Swaps in the new list and rebinds everything, then shows the help panel only when
            // the new list is empty.
            setList(auctions);
            notifyDataSetChanged();

            if (auctions.size() > 0)
            {
                help_info.setVisibility(View.GONE);
            }
            else
            {
                help_info.setVisibility(View.VISIBLE);
            }
        }

        private void setList(List<Auction> auctions)
        {
            // A null list throws NullPointerException here, so callers pass an empty list when
            // there are no auctions.
            mAuctions = Preconditions.checkNotNull(auctions);
        }

        private void setImage(String imageUrl, ImageView imageView)
        {
            ImageFile mImageFile = new ImageFileImpl(mContext);
            mImageFile.displayImage(imageUrl, imageView);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public int getItemCount()
        {
            return mAuctions.size();
        }

        public Auction getItem(int position)
        {
            return mAuctions.get(position);
        }

        /**
         * Caches a card's views once so rebinding skips the lookups; a tap anywhere on the card
         * opens its details through the listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView title;
            public TextView activeTv;
            public TextView hostName;
            public TextView lastCheck;
            public TextView price;
            public TextView buyItNow;
            public TextView endTime;
            public TextView leftTime;
            public TextView changes;
            public ImageView image;
            public ImageView trash;
            public ImageView restore;
            public RelativeLayout active;
            public ImageView site;
            public ImageView refresh;
            public LinearLayout buyItNowLL;
            public LinearLayout priceLL;

            private AuctionItemListener mItemListener;

            /**
             * The listener passed in is the fragment's mItemListener, supplied by
             * onCreateViewHolder.
             */
            public ViewHolder(View itemView, AuctionItemListener listener)
            {
                super(itemView);
                mItemListener = listener;

                buyItNowLL = itemView.findViewById(R.id.auctions_buy_it_now_ll);
                priceLL = itemView.findViewById(R.id.auctions_price_ll);
                title = itemView.findViewById(R.id.auctions_title);
                hostName = itemView.findViewById(R.id.auctions_host_name);
                lastCheck = itemView.findViewById(R.id.auctions_last_check);
                price = itemView.findViewById(R.id.auctions_price);
                buyItNow = itemView.findViewById(R.id.auctions_buy_it_now);
                endTime = itemView.findViewById(R.id.auctions_end_time);
                leftTime = itemView.findViewById(R.id.auctions_left_time);
                changes = itemView.findViewById(R.id.auctions_changes);
                image = itemView.findViewById(R.id.auctions_image);
                trash = itemView.findViewById(R.id.auctions_trash);
                restore = itemView.findViewById(R.id.auctions_restore);
                active = itemView.findViewById(R.id.auctions_active);
                site = itemView.findViewById(R.id.auctions_site);
                refresh = itemView.findViewById(R.id.auctions_auction_refresh);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                int position = getAdapterPosition();
                // No position while the list is being rebound (the one-second timer); the tap is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                Auction auction = getItem(position);
                mItemListener.onAuctionClick(auction);
            }
        }
    }
}
