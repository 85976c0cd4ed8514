/*
 * Activity for the about screen: creation only runs the base setup, and a private helper can add a
 * fragment into the content frame.
 */
package net.quavero.auctioncheckermvc.auctions.aboutus;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import net.quavero.auctioncheckermvc.auctions.R;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds the given fragment to R.id.contentFrame and commits, so that container must exist in
     * the current content view.
     */
    private void initFragment(Fragment aboutFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.contentFrame, aboutFragment);
        transaction.commit();
    }
}
