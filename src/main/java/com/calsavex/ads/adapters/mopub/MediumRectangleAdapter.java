/*
 * Connects MoPub's banner custom-event hooks to the Controller's placement and request API so that
 * a medium-rectangle view can be served through MoPub mediation. loadBanner reads the placement id
 * from the server extras, copies MoPub's personal-information consent into the Controller's
 * consent manager, and hands off to requestBanner once the Controller reports it is initialized.
 * requestBanner chains three listeners: one on the request, one on the returned provider, and one
 * on the loaded ad. Each outcome becomes a CustomEventBannerListener call. The placementId,
 * requestId and ad fields are shared by these callbacks and by onInvalidate, which clears the ad
 * and closes whatever the stored request loaded.
 */
package com.calsavex.ads.adapters.mopub;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.calsavex.ads.AdProvider;
import com.calsavex.ads.AdRequest;
import com.calsavex.ads.Controller;
import com.calsavex.ads.MediumRectanglePlacement;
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

public class MediumRectangleAdapter extends CustomEventBanner {
    /**
     * Set from the "placementid" server extra in loadBanner. Every ad callback compares the ad's
     * placement id against it, and onInvalidate uses it to look up the placement and detach the
     * init listener.
     */
    private String placementId;
    /**
     * Id of the latest AdRequest. onLoaded uses it to ask for the matching view, and onInvalidate
     * uses it to find the loaded ad to close.
     */
    private String requestId;
    /**
     * Holds the last loaded ad that passed the infeed check. onInvalidate sets it back to null.
     */
    private Ad ad;
    private Controller controller;

    /**
     * Looks up the placement and starts a request on it. A null placement ends the call without
     * any listener callback.
     */
    private void requestBanner(final CustomEventBannerListener listener, final Context context) {
        try {
            Placement placement = controller.getPlacement(placementId);
            if (placement != null) {
                AdRequest request = placement.newAdRequest();
                // Stored before requestAd so that the view lookup in onLoaded can refer to this
                // request.
                requestId = request.getId();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onLoaded(Ad baseAd) {
                                // An ad that is not an InfeedAdInterface is dropped here, so MoPub
                                // gets neither a load nor a failure for it.
                                if ( !(baseAd instanceof InfeedAdInterface) ) {
                                    // Not an infeed ad.
                                    return;
                                }
                                ad = baseAd;
                                // Only an ad whose placement id matches the server extra produces
                                // a load or failure callback. The event listener below is attached
                                // in either case.
                                if (ad.getPlacementId().equals(placementId)) {
                                    MediumRectanglePlacement mediumRectanglePlacement = null;
                                    try {
                                        // The placement is fetched again and cast, because
                                        // getMediumRectangle exists only on
                                        // MediumRectanglePlacement. A DioSdkException here is
                                        // printed and leaves the variable null, which leads to the
                                        // INTERNAL_ERROR branch.
                                        mediumRectanglePlacement = (MediumRectanglePlacement) Controller.getInstance().getPlacement(placementId);
                                    } catch (DioSdkException e) {
                                        e.printStackTrace();
                                    }
                                    if (mediumRectanglePlacement != null) {
                                        // The view is built for the stored requestId. A null view
                                        // is reported as INTERNAL_ERROR instead of a load.
                                        View view = mediumRectanglePlacement.getMediumRectangle(context, requestId);
                                        if (view != null) {
                                            listener.onBannerLoaded(view);
                                        } else {
                                            listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                        }
                                    } else {
                                        listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                    }
                                }
                                // Maps ad events to banner callbacks: a click becomes
                                // onBannerClicked, shown becomes onBannerImpression, and a failure
                                // to show becomes onBannerFailed. Completion and close report
                                // nothing.
                                ad.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onAdCompleted(Ad ad) {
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
                                    public void onFailedToShow(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                                        }
                                    }

                                    @Override
                                    public void onShown(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            listener.onBannerImpression();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailedToLoad(DIOError dioError) {
                                // Every provider load failure is reported as NETWORK_NO_FILL,
                                // whatever the DIOError says.
                                listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                            }
                        });
                        try {
                            adProvider.loadAd();
                        } catch (DioSdkException e) {
                            // A DioSdkException while starting the load is reported as a
                            // configuration error, not as no fill.
                            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                        }
                    }

                    @Override
                    public void onNoAds(DIOError error) {
                        // An empty response maps to the same NETWORK_NO_FILL code as a provider
                        // load failure.
                        listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                });
                request.requestAd();
            }
        } catch (DioSdkException e) {
            // Exceptions from getPlacement, newAdRequest or requestAd end up here. MoPub is
            // notified first, then the message is logged.
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.banner", e.getLocalizedMessage());
        }
    }

    @Override
    protected void loadBanner(
            Context context,
            CustomEventBannerListener customEventBannerListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras
    ) {
        // If the extras lack "placementid", placementId is null.
        this.placementId = serverExtras.get("placementid");
        this.controller = Controller.getInstance();
        // Both values start as UNKNOWN. If canCollectPersonalInformation returns true and
        // gdprApplies then throws, the values stay YES and UNKNOWN.
        ConsentState canCollect = ConsentState.UNKNOWN;
        ConsentState gdprApplies = ConsentState.UNKNOWN;
        try {
            canCollect = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            gdprApplies = MoPub.getPersonalInformationManager().gdprApplies()?ConsentState.YES:ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Consent is pushed with an empty string and the current epoch milliseconds. This happens
        // before the initialization check, so it is recorded even when the load then fails.
        controller.getConsentManager().set(canCollect, gdprApplies, "", new Date().getTime());
        // Without an initialized Controller, the load fails at once with INTERNAL_ERROR and no
        // request is made.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.banner", "Controller not initialized! ");
            customEventBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        // The mediation platform is marked as MoPub before the request is started.
        controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
        requestBanner(customEventBannerListener, context);
    }

    @Override
    protected void onInvalidate() {
        // Dropping the reference releases the loaded ad from this adapter; the close below works
        // through the placement's own record.
        ad = null;

        // Detaches any listener registered under this placement id in the DioSdkInitListener
        // singleton.
        DioSdkInitListener.getInstance().removeListener(placementId);

        try {
            // Finds the ad that the stored requestId loaded, if any, and closes it. Only
            // DioSdkException is caught here; it is logged.
            Ad loadedAd = Controller.getInstance()
                    .getPlacement(placementId)
                    .getLoadedAd(requestId);
            if (loadedAd != null) {
                loadedAd.close();
            }
        } catch (DioSdkException e) {
            Log.e("dio.adapters.banner", e.getLocalizedMessage());
        }
    }
}
