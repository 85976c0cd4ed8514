/*
 * A screen that shows the settings fragment under a toolbar titled from the settings string. It
 * reuses the detail screen's layout for its toolbar and content frame, adds the fragment only on
 * first creation, and makes the up arrow act as back.
 */
package net.quavero.auctioncheckermvc.auctions.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import net.quavero.auctioncheckermvc.auctions.R;

/**
 * Screen that hosts the preferences of the background checking.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the detail screen's layout, which provides the toolbar and contentFrame used
        // below.
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment already added, so one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            // Uses the platform's fragment manager, not the support one used by the other screens,
            // so SettingsFragment has to be a platform fragment.
            getFragmentManager().beginTransaction()
                    .add(R.id.contentFrame, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back and returns to the screen that opened settings.
        onBackPressed();
        return true;
    }
}
