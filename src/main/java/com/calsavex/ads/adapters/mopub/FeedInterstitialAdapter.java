/*
 * Serves a feed interstitial through a MoPub banner slot. loadBanner reads a placement id and a
 * numeric position from server extras, forwards MoPub's consent answers and calls requestAd once
 * the controller is initialized. requestAd clears the controller's stored container, then runs the
 * request, provider load and load callbacks; on a matching load it builds an ad view, gets the
 * FeedInterstitialPlacement's container for the request id and position, stores that container on
 * the controller and hands the view to MoPub. Show, click and show-failure events for this
 * placement are forwarded, and onInvalidate closes the loaded ad found by requestId.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.Controller;
import com.calsavex.ads.FeedInterstitialPlacement;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.FeedInterstittialAdInterface;
import com.calsavex.ads.consent.ConsentState;
import com.calsavex.ads.containers.FeedInterstitialContainer;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdLoadListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Date;
import java.util.Map;

public class FeedInterstitialAdapter extends CustomEventBanner {
    /**
     * Set in loadBanner before requestAd runs; requestAd reads it.
     */
    private Controller controller;
    /**
     * From the "placementid" server extra; filters each callback to this slot.
     */
    private String placementId;
    /**
     * Last loaded ad that passed the type check; cleared by onInvalidate.
     */
    private Ad ad;
    /**
     * Id of the latest AdRequest; passed to getContainer and used by onInvalidate to find the
     * loaded ad.
     */
    private String requestId;
    /**
     * Parsed from the "position" server extra before any request and passed to getContainer along
     * with the request id.
     */
    int position;

    /**
     * If the controller returns no placement, nothing is requested and the listener gets no call.
     */
    private void requestAd(final CustomEventBannerListener listener, final Context context) {

        // Drops any container from an earlier load, so the controller holds none until this
        // request loads successfully.
        Controller.getInstance().setStoredContainer(null);

        try {
            final Placement placement = controller.getPlacement(placementId);
            if(placement != null) {
                AdRequest adRequest = placement.newAdRequest();
                // Stored before requestAd so callbacks and onInvalidate use this request's id.
                requestId = adRequest.getId();
                adRequest.setAdRequestListener(new AdRequestListener() {

                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onLoaded(Ad a) {
                                // Ads that are not FeedInterstittialAdInterface end here with no
                                // listener call.
                                if(!(a instanceof FeedInterstittialAdInterface)) {
                                    return;
                                }
                                ad = a;

                                if (ad.getPlacementId().equals(placementId)) {
                                    // The view is created before the container lookup. It is
                                    // reported as loaded once the container is stored; if the
                                    // lookup throws, INTERNAL_ERROR is reported instead.
                                    RelativeLayout adView = FeedInterstitialContainer.getAdView(context);
                                    try {
                                        // The cast expects the placement id to name a feed
                                        // interstitial placement; it is looked up again through
                                        // the singleton.
                                        FeedInterstitialPlacement dioFeedInterstitialPlacement = (FeedInterstitialPlacement)Controller.getInstance().getPlacement(placementId);

                                        FeedInterstitialContainer container = dioFeedInterstitialPlacement.getContainer(context, requestId, position);
                                        // The container is stored on the controller before
                                        // onBannerLoaded, so it is already in place when MoPub
                                        // receives the view.
                                        Controller.getInstance().setStoredContainer(container);
                                        listener.onBannerLoaded(adView);

                                    } catch (DioSdkException e) {
                                        e.printStackTrace();
                                        listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                    }
                                }
                                // Attached even when the placement did not match; each handler
                                // forwards only events for this placementId, and close and
                                // completion are dropped.
                                ad.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onShown(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            listener.onBannerImpression();
                                        }
                                    }

                                    @Override
                                    public void onClicked(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            listener.onBannerClicked();
                                        }
                                    }

                                    @Override
                                    public void onClosed(Ad ad) {

                                    }

                                    @Override
                                    public void onAdCompleted(Ad ad) {
                                    }

                                    @Override
                                    public void onFailedToShow(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            // A show failure after loading is reported as a banner
                                            // failure.
                                            listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailedToLoad(DIOError error) {
                                // Every load error maps to NETWORK_NO_FILL, whatever the DIOError
                                // holds.
                                listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                            }

                        });

                        try {
                            // Called after the load listener is set, so the result has a listener
                            // to reach.
                            adProvider.loadAd();
                        } catch (DioSdkException e) {
                            // A synchronous throw from loadAd is reported as a configuration
                            // error.
                            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                        }
                    }
                    @Override
                    public void onNoAds(DIOError dioError) {
                        listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }

                });
                // Starts the request only after its listener is set.
                adRequest.requestAd();
            }
        } catch (DioSdkException e) {
            // Reached when getPlacement or newAdRequest throws; the message is also logged.
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.feedinter", e.getLocalizedMessage());
        }
    }

    @Override
    protected void loadBanner(final Context context, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, Map<String, String> serverExtras) {

        try {
            // A missing "placementid" yields null and does not throw.
            placementId = serverExtras.get("placementid");
            // parseInt throws for a missing or non-numeric "position". The listener then gets
            // INTERNAL_ERROR and nothing is requested.
            position = Integer.parseInt(serverExtras.get("position"));
        } catch (Exception e) {
            e.printStackTrace();
            customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        controller = Controller.getInstance();



        // Each stays UNKNOWN only if its query is not reached or throws; a throw in gdprApplies
        // leaves collection set and applicability UNKNOWN.
        ConsentState collectionConsentState = ConsentState.UNKNOWN;
        ConsentState applicabilityConsentState = ConsentState.UNKNOWN;

        try {
            collectionConsentState = MoPub.getPersonalInformationManager().canCollectPersonalInformation()? ConsentState.YES: ConsentState.NO;
            applicabilityConsentState = MoPub.getPersonalInformationManager().gdprApplies()? ConsentState.YES: ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Consent is pushed on every load, before the initialization check, stamped with the
        // current time in milliseconds.
        controller.getConsentManager().set(collectionConsentState, applicabilityConsentState, "", new Date().getTime());

        // As in the other adapters, an uninitialized SDK is reported to MoPub as INTERNAL_ERROR.
        if(!controller.isInitialized()) {
            Log.d("dio.adapters.feedinter", "Controller not initialized! ");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else {
            // The mediation platform is set before the request starts.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
            requestAd(customEventBannerListener, context);
        }

    }


    /**
     * Drops the ad, removes this placement's init listener, and closes the ad found through the
     * stored requestId, if it loaded one.
     */
    @Override
    protected void onInvalidate() {
        ad = null;
        // Keyed by placementId; removing an absent key leaves the map unchanged.
        DioSdkInitListener.getInstance().removeListener(placementId);
        try {
            // Null while the request has no loaded ad, e.g. before a response or after a no-fill.
            Ad loadedAd = Controller.getInstance().getPlacement(placementId).getLoadedAd(requestId);
            if (loadedAd != null) {
                loadedAd.close();
            }
        } catch (DioSdkException e) {
            // Lookup failures are only logged; MoPub is not told.
            Log.e("dio.adapters.feedinter", e.getLocalizedMessage());
        }
    }
}
