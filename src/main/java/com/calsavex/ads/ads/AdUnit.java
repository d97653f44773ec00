/*
 * Turns one server ad description into a displayable unit. factory picks the subclass from "type"
 * and stamps the request id, and the constructor copies the subtype and the click, impression and
 * creative URLs. The caller sets a preload listener and calls preload, which either reports no
 * fill or fetches the creative. Afterwards getView or a subclass renders the ad, and the report
 * methods notify the listener and send beacons through RestApiHelper. An impression counts once
 * per unit; a click counts every time.
 */
package com.calsavex.ads.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calsavex.ads.Controller;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import onlineapi.RestApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the server sends it: {"type", "subtype", "data": {"clk", "imp", "ctv", "w", "h"}}.
 * preload() fetches its creative before it is offered for display.
 */
public abstract class AdUnit extends Ad {

    /**
     * Hears the outcome of preload().
     */
    public interface OnPreloadListener {
        void onLoaded();

        void onError();

        void onNoFill();
    }

    protected String subtype;
    protected String clickUrl;
    protected String impressionUrl;
    protected String creativeUrl;
    protected OnPreloadListener preloadListener;
    /**
     * Guards reportShown, so a view attached to a window again and again still counts as one
     * impression.
     */
    private boolean impressionSent;

    /**
     * "data" is required and throws when absent, while each URL falls back to an empty string when
     * missing.
     */
    AdUnit(JSONObject adJson) throws JSONException {
        subtype = adJson.optString("subtype");
        JSONObject data = adJson.getJSONObject("data");
        clickUrl = data.optString("clk");
        impressionUrl = data.optString("imp");
        creativeUrl = data.optString("ctv");
    }

    /**
     * Makes the unit of the ad's type, or returns null for a type it can't make. The offering
     * section is not used by these types. A malformed ad throws.
     */
    public static AdUnit factory(String requestId, JSONObject adJson, JSONObject offeringJson) throws JSONException {
        AdUnit unit;
        // A missing "type" throws JSONException rather than returning null.
        switch (adJson.getString("type")) {
            case "interstitial":
                unit = new Interstitial(adJson);
                break;
            case "infeed":
                unit = new Banner(adJson);
                break;
            case "feedinterstitial":
                unit = new FeedInterstitial(adJson);
                break;
            default:
                // Returns before the request id is set, so the caller gets null for this ad.
                return null;
        }
        unit.setRequestId(requestId);
        return unit;
    }

    /**
     * Sets the listener that hears the outcome of preload().
     */
    public void addPreloadListener(OnPreloadListener listener) {
        // Holds a single listener, so a second call replaces the first. It must be set before
        // preload, which calls it directly.
        preloadListener = listener;
    }

    /**
     * Fetches the creative: onLoaded once it is ready, onError if it fails, onNoFill for an ad
     * without a creative. Throws when the SDK has no context yet.
     */
    public void preload() throws DioSdkInternalException {
        // The context comes from Controller.init, so preload works once init has been called, even
        // before its reply arrives.
        Context context = Controller.getInstance().getContext();
        if (context == null) {
            throw new DioSdkInternalException("The SDK is not initialized");
        }
        // An ad whose "ctv" was missing or empty has nothing to fetch. No-fill is then reported
        // synchronously, on the caller's thread.
        if (creativeUrl.isEmpty()) {
            preloadListener.onNoFill();
        } else {
            fetch(context);
        }
    }

    /**
     * Preloads the image creative into Glide's cache.
     */
    protected void fetch(Context context) throws DioSdkInternalException {
        // Uses the application context, so the download is not tied to any screen. This only fills
        // Glide's cache for getView to use later.
        Glide.with(context).load(creativeUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                preloadListener.onError();
                // Returning false lets Glide continue its own handling after the listener has been
                // told.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                preloadListener.onLoaded();
                return false;
            }
        }).preload();
    }

    /**
     * The creative in an ImageView: shown once it is attached to a window, clicked on a tap.
     */
    public View getView(Context context) {
        // Each call makes a new view. Impressions still count once, because impressionSent is kept
        // on the unit, not the view.
        ImageView view = new ImageView(context);
        view.setAdjustViewBounds(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClicked(v.getContext());
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Fires on every attach, but reportShown ignores every call after the first.
                reportShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        // Glide ties this load to the view's lifecycle. A creative that preload already fetched is
        // served from the cache.
        Glide.with(view).load(creativeUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // A failed image load reports onFailedToShow, but the view is still returned and
                // stays empty.
                reportFailedToShow();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(view);
        return view;
    }

    /**
     * Reports onShown and calls the impression beacon, once per ad.
     */
    protected void reportShown() {
        if (impressionSent) {
            return;
        }
        impressionSent = true;
        if (eventListener != null) {
            eventListener.onShown(this);
        }
        // The beacon is called whether or not a listener is set.
        RestApiHelper.callBeacon(impressionUrl);
    }

    /**
     * Reports onClicked, calls the click beacon and follows the link.
     */
    protected void reportClicked(Context context) {
        // Unlike impressions, every tap reports again, calls the beacon again and follows the link
        // again.
        if (eventListener != null) {
            eventListener.onClicked(this);
        }
        RestApiHelper.callBeacon(clickUrl);
        RestApiHelper.redirect(context, clickUrl);
    }

    protected void reportFailedToShow() {
        if (eventListener != null) {
            eventListener.onFailedToShow(this);
        }
    }
}
