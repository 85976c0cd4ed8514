package net.quavero.auctioncheckermvc.auctions.settings;

import android.content.Context;

/**
 * Pairs the settings screen's view callback with a listener that takes a Context.
 */
public interface SettingsContract {
    interface View {
        void setParams();

    }

    interface UserSettingsListener {
        void setParams(Context context);
    }
}
