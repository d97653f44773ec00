/*
 * Binds the ad loaded for one request of an infeed placement into a RelativeLayout. getAdView
 * makes the empty layout, and bindTo looks the ad up by request id each time it runs, so it can be
 * called again on the same layout.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.InfeedPlacement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.InfeedAdInterface;

/**
 * Binds the ad that one request of an infeed placement loaded to a view of the app's.
 */
public class InfeedAdContainer {
    private Context context;
    private InfeedPlacement placement;
    private String requestId;

    public InfeedAdContainer(Context context, InfeedPlacement placement, String requestId) {
        this.context = context;
        this.placement = placement;
        this.requestId = requestId;
    }

    /**
     * A new, empty view to bind an ad to.
     */
    public static RelativeLayout getAdView(Context context) {
        return new RelativeLayout(context);
    }

    /**
     * Puts the ad's view into adView; leaves adView as it is when the request has no loaded
     * infeed ad.
     */
    public void bindTo(RelativeLayout adView) {
        Ad ad = placement.getLoadedAd(requestId);
        if (ad instanceof InfeedAdInterface) {
            // Old children are cleared first, so binding a reused layout again, e.g. a recycled
            // row, leaves just one ad view in it.
            adView.removeAllViews();
            // Full width but only the ad's own height, unlike the feed interstitial, which fills
            // both ways.
            adView.addView(((InfeedAdInterface) ad).getView(context), new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
