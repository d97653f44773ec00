/*
 * Placement for feed interstitials that hands out a container bound to itself for a given request.
 */
package com.calsavex.ads;

import android.content.Context;

import com.calsavex.ads.containers.FeedInterstitialContainer;

public class FeedInterstitialPlacement extends Placement {
    public FeedInterstitialPlacement(String placementId) {
        super(placementId);
    }

    /**
     * position is the feed position that the ad takes; the ad's view does not depend on it.
     */
    public FeedInterstitialContainer getContainer(Context context, String requestId, int position) {
        // Every call builds a new container bound to this placement and the given request id;
        // nothing is cached here.
        return new FeedInterstitialContainer(context, this, requestId);
    }
}
