package com.calsavex.ads.listeners;

import org.json.JSONObject;

/**
 * Hears the ad server's answer, on the main thread.
 */
public interface ServiceResponseListener {
    /**
     * The reply holds the section asked for.
     */
    void onSuccessResponse(JSONObject response);

    /**
     * The server answered without that section.
     */
    void onErrorResponse(String placementId, String errorMessage);

    /**
     * The call itself failed.
     */
    void onError(String placementId, String errorMessage);
}
