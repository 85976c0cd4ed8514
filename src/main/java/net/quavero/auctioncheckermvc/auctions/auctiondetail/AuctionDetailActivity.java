/*
 * A screen that shows one auction's details by placing a detail fragment in its content frame. It
 * reads the auction id and the "isSubs" flag from the starting intent and passes both to the
 * fragment when the activity is first created. The toolbar's up arrow acts as the back key.
 */
package net.quavero.auctioncheckermvc.auctions.auctiondetail;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.quavero.auctioncheckermvc.auctions.R;

/**
 * Screen that hosts the details of the auction given by the "AUCTION_ID" extra.
 */
public class AuctionDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the one already added, and adding it again would stack a second copy in
        // contentFrame.
        if (savedInstanceState == null) {
            String auctionId = getIntent().getStringExtra(AuctionDetailFragment.ARGUMENT_AUCTION_ID);
            // A missing extra counts as not subscribed.
            boolean isSubs = getIntent().getBooleanExtra("isSubs", false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentFrame, AuctionDetailFragment.newInstance(auctionId, isSubs));
            transaction.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, so it returns to whichever screen started this one
        // instead of building a new parent screen.
        onBackPressed();
        return true;
    }
}
