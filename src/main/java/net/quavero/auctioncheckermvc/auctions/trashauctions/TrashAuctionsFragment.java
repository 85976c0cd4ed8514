/*
 * Shows trashed auctions in a grid and turns taps into presenter calls. onCreate builds the
 * adapter and a TrashAuctionsPresenter wired back to this fragment. onResume and pull-to-refresh
 * then ask it to load, and the presenter answers through View methods such as showTrashAuctions
 * and setProgressIndicator. Each card's trash and restore icons call deleteAuction and
 * updateAuctionParam, and the floating button asks for confirmation before deleteAllTrashAuctions.
 * The adapter and presenter made in onCreate are used by onCreateView and onResume, which the
 * fragment lifecycle runs later.
 */
package net.quavero.auctioncheckermvc.auctions.trashauctions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.List;

import net.quavero.auctioncheckermvc.auctions.Injection;
import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.addauction.AddAuctionActivity;
import net.quavero.auctioncheckermvc.auctions.auctiondetail.AuctionDetailActivity;
import net.quavero.auctioncheckermvc.auctions.data.Auction;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFile;
import net.quavero.auctioncheckermvc.auctions.filesworker.ImageFileImpl;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

public class TrashAuctionsFragment extends Fragment implements TrashAuctionsContract.View {

    /**
     * Request code passed by showAddAuction; onActivityResult matches it to decide whether to show
     * the saved message.
     */
    private static final int REQUEST_ADD_TRASH_AUCTION = 1;
    private static final String TAG = "TrashAuctionsFragment";
    private TrashAuctionsAdapter mTrashListAdapter;
    private TrashAuctionsContract.UserActionsListener mTrashActionsListener;
    /**
     * Passed as the trash flag to each load this fragment starts; nothing here assigns it after
     * initialization, so these loads always ask for trashed auctions.
     */
    private static boolean mTrash = true;
    /**
     * Application context set in onCreate; the repository, dialog strings and toast strings are
     * read through it.
     */
    private Context context;
    private AdView adView;


    /**
     * Takes no arguments; all setup happens in onCreate.
     */
    public static TrashAuctionsFragment newInstance() {
        return new TrashAuctionsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity().getApplicationContext();
        // mItemListener is an instance field initialized when the fragment is constructed, so it
        // is already set when the adapter receives it here. The list stays empty until the
        // presenter's first showTrashAuctions.
        mTrashListAdapter = new TrashAuctionsAdapter(new ArrayList<Auction>(0), mItemListener, getActivity().getApplicationContext());
        mTrashActionsListener = new TrashAuctionsPresenter(
                Injection.provideAuctionsRepository(context),
                this);
    }

    /**
     * Runs (or syncs) the data when the application is in foreground
     */
    @Override
    public void onResume() {
        super.onResume();
        // forceUpdate is false, so resuming reads what the repository has without asking it to
        // refresh first.
        mTrashActionsListener.loadTrashAuctions(mTrash, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("onActivityCreated");
        // Keeps this fragment instance across configuration changes, so the adapter, presenter and
        // context from onCreate are kept rather than rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult");
        // Only a successful return from the AddAuctionActivity started by showAddAuction shows the
        // snackbar; other request codes and cancelled results are ignored.
        if (REQUEST_ADD_TRASH_AUCTION == requestCode && Activity.RESULT_OK == resultCode) {
            Snackbar.make(getView(), R.string.successfully_saved_auction_message,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trash_auctions, container, false);

        // Set up trash list
        RecyclerView recyclerView = root.findViewById(R.id.trash_auctions_list);
        recyclerView.setAdapter(mTrashListAdapter);
        // The column count comes from a resource, so it can differ per configuration; for example,
        // a value of 2 gives two cards per row.
        int numColumns = getContext().getResources().getInteger(R.integer.num_auctions_columns);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), numColumns));

        // The button is looked up in the host activity's layout, not in root, so the activity must
        // contain fab_trash_auctions; its icon and click action are set here for the trash screen.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab_trash_auctions);
        fab.setImageResource(R.mipmap.ic_delete_forever_white_24dp);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTrash();
            }
        });
        // Set up progress indicator
        final SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary),
                ContextCompat.getColor(getActivity(), R.color.colorAccent),
                ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)
        );
        // Pull to refresh forces a reload of the trash auctions
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // true makes the presenter call refreshData before reading the trashed auctions.
                mTrashActionsListener.loadTrashAuctions(mTrash, true);
            }
        });
        // Ads are initialized and a banner is requested each time the view is created.
        MobileAds.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.banner_app_id));
        adView = root.findViewById(R.id.trash_ad_view);
        adView.loadAd(StaticWorker.setAdRequest());
        return root;
    }

    @Override
    public void clearTrash() {
        // Only the positive button reaches the presenter, and setCancelable(false) stops back
        // presses or outside taps from closing the dialog without a choice.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(context.getString(R.string.delete_forever));

        // set dialog message
        alertDialogBuilder
                .setMessage(context.getString(R.string.should_remove_all_auctions))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, delete all auctions in the trash
                        mTrashActionsListener.deleteAllTrashAuctions();
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
    }

    @Override
    public void setProgressIndicator(final boolean active) {
        // The presenter can call this while no view exists, for example before onCreateView or
        // after the view is destroyed; the call is then ignored.
        if (getView() == null) {
            return;
        }
        final SwipeRefreshLayout srl =
                getView().findViewById(R.id.refresh_layout);

        // Make sure setRefreshing() is called after the layout is done with everything else.
        srl.post(new Runnable() {
            @Override
            public void run() {
                srl.setRefreshing(active);
            }
        });
    }

    @Override
    public void showTrashAuctions(List<Auction> auctions) {
        // The adapter swaps in this list and redraws every card.
        mTrashListAdapter.replaceData(auctions);
    }

    @Override
    public void reloadTrashAuctions() {
        // Redraws the adapter's current list without replacing it.
        mTrashListAdapter.notifyDataSetChanged();
    }

    @Override
    public void showAddAuction() {
        // The result comes back to onActivityResult under REQUEST_ADD_TRASH_AUCTION.
        Intent intent = new Intent(getContext(), AddAuctionActivity.class);
        startActivityForResult(intent, REQUEST_ADD_TRASH_AUCTION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void showAuctionDetailUi(String auctionId) {
        Intent intent = new Intent(getContext(), AuctionDetailActivity.class);
        // The extra key must match the one the detail screen reads.
        intent.putExtra("AUCTION_ID", auctionId);
        startActivity(intent);
    }

    @Override
    public void showMissingAuction() {
        // Called by the presenter when updateAuctionParam gets a null or empty id or parameter
        // name.
        Toast.makeText(getActivity().getApplicationContext(), context.getString(R.string.missing_auction), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMsg(String result) {
        // Maps the repository's English result strings to localized messages. A string not listed
        // here shows nothing, and result must not be null.
        if (result.equals("Auction moved to trash")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auction_moved_trash), Toast.LENGTH_SHORT).show();
        }
        else if (result.equals("Auction restores")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auction_restores), Toast.LENGTH_SHORT).show();
        }
        else if (result.equals("Auction updated")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auction_updated), Toast.LENGTH_SHORT).show();
        }
        else if (result.equals("Auctions removed")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.auctions_removed), Toast.LENGTH_SHORT).show();
        }
        else  if (result.equals("Failure")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failure), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the trash list to item_trash_auction cards. replaceData swaps the whole list at once.
     * Each bind attaches icon handlers that call the fragment's presenter directly, while a tap on
     * the card itself goes through AuctionItemListener.
     */
    private class TrashAuctionsAdapter extends RecyclerView.Adapter<TrashAuctionsAdapter.ViewHolder> {

        private List<Auction> mTrashAuctions;
        private AuctionItemListener mItemListener;
        private Context mContext;
        public List<Auction> replaceList;


        public TrashAuctionsAdapter(List<Auction> trashAuctions, AuctionItemListener itemListener, Context context) {
            setList(trashAuctions);
            mItemListener = itemListener;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View auctionView = inflater.inflate(R.layout.item_trash_auction, parent, false);
            return new ViewHolder(auctionView, mItemListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final Auction auction = mTrashAuctions.get(position);
            viewHolder.title.setText(auction.getTitle());
            setImage(auction.getPicture(), viewHolder.image);
            // A null or "-" buy-it-now value hides its row. Otherwise the currency is appended
            // with no space, so "15" and "$" show "15$".
            if (auction.getBuyItNow() != null && !auction.getBuyItNow().equals("-")) {
                viewHolder.buyItNowLL.setVisibility(View.VISIBLE);
                viewHolder.buyItNow.setText(auction.getBuyItNow() + auction.getCurrency());
            } else {
                viewHolder.buyItNowLL.setVisibility(View.GONE);
                // Resetting the text clears the value left by the item this recycled holder showed
                // before.
                viewHolder.buyItNow.setText("-");
            }
            // Price follows the same rule, but hides the price view itself rather than a wrapping
            // layout.
            if (auction.getPrice() != null && !auction.getPrice().equals("-")) {
                viewHolder.price.setVisibility(View.VISIBLE);
                viewHolder.price.setText(auction.getPrice() + auction.getCurrency());
            } else {
                viewHolder.price.setVisibility(View.GONE);
                viewHolder.price.setText("-");
            }
            // Green marks only a status exactly equal to "Active"; null, "-" and any other status
            // get the dark accent colour.
            if (auction.getStatus() != null && !auction.getStatus().equals("-") && auction.getStatus().equals("Active")) {
                viewHolder.active.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorLightGreen));
            } else {
                viewHolder.active.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccentDark));
            }
            // Here we can delete the auction
            viewHolder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: delete auction" + auction.getItemId());
                    // Single deletion goes straight to the presenter with no confirmation, unlike
                    // clearing the whole trash.
                    mTrashActionsListener.deleteAuction(auction.getItemId());
                }
            });
            viewHolder.restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restoring sets the auction's "Trash" parameter to "false"; the presenter
                    // then reloads the trash list.
                    mTrashActionsListener.updateAuctionParam(auction.getItemId(), "Trash", "false");
                }
            });
        }

        public void replaceData(List<Auction> auctions) {
            setList(auctions);
            notifyDataSetChanged();
        }

        private void setList(List<Auction> auctions) {
            // A null list throws NullPointerException here; the reference is stored as given.
            mTrashAuctions = Preconditions.checkNotNull(auctions);
        }

        private void setImage(String imageUrl, ImageView imageView) {
            // A new ImageFileImpl is built on each bind, using the application context passed to
            // the constructor.
            ImageFile mImageFile = new ImageFileImpl(mContext);
            mImageFile.displayImage(imageUrl, imageView);
        }

        @Override
        public int getItemCount() {
            return mTrashAuctions.size();
        }

        /**
         * Used by ViewHolder.onClick to map an adapter position back to its auction.
         */
        public Auction getItem(int position) {
            return mTrashAuctions.get(position);
        }

        /**
         * Caches one card's views and reports taps on the whole card to the listener given at
         * creation.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public TextView title;
            public TextView price;
            public TextView buyItNow;
            public LinearLayout buyItNowLL;
            public ImageView image;
            public ImageView trash;
            public ImageView restore;
            RelativeLayout active;
            private AuctionItemListener mItemListener;


            public ViewHolder(View itemView, AuctionItemListener listener) {
                super(itemView);
                mItemListener = listener;
                title = itemView.findViewById(R.id.auctions_trash_title);
                price = itemView.findViewById(R.id.auctions_trash_price);
                buyItNow = itemView.findViewById(R.id.auctions_trash_buy_it_now);
                buyItNowLL = itemView.findViewById(R.id.auctions_trash_buy_it_now_layout);
                image = itemView.findViewById(R.id.auctions_trash_image);
                trash = itemView.findViewById(R.id.auctions_trash_trash);
                restore = itemView.findViewById(R.id.auctions_trash_restore);
                active = itemView.findViewById(R.id.auctions_trash_active);
                // Handles taps on the card body; the trash and restore icons get their own
                // handlers in onBindViewHolder.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // No position while the list is being replaced; the tap is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                Auction auction = getItem(position);
                mItemListener.onAuctionClick(auction);
            }
        }
    }
    /**
     * Listener for clicks on auctions in the list.
     */
    AuctionItemListener mItemListener = new AuctionItemListener() {
        @Override
        public void onAuctionClick(Auction clickedAuction) {
            System.out.println("clickedAuction = " + clickedAuction.getItemId());
        }
    };

    /**
     * Implemented by mItemListener above and handed to each ViewHolder through the adapter.
     */
    public interface AuctionItemListener {

        void onAuctionClick(Auction clickedAuction);
    }
}
