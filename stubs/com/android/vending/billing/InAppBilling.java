/*
 * Stand-in for the app store's billing service (not rebuilt here): it always answers that the
 * user does not subscribe, so the banners show.
 */
package com.android.vending.billing;

import android.content.Context;

public class InAppBilling {

    public static boolean isSubscribed(Context context) {
        return false;
    }
}
