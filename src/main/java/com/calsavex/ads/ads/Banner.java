/*
 * Wraps an "infeed" ad from the server in AdUnit's image view. It adds only the Position enum and
 * an empty showAd, because the view from getView shows the ad once it is attached.
 */
package com.calsavex.ads.ads;

import android.content.Context;

import com.calsavex.ads.ads.supers.InfeedAdInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The infeed ad of banner, medium rectangle and infeed placements, shown through getView.
 */
public class Banner extends AdUnit implements InfeedAdInterface {

    /**
     * Where on the screen the ad is placed; a request sends it as "pos".
     */
    public enum Position {
        /**
         * The only position defined. getValue gives the string that is sent.
         */
        ABOVE_THE_FOLD("above");

        private final String value;

        Position(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    Banner(JSONObject adJson) throws JSONException {
        super(adJson);
    }

    /**
     * Nothing to do: the ad shows once its view is added to a layout.
     */
    @Override
    public void showAd(Context context) {
    }
}
