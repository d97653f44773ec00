/*
 * Connects MoPub's rewarded-ad custom event to the Controller's placements and reports each stage
 * through MoPubRewardedVideoManager's static callbacks, keyed by this class and the placement id.
 * checkAndInitializeSdk only reports whether the Controller is initialized. loadWithSdkInitialized
 * reads the placement id, forwards consent and calls requestRewardedAd, which chains request, load
 * and event listeners. A loaded ad is kept in the ad field, which isReady checks and show plays.
 * onInvalidate clears the ad and detaches the init listener.
 */
package com.calsavex.ads.adapters.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Date;
import java.util.Map;

public class RewardedVideoAdapter extends CustomEventRewardedAd {
    /**
     * Read from "placementid" in the extras. It is returned by getAdNetworkId and passed as the id
     * on every MoPubRewardedVideoManager call.
     */
    private String placementId;
    /**
     * Non-null once onLoaded runs. isReady relies on this alone, and show does nothing while it is
     * null.
     */
    private Ad ad;
    /**
     * Assigned in loadWithSdkInitialized. show reads its context, so show relies on a load having
     * run first.
     */
    private Controller controller;

    @Override
    protected void loadWithSdkInitialized(
            @NonNull Activity activity,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> dioExtras
    ) {
        this.placementId = dioExtras.get("placementid");
        this.controller = Controller.getInstance();
        // Both values start as UNKNOWN. If canCollectPersonalInformation returns false and
        // gdprApplies then throws, the values stay NO and UNKNOWN.
        ConsentState canCollect = ConsentState.UNKNOWN;
        ConsentState gdprApplies = ConsentState.UNKNOWN;
        try {
            canCollect = MoPub.getPersonalInformationManager().canCollectPersonalInformation() ? ConsentState.YES : ConsentState.NO;
            gdprApplies = MoPub.getPersonalInformationManager().gdprApplies()?ConsentState.YES:ConsentState.NO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent with an empty string and the current epoch milliseconds, before the initialization
        // check.
        controller.getConsentManager().set(canCollect, gdprApplies, "", new Date().getTime());
        // An uninitialized Controller is reported as a load failure with INTERNAL_ERROR, and no
        // request is made.
        if (!controller.isInitialized()) {
            Log.d("dio.adapters.rewVid", "Controller not initialized! ");
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
        controller.setMediationPlatform(Controller.MediationPlatform.MOPUB);
        requestRewardedAd();
    }

    @Override
    protected boolean checkAndInitializeSdk(
            @NonNull Activity activity,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> dioExtras
    ) {
        // Nothing is initialized here. The method returns whether the Controller is already
        // initialized.
        return Controller.getInstance().isInitialized();
    }

    @Override
    protected boolean isReady() {
        return ad != null;
    }

    @Override
    protected void show() {
        if (ad != null) {
            // The ad is shown with the Controller's stored context, not with the Activity passed
            // to the load.
            ad.showAd(controller.getContext());
        }
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        // No lifecycle listener is supplied, so Activity lifecycle events are not forwarded to
        // this adapter.
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // The placement id doubles as the network id. It is null until a load has read the extras.
        return placementId;
    }

    @Override
    protected void onInvalidate() {
        // Clearing the ad makes isReady return false and turns show into a no-op.
        ad = null;

        DioSdkInitListener.getInstance().removeListener(placementId);
    }

    private void requestRewardedAd() {
        try {
            // A null placement ends the request without reporting success or failure to MoPub.
            Placement placement = controller.getPlacement(placementId);
            if (placement != null) {
                AdRequest request = placement.newAdRequest();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onLoaded(Ad baseAd) {
                                // Any loaded ad is accepted without a type or placement id check,
                                // and success is reported immediately.
                                ad = baseAd;

                                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(RewardedVideoAdapter.class, placementId);

                                ad.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onAdCompleted(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            // The reward is reported as a success with an empty
                                            // label and an amount of 0.
                                            MoPubRewardedVideoManager.onRewardedVideoCompleted(RewardedVideoAdapter.class, placementId, MoPubReward.success("", 0));
                                        }
                                    }

                                    @Override
                                    public void onClicked(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            MoPubRewardedVideoManager.onRewardedVideoClicked(RewardedVideoAdapter.class, placementId);
                                        }
                                    }

                                    @Override
                                    public void onClosed(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            MoPubRewardedVideoManager.onRewardedVideoClosed(RewardedVideoAdapter.class, placementId);
                                        }
                                    }

                                    @Override
                                    public void onFailedToShow(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            // A failure to show is reported as a playback error
                                            // with UNSPECIFIED.
                                            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(RewardedVideoAdapter.class, placementId, MoPubErrorCode.UNSPECIFIED);
                                        }
                                    }

                                    @Override
                                    public void onShown(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            MoPubRewardedVideoManager.onRewardedVideoStarted(RewardedVideoAdapter.class, placementId);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailedToLoad(DIOError dioError) {
                                // Every provider load failure maps to NETWORK_NO_FILL.
                                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.NETWORK_NO_FILL);
                            }
                        });
                        try {
                            adProvider.loadAd();
                        } catch (DioSdkException e) {
                            // A DioSdkException while starting the load is reported as a
                            // configuration error.
                            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                        }
                    }

                    @Override
                    public void onNoAds(DIOError error) {
                        // An empty response uses the same NETWORK_NO_FILL code as a load failure.
                        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.NETWORK_NO_FILL);
                    }
                });
                request.requestAd();
            }
        } catch (DioSdkException e) {
            // Covers exceptions from getPlacement, newAdRequest and requestAd. The failure is
            // reported before the message is logged.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(RewardedVideoAdapter.class, placementId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.e("dio.adapters.rewVid", e.getLocalizedMessage());
        }
    }
}
