/*
 * Stores the settings view it was built with. setParams(Context) has an empty body, so calling it
 * changes nothing.
 */
package net.quavero.auctioncheckermvc.auctions.settings;

import android.content.Context;
import android.support.annotation.NonNull;

public class SettingsPresenter implements SettingsContract.UserSettingsListener {

    private final SettingsContract.View mSettingsView;

    public SettingsPresenter(@NonNull SettingsContract.View settingsView) {
        mSettingsView = settingsView;
    }

    @Override
    public void setParams(Context context) {
    }
}
