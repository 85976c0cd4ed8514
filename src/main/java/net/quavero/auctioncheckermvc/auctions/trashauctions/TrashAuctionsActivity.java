/*
 * A screen that shows the trashed auctions fragment under a toolbar titled from the trash string.
 * The fragment is added to contentFrame only on first creation, and the up arrow acts as back.
 */
package net.quavero.auctioncheckermvc.auctions.trashauctions;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.quavero.auctioncheckermvc.auctions.R;

/**
 * Screen that hosts the trashed auctions.
 */
public class TrashAuctionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title comes from a resource, and the layout provides the toolbar.
        toolbar.setTitle(R.string.trash);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the existing fragment, so a second copy
        // is never added.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentFrame, TrashAuctionsFragment.newInstance());
            transaction.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, so it returns to the screen below instead of starting a
        // new one.
        onBackPressed();
        return true;
    }
}
