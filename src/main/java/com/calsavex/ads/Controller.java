/*
 * Holds the SDK's shared state in a lazily made singleton. init stores the application context and
 * app id, creates the ServiceClient and asks the server for placements. The reply, handled on the
 * main thread, replaces the placement map and sets the initialized flag. Afterwards getPlacement
 * resolves ids for ads and screens, and InitProperties bundles the app id, consent data and
 * mediation platform into each ad request body.
 */
package com.calsavex.ads;

import android.content.Context;
import android.util.Log;

import com.calsavex.ads.consent.ConsentManager;
import com.calsavex.ads.containers.FeedInterstitialContainer;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.listeners.ServiceResponseListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide entry point of the SDK: init learns the app's placements from the ad server, and
 * everything else reaches them and the shared state through getInstance().
 */
public class Controller {
    public static final String TAG = "Controller";

    public enum MediationPlatform {
        MOPUB
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Controller instance;

    private Context context;
    private String appId;
    private ServiceClient serviceClient;
    private boolean initialized;
    /**
     * Replaced as a whole on a successful init and never edited in place, so a lookup sees either
     * the old set of placements or the new one.
     */
    private HashMap<String, Placement> placements = new HashMap<>();
    private final ConsentManager consentManager = new ConsentManager();
    private MediationPlatform mediationPlatform;
    private FeedInterstitialContainer storedContainer;

    private Controller() {
    }

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    /**
     * Asks the server for the app's placements and makes one Placement of the matching class for
     * each; then isInitialized() is true and the listener, if any, hears onInit.
     */
    public void init(Context context, final SdkInitListener listener, String appId) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        // Cleared on every init, so after a second init isInitialized reports false until that
        // init's own reply arrives. The old placements stay usable meanwhile.
        this.initialized = false;
        this.serviceClient = new ServiceClient();

        ServiceResponseListener placementsListener = new ServiceResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    // Built separately and assigned in one step, so a reply that fails to parse
                    // midway leaves the previous map untouched.
                    HashMap<String, Placement> found = new HashMap<>();
                    JSONArray list = response.getJSONArray("placements");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject entry = list.getJSONObject(i);
                        String id = entry.getString("id");
                        // A missing "type" gives an empty string, which falls to the default and
                        // makes a plain Placement. A repeated id keeps only its last entry.
                        found.put(id, newPlacement(id, entry.optString("type")));
                    }
                    placements = found;
                    initialized = true;
                    logMessage("Initialized with " + found.size() + " placements", Log.DEBUG, TAG);
                    if (listener != null) {
                        listener.onInit();
                    }
                } catch (JSONException e) {
                    // A reply that has a "placements" array but malformed entries is reported like
                    // any other failure, through onInitError.
                    onError(null, e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(String placementId, String errorMessage) {
                onError(placementId, errorMessage);
            }

            @Override
            public void onError(String placementId, String errorMessage) {
                logMessage("Init failed: " + errorMessage, Log.ERROR, TAG);
                if (listener != null) {
                    listener.onInitError(new DIOError(DioErrorCode.ErrorMisc, errorMessage));
                }
            }
        };
        try {
            serviceClient.requestPlacements(appId, placementsListener);
        } catch (DioSdkInternalException e) {
            // A request that cannot even be built is reported through the same listener path, but
            // synchronously on the calling thread.
            placementsListener.onError(null, e.getMessage());
        }
    }

    /**
     * For example, type "mediumrectangle" gives a MediumRectanglePlacement. An unknown type still
     * gives a base Placement, which can keep requests but has none of the view or container
     * getters.
     */
    private static Placement newPlacement(String id, String type) {
        switch (type) {
            case "banner":
                return new BannerPlacement(id);
            case "mediumrectangle":
                return new MediumRectanglePlacement(id);
            case "infeed":
                return new InfeedPlacement(id);
            case "feedinterstitial":
                return new FeedInterstitialPlacement(id);
            default:
                return new Placement(id);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The application context given to init.
     */
    public Context getContext() {
        return context;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    /**
     * Returns a new inner object on each call. It reads the controller's fields when getData runs,
     * not when the object is made.
     */
    public InitProperties getInitProperties() {
        return new InitProperties();
    }

    /**
     * Throws rather than returning null, so callers need no null check. Before the first init
     * reply arrives, every id throws.
     */
    public Placement getPlacement(String placementId) throws DioSdkException {
        Placement placement = placements.get(placementId);
        if (placement == null) {
            throw new DioSdkException("No placement with id " + placementId);
        }
        return placement;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public void setMediationPlatform(MediationPlatform mediationPlatform) {
        this.mediationPlatform = mediationPlatform;
    }

    /**
     * The feed interstitial container whose ad the feed interstitial's view shows.
     */
    public void setStoredContainer(FeedInterstitialContainer container) {
        storedContainer = container;
    }

    public FeedInterstitialContainer getStoredContainer() {
        return storedContainer;
    }

    /**
     * level is one of android.util.Log's priorities.
     */
    public void logMessage(String message, int level, String tag) {
        Log.println(level, tag, message);
    }

    /**
     * What every ad request carries.
     */
    public class InitProperties {
        /**
         * A fresh object each call: the app id, the consent held, the mediation platform.
         */
        public JSONObject getData() {
            JSONObject data = new JSONObject();
            try {
                data.put("app", appId);
                data.put("consent", consentManager.getData());
                // Null until setMediationPlatform is called. JSONObject.put with a null value
                // removes the key, so the request then has no "mediation" field.
                data.put("mediation", mediationPlatform == null ? null : mediationPlatform.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }
}
