/*
 * Tracks one placement's ad requests by their ids. newAdRequest creates and registers a request.
 * The lookups later resolve a request id to the request or to the ad its provider loaded, and
 * return null at any missing step.
 */
package com.calsavex.ads;

import com.calsavex.ads.ads.Ad;

import java.util.HashMap;

/**
 * One of the app's placements; it keeps the requests made for it by their id.
 */
public class Placement {
    protected String placementId;
    /**
     * Entries are only ever added here, never removed, so every request made stays reachable by
     * its id.
     */
    private final HashMap<String, AdRequest> adRequests = new HashMap<>();

    public Placement(String placementId) {
        this.placementId = placementId;
    }

    public AdRequest newAdRequest() {
        AdRequest adRequest = new AdRequest(placementId);
        // Keyed by the request's own id, so two requests with the same id would leave only the
        // later one.
        adRequests.put(adRequest.getId(), adRequest);
        return adRequest;
    }

    /**
     * Null for an id this placement did not make.
     */
    public AdRequest getAdRequestById(String requestId) {
        return adRequests.get(requestId);
    }

    /**
     * The ad that the request's provider loaded, or null while there is none.
     */
    public Ad getLoadedAd(String requestId) {
        AdRequest adRequest = adRequests.get(requestId);
        // A null at either step, an unknown request or no provider yet, gives null rather than
        // throwing.
        AdProvider adProvider = adRequest == null ? null : adRequest.getAdProvider();
        return adProvider == null ? null : adProvider.getAd();
    }
}
