/*
 * Runs a full-screen ad for a MoPub interstitial slot. loadInterstitial reads the placement id,
 * forwards MoPub's consent answers and calls requestInterstitial once the controller is
 * initialized. requestInterstitial chains request, provider load and load callbacks, keeps the
 * loaded ad in ad and reports it loaded when its placement matches; MoPub later calls
 * showInterstitial, which shows that ad with the controller's context. Show, click, close and
 * show-failure events are forwarded, and onInvalidate only drops the ad and removes the init
 * listener.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.Controller;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.consent.ConsentState;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdEventListener;
import com.calsavex.ads.listeners.AdLoadListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Date;
import java.util.Map;

public class InterstitialAdapter extends CustomEventInterstitial {
    /**
     * Set in loadInterstitial; supplies the context showInterstitial passes to showAd.
     */
    private Controller controller;
    private String placementId;
    /**
     * Set in onLoaded and read by showInterstitial, so showInterstitial expects a load to have
     * happened with no onInvalidate since.
     */
    private Ad ad;


    /**
     * Keeps no request id, so onInvalidate has no loaded ad to close. If no placement is returned,
     * nothing is requested and the listener gets no call.
     */
    private void requestInterstitial(final CustomEventInterstitialListener listener) {

        try {
            final Placement placement = controller.getPlacement(placementId);
            if(placement != null) {
                AdRequest adRequest = placement.newAdRequest();
                adRequest.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onLoaded(Ad a) {
                                // There is no type check here: any loaded ad is stored, even one
                                // for another placement.
                                ad = a;

                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onInterstitialLoaded();
                                }
                                // Attached even when the placement did not match; each handler
                                // forwards only events for this placementId.
                                ad.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onShown(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            listener.onInterstitialShown();
                                        }
                                    }

                                    @Override
                                    public void onClicked(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            listener.onInterstitialClicked();
                                        }
                                    }

                                    @Override
                                    public void onClosed(Ad ad) {
                                        // Close maps to MoPub's dismissed call; completion below
                                        // is not forwarded.
                                        if(ad.getPlacementId().equals(placementId)) {
                                            listener.onInterstitialDismissed();
                                        }
                                    }

                                    @Override
                                    public void onAdCompleted(Ad ad) {
                                    }

                                    @Override
                                    public void onFailedToShow(Ad ad) {
                                        if(ad.getPlacementId().equals(placementId)) {
                                            // Show failures map to UNSPECIFIED, not the
                                            // INTERNAL_ERROR used for init failures.
                                            listener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailedToLoad(DIOError error) {
                                // Every load error maps to NETWORK_NO_FILL, whatever the DIOError
                                // holds.
                                listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                            }

                        });

                        try {
                            // Called after the load listener is set, so the result has a listener
                            // to reach.
                            adProvider.loadAd();
                        } catch (DioSdkException e) {
                            // A synchronous throw from loadAd is reported as a configuration
                            // error.
                            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                        }
                    }

                    @Override
                    public void onNoAds(DIOError dioError) {
                        listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }

                });
                // Starts the request only after its listener is set.
                adRequest.requestAd();
            }
        } catch (DioSdkException e) {
            // Reached when getPlacement or newAdRequest throws; the message is also logged.
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.inter", e.getLocalizedMessage());
        }
    }

    @Override
    protected void loadInterstitial(final Context context, final CustomEventInterstitialListener customEventInterstitialListener,
                                    final Map<String, Object> localExtras, Map<String, String> serverExtras) {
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

        // When not initialized, this logs and reports INTERNAL_ERROR.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.inter", "Controller not initialized! ");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else {
            // The mediation platform is set before the request starts.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
            requestInterstitial(customEventInterstitialListener);
        }

    }

    @Override
    protected void showInterstitial() {
        // Uses the controller's context, not the context MoPub passed to loadInterstitial.
        ad.showAd(controller.getContext());
    }

    @Override
    protected void onInvalidate() {
        ad = null;
        // Keyed by placementId; removing an absent key leaves the map unchanged.
        DioSdkInitListener.getInstance().removeListener(placementId);
    }

}
