/*
 * Hosts the add-auction screen. It sets up a toolbar with an Up arrow, creates an
 * AddAuctionFragment from the isSubs intent flag on first launch, and places it in the content
 * frame. Activity results are forwarded to that fragment, and an idling resource is exposed for
 * Espresso tests.
 */
package net.quavero.auctioncheckermvc.auctions.addauction;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.support.test.espresso.IdlingResource;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.util.EspressoIdlingResource;
import net.quavero.auctioncheckermvc.auctions.util.StaticWorker;

/**
 * Screen that hosts the add auction fragment.
 */
public class AddAuctionActivity extends AppCompatActivity {

    private static final String TAG = "AddAct";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the fragment in R.id.contentFrame and casts it, so this relies on an
        // AddAuctionFragment being attached there.
        AddAuctionFragment addAuctionFragment =
                (AddAuctionFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        addAuctionFragment.activityResult(requestCode, resultCode, data);
        // Reports the result code first and then the request code; for example, result -1 with
        // request 5 gives "AddAct -1 5".
        StaticWorker.complain("AddAct " + resultCode + " " + requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addauction);

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_auction);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            // A missing extra falls back to false.
            boolean isSubs = getIntent().getBooleanExtra("isSubs", false);

            AddAuctionFragment addAuctionFragment = AddAuctionFragment.newInstance(isSubs);
            initFragment(addAuctionFragment);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow acts like Back, and returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    private void initFragment(Fragment addAuctionFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.contentFrame, addAuctionFragment);
        transaction.commit();
    }

    @VisibleForTesting
    public IdlingResource getCountingIdlingResource() {
        return EspressoIdlingResource.getIdlingResource();
    }

}
