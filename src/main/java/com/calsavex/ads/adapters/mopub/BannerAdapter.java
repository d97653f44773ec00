/*
 * Connects a MoPub banner slot to the ad SDK's Controller. loadBanner reads the placement id from
 * server extras, passes MoPub's consent answers to the consent manager and, once the controller is
 * initialized, calls requestBanner. requestBanner creates an AdRequest, keeps its id and chains
 * listeners: the request listener sets a load listener on the provider and calls loadAd, and the
 * load listener turns the loaded ad into a view through the BannerPlacement and hands it to MoPub.
 * Show, click and show-failure events are then forwarded for this placement, and onInvalidate uses
 * placementId and requestId to close the loaded ad.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.BannerPlacement;
import com.calsavex.ads.Controller;
import com.calsavex.ads.Placement;
import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.supers.InfeedAdInterface;
import com.calsavex.ads.consent.ConsentState;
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

public class BannerAdapter extends CustomEventBanner {
    /**
     * Set in loadBanner before requestBanner runs; requestBanner reads it, so requestBanner must
     * not be called first.
     */
    private Controller controller;
    /**
     * Taken from the "placementid" server extra; used for every lookup and to filter each ad
     * callback to this slot.
     */
    private String placementId;
    /**
     * Last loaded ad that passed the type check; cleared by onInvalidate.
     */
    private Ad ad;
    /**
     * Id of the most recent AdRequest; used to build the banner view and, in onInvalidate, to find
     * the loaded ad to close.
     */
    private String requestId;

    /**
     * Works through callbacks: requestAd leads to onAdReceived or onNoAds, and the provider's
     * loadAd leads to onLoaded or onFailedToLoad. If the controller returns no placement, nothing
     * is requested and the listener gets no call.
     */
    private void requestBanner(final CustomEventBannerListener listener, final Context context) {

        try {
            final Placement placement = controller.getPlacement(placementId);
            if(placement != null) {
                AdRequest adRequest = placement.newAdRequest();
                // Stored before requestAd so the callbacks and onInvalidate see the id of this
                // request.
                requestId = adRequest.getId();
                adRequest.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onLoaded(Ad a) {
                                // Ads that are not InfeedAdInterface end here with no listener
                                // call, so MoPub gets neither loaded nor failed for them.
                                if(!(a instanceof InfeedAdInterface)) {
                                    return;
                                }
                                ad = a;
                                // An ad for another placement is still kept in ad and gets the
                                // event listener below, but causes no loaded or failed call.
                                if (ad.getPlacementId().equals(placementId)) {
                                    BannerPlacement bannerPlacement = null;
                                    try {
                                        // The placement is looked up again through the singleton
                                        // and cast; a DioSdkException leaves bannerPlacement null,
                                        // which leads to INTERNAL_ERROR below.
                                        bannerPlacement = (BannerPlacement)Controller.getInstance().getPlacement(placementId);
                                    } catch (DioSdkException e) {
                                        e.printStackTrace();
                                    }
                                    if(bannerPlacement != null) {
                                        // The view is built for the stored requestId of this
                                        // request.
                                        View bannerView = bannerPlacement.getBanner(context, requestId);
                                        if (bannerView != null) {
                                            listener.onBannerLoaded(bannerView);
                                        } else {
                                            listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                        }

                                    } else {
                                        listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                    }
                                }
                                // Attached whether or not the placement matched; each handler
                                // forwards only events whose ad has this placementId, and close
                                // and completion are not forwarded.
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
                                            // A show failure after a successful load is also
                                            // reported to MoPub as a banner failure.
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
                            // Called only after the load listener is set, so the load result has a
                            // listener to reach.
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
                // The request starts only after its listener is in place.
                adRequest.requestAd();
            }

        } catch (DioSdkException e) {
            // Reached when getPlacement or newAdRequest throws; the message is also logged.
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.banner", e.getLocalizedMessage());
        }
    }

    @Override
    protected void loadBanner(final Context context, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // A missing key yields null, which is then used as the placement id.
        placementId = serverExtras.get("placementid");

        controller = Controller.getInstance();



        // Each stays UNKNOWN only if its query is not reached or throws; if
        // canCollectPersonalInformation succeeds and gdprApplies throws, collection is YES or NO
        // while applicability stays UNKNOWN.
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

        // When not initialized, this reports INTERNAL_ERROR and returns.
        if(!controller.isInitialized()) {
            Log.d("dio.adapters.banner", "Controller not initialized! ");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        } else {
            // The mediation platform is set before the request so the controller knows MoPub
            // drives this load.
            controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
            requestBanner(customEventBannerListener, context);
        }

    }

    /**
     * Drops the ad, removes this placement's init listener, and closes the ad reached through the
     * stored requestId, if it loaded one.
     */
    @Override
    protected void onInvalidate() {
        ad = null;
        // Uses placementId as the key; if nothing is registered under it, the map is left
        // unchanged.
        DioSdkInitListener.getInstance().removeListener(placementId);
        try {
            // Null while the request has no loaded ad, e.g. before a response or after a no-fill.
            Ad loadedAd = Controller.getInstance().getPlacement(placementId).getLoadedAd(requestId);
            if (loadedAd != null) {
                loadedAd.close();
            }
        } catch (DioSdkException e) {
            // Lookup failures are only logged; MoPub is not told.
            Log.e("dio.adapters.banner", e.getLocalizedMessage());
        }
    }
}
