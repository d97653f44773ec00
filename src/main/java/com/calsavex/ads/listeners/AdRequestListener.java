/*
 * Gets the AdProvider to load ads from, or a DIOError when the request yields none.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.exceptions.DIOError;

/**
 * Hears the outcome of AdRequest.requestAd.
 */
public interface AdRequestListener {
    void onAdReceived(AdProvider adProvider);

    void onNoAds(DIOError error);
}
