/*
 * Keeps the last answers passed to set and turns them into JSON with getData. Before any call to
 * set, both states read UNKNOWN and the timestamp is zero.
 */
package com.calsavex.ads.consent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user's latest consent answers, which every ad request carries.
 */
public class ConsentManager {
    private ConsentState canCollect = ConsentState.UNKNOWN;
    private ConsentState gdprApplies = ConsentState.UNKNOWN;
    private String consentString = "";
    private long timestamp;

    public void set(ConsentState canCollect, ConsentState gdprApplies, String consentString, long timestampMillis) {
        this.canCollect = canCollect;
        this.gdprApplies = gdprApplies;
        this.consentString = consentString;
        this.timestamp = timestampMillis;
    }

    /**
     * The answers as sent in a request's "consent" section.
     */
    public JSONObject getData() throws JSONException {
        // States go out by their enum names, e.g. YES. The timestamp goes out as the plain
        // millisecond number that set was given.
        return new JSONObject()
                .put("canCollect", canCollect.name())
                .put("gdprApplies", gdprApplies.name())
                .put("consentString", consentString)
                .put("timestamp", timestamp);
    }
}
