/*
 * Shows a feed interstitial in a layout made before the ad is known. getAdView returns an empty
 * RelativeLayout whose attach listener, on each attach to a window, fetches the container the
 * Controller has stored and, if the layout has no child yet, lets it bind its ad. bindTo looks the
 * ad up by request id and adds its view to fill the layout both ways. A container must therefore
 * be stored in the Controller before the view is attached, or the layout stays empty until a later
 * attach.
 */
package com.calsavex.ads.containers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.FeedInterstitialPlacement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.FeedInterstittialAdInterface;

/**
 * Holds the ad that one request of a feed interstitial placement loaded.
 */
public class FeedInterstitialContainer {
    private Context context;
    private FeedInterstitialPlacement placement;
    private String requestId;

    public FeedInterstitialContainer(Context context, FeedInterstitialPlacement placement, String requestId) {
        this.context = context;
        this.placement = placement;
        this.requestId = requestId;
    }

    /**
     * A new view, made before its container: when it is first attached to a window it shows the
     * ad of the container that the Controller stores.
     */
    public static RelativeLayout getAdView(Context context) {
        final RelativeLayout adView = new RelativeLayout(context);
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                FeedInterstitialContainer container = Controller.getInstance().getStoredContainer();
                // The child count check keeps a detach and reattach from adding a second ad view.
                if (container != null && adView.getChildCount() == 0) {
                    container.bindTo(adView);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return adView;
    }

    private void bindTo(RelativeLayout adView) {
        Ad ad = placement.getLoadedAd(requestId);
        if (ad instanceof FeedInterstittialAdInterface) {
            adView.addView(((FeedInterstittialAdInterface) ad).getView(context), new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
