/*
 * Each callback gets the Ad it concerns, so one listener can serve several ads.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;

/**
 * Hears what happens to an ad once it is shown.
 */
public interface AdEventListener {
    void onShown(Ad ad);

    void onClicked(Ad ad);

    void onClosed(Ad ad);

    /**
     * A video ad played to its end.
     */
    void onAdCompleted(Ad ad);

    void onFailedToShow(Ad ad);
}
