/*
 * Lazily created singleton that fetches ad placements from the server and shows interstitials.
 * init must run first: until DeviceDescriptor reports the device id, showInterstitialAd and
 * fetchNativePlacement return at once. Each fetch builds a getPlacement JSON in makeRequest, wraps
 * it with RestApiHelper.getSignedRequest, posts it through DioOnlineApi and appends enabled
 * replies to the placement lists. InterstitialAdActivity reads the first interstitial placement
 * from those lists. clean detaches the instance, so the next get builds a new one.
 */
package onlineapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.calsavex.ads.device.DeviceEventsListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import onlineapi.device.DeviceDescriptor;
import onlineapi.interstitial.DioInterstitialAd;
import onlineapi.interstitial.DioInterstitialPlacement;
import onlineapi.nativead.DioNativePlacement;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DioManager {

    /**
     * Shared instance returned by get; clean sets it back to null.
     */
    public static DioManager dioManager;

    private String api = SDK_API; // SDK or online
    public static final String SDK_API = "sdk";
    public static final String ONLINE_API = "online";

    /**
     * Holds the application context rather than an Activity; null after clean, which the display
     * paths check.
     */
    private Context context;

    private String appId;
    /**
     * Set only from the device-id callback, and it gates both fetch methods.
     */
    private boolean isInitialized;
    private DeviceDescriptor deviceDescriptor;
    private Retrofit retrofit;
    private OnInitListener initListener;

    /**
     * Appended on each enabled reply and never cleared here, so index 0 stays the first placement
     * received.
     */
    private List<DioInterstitialPlacement> interstitialPlacements;
    private List<DioNativePlacement> nativePlacements;

    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * existing instance.
     */
    public static DioManager get(Context context) {
        if (dioManager == null) {
            dioManager = new DioManager(context);
        }

        return dioManager;
    }

    private DioManager(Context context) {
        this.context = context.getApplicationContext();
        appId = "YOUR_APP_ID"; // put your appId here
        interstitialPlacements = new ArrayList<>();
        nativePlacements = new ArrayList<>();

        retrofit = new Retrofit
                .Builder()
                // The system property points the client at another server, such as a local one.
                .baseUrl(System.getProperty("onlineapi.url", "https://appsrv.display.io"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Initialisation completes from the DeviceDescriptor callback: isInitialized is set and the
     * listener is called only when the device id arrives.
     */
    public void init(OnInitListener initListener) {
        this.initListener = initListener;

        this.deviceDescriptor = new DeviceDescriptor(this.context, new DeviceEventsListener() {
            @Override
            public void onDeviceIdRetrieved() {
                isInitialized = true;
                DioManager.this.initListener.onInitFinished();
            }
        });
    }

    public void showInterstitialAd(final String placementId) {
        if (!isInitialized) {
            return;
        }

        // With any interstitial placement cached, that one is shown again without a new request.
        if (this.interstitialPlacements.size() > 0) {
            showAd();
        } else {
            DioOnlineApi service = retrofit.create(DioOnlineApi.class);
            // A null result means building the JSON threw, so no request is sent.
            String jsonString = makeRequest(placementId);

            if (jsonString == null) {
                return;
            }
            Call<DioInterstitialPlacement> call = service.getInterstitialPlacement(
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString)
            );
            // enqueue runs the request off the calling thread; on Android, Retrofit delivers
            // onResponse and onFailure on the main thread.
            call.enqueue(new Callback<DioInterstitialPlacement>() {
                @Override
                public void onResponse(Call<DioInterstitialPlacement> call, Response<DioInterstitialPlacement> response) {
                    // body() is null for non-2xx responses, so those are dropped without any
                    // callback to the caller.
                    DioInterstitialPlacement placement = response.body();

                    if (placement != null && placement.isEnabled()) {
                        DioManager.this.addPlacement(placement);
                        // The list was empty when this branch began, so index 0 is normally the
                        // placement just added.
                        DioInterstitialAd ad = DioManager.this.getInterstitialPlacements().get(0).getAd();

                        // Nothing is preloaded or shown once clean() has dropped the context.
                        if (ad == null || context == null) {
                            return;
                        }

                        // The creative is preloaded into Glide's cache and the activity opens only
                        // once the image is ready, so its own load of the same URL can come from
                        // the cache; if loading fails, no ad is shown.
                        Glide
                                .with(context)
                                .load(ad.getCreativeUrl())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(
                                            Drawable resource,
                                            Object model,
                                            Target<Drawable> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        showAd();
                                        // Returning false lets Glide carry on with its default
                                        // handling of the result.
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .preload();
                    }
                }

                @Override
                public void onFailure(Call<DioInterstitialPlacement> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Does nothing
     * after clean().
     */
    private void showAd() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.context.startActivity(intent);
    }

    /**
     * Shows only an interstitial that is already cached and never fetches. Request code 100 lets
     * the calling activity's onActivityResult see the ad close.
     */
    public void showInterstitialAdOnExit(Activity activity, String placementId) {
        if (this.interstitialPlacements.size() == 0) {
            return;
        }

        Intent intent = new Intent(activity, InterstitialAdActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Uses the same signed request path as interstitials, but an enabled reply is only appended to
     * nativePlacements. Nothing is displayed, and no callback reports arrival, so callers must
     * read getNativePlacements later.
     */
    public void fetchNativePlacement(final String placementId) {
        if (!isInitialized) {
            return;
        }

        DioOnlineApi service = retrofit.create(DioOnlineApi.class);
        String jsonString = makeRequest(placementId);

        if (jsonString == null) {
            return;
        }

        Call<DioNativePlacement> call = service.getNativePlacement(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString)
        );
        call.enqueue(new Callback<DioNativePlacement>() {
            @Override
            public void onResponse(Call<DioNativePlacement> call, Response<DioNativePlacement> response) {
                DioNativePlacement placement = response.body();

                if (placement != null && placement.isEnabled()) {
                    DioManager.this.addPlacement(placement);
                }
            }

            @Override
            public void onFailure(Call<DioNativePlacement> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Builds {action: getPlacement, app, placement}, then lets getSignedRequest add the device
     * fields and wrap it. Returns null when a JSONException escapes.
     */
    private String makeRequest(String placementId) {
        String result = null;
        JSONObject data = null;

        try {
            data = new JSONObject();
            data.put("action", "getPlacement");
            data.put("app", this.appId);
            data.put("placement", placementId);

            JSONObject encapsulatedData = RestApiHelper.getSignedRequest(data, this.deviceDescriptor);
            result = encapsulatedData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getApi() {
        return this.api;
    }

    public List<DioInterstitialPlacement> getInterstitialPlacements() {
        return this.interstitialPlacements;
    }

    /**
     * Overloads are chosen by the argument's static type; duplicates are kept.
     */
    public void addPlacement(DioInterstitialPlacement placement) {
        this.interstitialPlacements.add(placement);
    }

    public List<DioNativePlacement> getNativePlacements() {
        return this.nativePlacements;
    }

    public void addPlacement(DioNativePlacement placement) {
        this.nativePlacements.add(placement);
    }

    /**
     * Delegates to the ad itself; the manager keeps no click or impression state.
     */
    public void sendClick(Context context, DioAd ad) {
        ad.sendClick(context);
    }

    public void sendImpression(DioAd ad) {
        ad.sendImpression();
    }

    public interface OnInitListener {
        void onInitFinished();
    }

    /**
     * After this, get creates a fresh manager with empty lists. Callbacks still pending on this
     * instance see a null context and show nothing.
     */
    public void clean() {
        this.context = null;
        this.deviceDescriptor = null;
        this.retrofit = null;
        this.initListener = null;
        dioManager = null;
    }
}
