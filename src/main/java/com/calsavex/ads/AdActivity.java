/*
 * Hosts a full-screen ad. It reads a placement id and a request id from its intent and looks up,
 * through Controller, the ad that request loaded. It then hands itself to the interstitial's
 * render to build its content. Back is routed to the ad's close, so the ad, not the activity,
 * finishes the screen and reports it closed.
 */
package com.calsavex.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.Interstitial;

/**
 * The SDK's full-screen ad screen: shows the interstitial loaded for the request named in the
 * intent, and finishes at once when there is none.
 */
public class AdActivity extends Activity {
    public static final String EXTRA_PLACEMENT_ID = "placementId";
    public static final String EXTRA_REQUEST_ID = "requestId";

    private Interstitial ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Ad loaded = null;
        // getPlacement throws for an unknown placement id. That case, like a request with no
        // loaded ad, leaves loaded null.
        try {
            loaded = Controller.getInstance().getPlacement(getIntent().getStringExtra(EXTRA_PLACEMENT_ID))
                    .getLoadedAd(getIntent().getStringExtra(EXTRA_REQUEST_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A loaded ad of any other type also ends the screen at once.
        if (loaded instanceof Interstitial) {
            ad = (Interstitial) loaded;
            ad.render(this);
        } else {
            finish();
        }
    }

    /**
     * Back closes the ad, as its close button does.
     */
    @Override
    public void onBackPressed() {
        if (ad != null) {
            // Interstitial.close finishes this activity itself and reports onClosed, so super is
            // not called here.
            ad.close();
        } else {
            super.onBackPressed();
        }
    }
}
