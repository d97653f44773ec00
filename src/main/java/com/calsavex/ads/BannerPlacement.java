/*
 * A placement whose getBanner builds a new BannerAdContainer for this placement and the given
 * banner id and returns the contained view, which may be null.
 */
package com.calsavex.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import com.calsavex.ads.containers.BannerAdContainer;

public class BannerPlacement extends Placement {
    public BannerPlacement(String placementId) {
        super(placementId);
    }

    @Nullable
    public View getBanner(Context context, String bannerId) {
        BannerAdContainer bannerHolder = new BannerAdContainer(context, this, bannerId);
        return bannerHolder.getContainedView();
    }
}
