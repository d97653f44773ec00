/*
 * Ties a request id to its banner placement, so the view of the loaded ad can be fetched later
 * with the context given here.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.view.View;

import com.calsavex.ads.BannerPlacement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.InfeedAdInterface;

/**
 * Holds the view of the ad that one request of a banner placement loaded.
 */
public class BannerAdContainer {
    private Context context;
    private BannerPlacement placement;
    private String requestId;

    public BannerAdContainer(Context context, BannerPlacement placement, String requestId) {
        this.context = context;
        this.placement = placement;
        this.requestId = requestId;
    }

    /**
     * Null when the request has no loaded infeed ad.
     */
    public View getContainedView() {
        // The ad is looked up anew on every call, so each call runs getView again.
        Ad ad = placement.getLoadedAd(requestId);
        return ad instanceof InfeedAdInterface ? ((InfeedAdInterface) ad).getView(context) : null;
    }
}
