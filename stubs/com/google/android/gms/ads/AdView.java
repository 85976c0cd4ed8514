/*
 * Stand-in for the ad service's banner view (ads are not rebuilt here): a plain view that keeps
 * the banner's place in the layouts; loading an ad shows nothing more.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
