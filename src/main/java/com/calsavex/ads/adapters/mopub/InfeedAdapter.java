/*
 * Fills a MoPub banner slot with an in-feed ad. loadBanner reads the placement id, forwards
 * MoPub's consent answers and calls requestInfeed once the controller is initialized.
 * requestInfeed creates an AdRequest, keeps its id and, on a matching load, builds a view from the
 * controller's context, binds the InfeedPlacement's container for this request to it and passes
 * the view to MoPub. Show, click and show-failure events for this placement are forwarded, and
 * onInvalidate closes the loaded ad found by requestId.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.Controller;
import com.calsavex.ads.InfeedPlacement;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.consent.ConsentState;
import com.calsavex.ads.containers.InfeedAdContainer;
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

public class InfeedAdapter extends CustomEventBanner {

    /**
     * Set in loadBanner before requestInfeed runs; also supplies the context used for the view.
     */
    private Controller controller;
    private String placementId;
    /**
     * Last loaded ad that passed the type check; cleared by onInvalidate.
     */
    private Ad ad;
    /**
     * Id of the latest AdRequest; onInvalidate uses it to find the loaded ad.
     */
    private String requestId;

    /**
     * Takes no Context; the view is built from controller.getContext() instead of the context
     * MoPub passed to loadBanner. If no placement is returned, nothing is requested and the
     * listener gets no call.
     */
    private void requestInfeed(final CustomEventBannerListener listener) {
        try {
            final Placement placement = controller.getPlacement(placementId);
            if(placement != null) {
                // Final so the callbacks can read this request's id directly.
                final AdRequest adRequest = placement.newAdRequest();
                requestId = adRequest.getId();
                adRequest.setAdRequestListener(new AdRequestListener() {

                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {

                            @Override
                            public void onLoaded(Ad a) {
                                // Ads that are not InfeedAdInterface end here with no listener
                                // call.
                                if (!(a instanceof InfeedAdInterface)) {
                                    return;
                                }
                                ad = a;
                                if (ad.getPlacementId().equals(placementId)) {
                                    // The placement captured at request time is cast to
                                    // InfeedPlacement, and its container for this request's id is
                                    // bound to the new view before MoPub receives it.
                                    RelativeLayout adView = InfeedAdContainer.getAdView(controller.getContext());
                                    ((InfeedPlacement) placement).getInfeedContainer(controller.getContext(), adRequest.getId()).bindTo(adView);
                                    listener.onBannerLoaded(adView);
                                }
                                // Attached even when the placement did not match; each handler
                                // forwards only events for this placementId, and close and
                                // completion are dropped.
                                ad.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onShown(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            listener.onBannerImpression();
                                        }
                                    }

                                    @Override
                                    public void onClicked(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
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
                                        if (ad.getPlacementId().equals(placementId)) {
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
            Log.e("dio.adapters.infeed", e.getLocalizedMessage());
        }
    }

    @Override
    protected void loadBanner(final Context context, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // A missing key yields null, which is then used as the placement id.
        placementId = serverExtras.get("placementid");
        controller = Controller.getInstance();

        // Each stays UNKNOWN only if its query is not reached or throws.
        ConsentState collectionConsentState = ConsentState.UNKNOWN;
        ConsentState applicabilityConsentState = ConsentState.UNKNOWN;

        try {
            collectionConsentState = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            applicabilityConsentState = MoPub.getPersonalInformationManager().gdprApplies() ? ConsentState.YES : ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Consent is pushed on every load, before the initialization check, with the current time
        // in milliseconds.
        controller.getConsentManager().set(collectionConsentState, applicabilityConsentState, "", new Date().getTime());

        // When not initialized, this reports INTERNAL_ERROR and returns.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.infeed", "Controller not initialized! ");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        } else {
            // The mediation platform is set before the request starts.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
            requestInfeed(customEventBannerListener);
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
            Log.e("dio.adapters.infeed", e.getLocalizedMessage());
        }
    }
}
