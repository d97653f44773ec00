/*
 * Gets either the loaded Ad or a DIOError saying why none loaded.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.exceptions.DIOError;

/**
 * Hears the outcome of AdProvider.loadAd.
 */
public interface AdLoadListener {
    void onLoaded(Ad ad);

    void onFailedToLoad(DIOError error);
}
