/*
 * Wraps a "feedinterstitial" ad from the server. All loading, display and reporting come from
 * AdUnit, and showAd does nothing because the view from getView displays the ad.
 */
package com.calsavex.ads.ads;

import android.content.Context;

import com.calsavex.ads.ads.supers.FeedInterstittialAdInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad of a feed interstitial placement, shown through getView.
 */
public class FeedInterstitial extends AdUnit implements FeedInterstittialAdInterface {
    FeedInterstitial(JSONObject adJson) throws JSONException {
        super(adJson);
    }

    /**
     * Nothing to do: the ad shows once its view is added to a layout.
     */
    @Override
    public void showAd(Context context) {
    }
}
