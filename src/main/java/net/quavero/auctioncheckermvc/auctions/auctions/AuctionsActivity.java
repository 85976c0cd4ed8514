/*
 * The launcher screen. It puts the auctions list fragment in its content frame, opens the trash,
 * settings and about screens from its options menu, and broadcasts the subscription state in the
 * app. The state is checked in onPostCreate, after onCreate has committed the fragment that
 * listens for it. The check runs on every creation, including recreation, so listeners get the
 * state again each time the activity is rebuilt.
 */
package net.quavero.auctioncheckermvc.auctions.auctions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.InAppBilling;

import net.quavero.auctioncheckermvc.auctions.R;
import net.quavero.auctioncheckermvc.auctions.aboutus.AboutUsActivity;
import net.quavero.auctioncheckermvc.auctions.settings.SettingsActivity;
import net.quavero.auctioncheckermvc.auctions.trashauctions.TrashAuctionsActivity;

/**
 * The launcher: hosts the auctions list and opens the other screens from its menu.
 */
public class AuctionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auctions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When the activity is recreated, the fragment manager restores the list fragment already
        // added, so a new one is added only on a fresh start.
        if (savedInstanceState == null) {
            initFragment(AuctionsFragment.newInstance());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart and state restore, so this broadcast goes out after the
        // list fragment from onCreate is in place, once for each activity instance.
        checkSubscription();
    }

    /**
     * Tells the screens whether the user subscribes, once when the screen is made (its fragment
     * listens by then); the list hides its loader on it.
     */
    private void checkSubscription() {
        Intent intent = new Intent("subs-checked");
        // The subscription check is made synchronously on the main thread, and only its boolean
        // result travels in the intent.
        intent.putExtra("isSubs", InAppBilling.isSubscribed(this));
        // LocalBroadcastManager delivers only to receivers inside this app that are registered for
        // the "subs-checked" action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_auctions_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen on top of this one and reports the click as handled.
        // Other ids go to the superclass so the platform can handle them.
        switch (item.getItemId()) {
            case R.id.menu_trash:
                startActivity(new Intent(this, TrashAuctionsActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutUsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the fragment to contentFrame. The transaction is committed at once, without the back
     * stack, so back leaves the activity instead of removing the fragment.
     */
    private void initFragment(Fragment auctionsFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.contentFrame, auctionsFragment);
        transaction.commit();
    }
}
