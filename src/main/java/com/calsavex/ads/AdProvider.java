/*
 * Tries a queue of ad units one at a time until one preloads, then reports that unit or a final
 * failure to a single load listener. loadAd may run only once; it starts loadNextAd, which polls
 * the head unit, attaches a preload listener and calls preload. An error, no fill or thrown
 * internal exception moves on to the next unit while any remain. When none remain, the listener
 * gets ErrorNoAds, ErrorNoFill or ErrorMisc according to the last unit's outcome.
 */
package com.calsavex.ads;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.AdLoadListener;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The class, which provide any ad unit to request a display to the user
 */

public class AdProvider {
    public static final String TAG = "AdProvider";

    /**
     * Holds the caller's list itself, and every attempt removes one unit, so getNumberOfAds counts
     * only untried units.
     */
    private Queue<AdUnit> adQueue;
    /**
     * The unit being preloaded or loaded; after every unit fails it still points at the last one
     * tried, and it is null if the list was empty.
     */
    private AdUnit currentAd;
    private boolean loadStarted = false;
    private AdLoadListener loadListener;

    /**
     * Set this before loadAd: each callback checks for null and drops the outcome when no listener
     * is set.
     */
    public void setAdLoadListener(@NonNull AdLoadListener listener) {
        this.loadListener = listener;
    }

    public AdProvider(LinkedList<AdUnit> ads) {
        adQueue = ads;
    }

    private void loadNextAd() {
        // On an empty queue poll gives null, which leads to the ErrorMisc branch at the end.
        currentAd = adQueue.poll();
        if (currentAd != null) {
            currentAd.addPreloadListener(new AdUnit.OnPreloadListener() {
                @Override
                public void onError() {
                    // Only the last unit's error reaches the listener; for example, with three
                    // units where two fail and the third loads, the listener sees only onLoaded.
                    if (adQueue.isEmpty()) {
                        if (loadListener != null) {
                            loadListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorNoAds, "No ads"));
                        }
                    } else {
                        loadNextAd();
                    }
                }

                @Override
                public void onNoFill() {
                    if (adQueue.isEmpty()) {
                        if (loadListener != null) {
                            loadListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorNoFill, "No fill"));
                            // The no-fill message is logged only when a listener is present.
                            Controller.getInstance().logMessage("No fill. ", Log.DEBUG, TAG);
                        }
                    } else {
                        loadNextAd();
                    }
                }

                @Override
                public void onLoaded() {
                    Controller.getInstance().logMessage("Ad loaded. ", Log.DEBUG, TAG);
                    if (loadListener != null) {
                        loadListener.onLoaded(currentAd);
                    }
                }
            });

            try {
                Controller.getInstance().logMessage("Loading ad.... ", Log.DEBUG, TAG);
                currentAd.preload();
            } catch (DioSdkInternalException e) {
                // A unit that can't start preloading gives way to the next one, as an error does.
                if (!adQueue.isEmpty()) {
                    loadNextAd();
                } else if (loadListener != null) {
                    loadListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorMisc, "Error loading ad"));
                }
            }
        } else {
            if (loadListener != null) {
                loadListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorMisc, "Error loading ad"));
            }
        }
    }

    public void loadAd() throws DioSdkException {
        // A second call notifies the listener and then throws, even when the first load failed.
        if (loadStarted) {
            if (loadListener != null) {
                loadListener.onFailedToLoad(new DIOError(DioErrorCode.ErrorLoadingProviderMoreThanOnce,
                        "Loading an AdProvider more than once is not allowed"));
            }
            throw new DioSdkException("Loading an AdProvider more than once is not allowed");
        }

        // Set before loading starts, so a call made from inside a listener callback is refused as
        // well.
        loadStarted = true;

        loadNextAd();
    }

    public AdUnit getAd() {
        return currentAd;
    }

    public int getNumberOfAds() {
        return adQueue.size();
    }
}
