/*
 * Base type of every ad. It carries the placement and request ids the ad belongs to and the
 * listener for its display events. Subclasses decide how showAd makes the ad appear. close only
 * reports to the listener and is extended by types that own a screen.
 */
package com.calsavex.ads.ads;

import android.content.Context;

import com.calsavex.ads.listeners.AdEventListener;

/**
 * An ad of one request of one placement; its event listener hears what happens once it shows.
 */
public abstract class Ad {
    protected String placementId;
    protected String requestId;
    /**
     * May stay null, so every report checks it first.
     */
    protected AdEventListener eventListener;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public abstract void showAd(Context context);

    /**
     * Reports onClosed.
     */
    public void close() {
        if (eventListener != null) {
            eventListener.onClosed(this);
        }
    }
}
