/*
 * Collects fixed device facts into props in the constructor, then starts a background thread for
 * the advertising id. The thread fills googleAid and dnt and then posts onDeviceIdRetrieved to the
 * main thread whether or not the lookup worked. Callers should therefore read those two fields
 * only after that callback.
 */
package onlineapi.device;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calsavex.ads.device.DeviceEventsListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Describes the device for signed requests. The advertising id and the limit-ad-tracking flag are
 * looked up off the main thread; without Play services the id stays empty.
 */
public class DeviceDescriptor {

    public String googleAid = "";
    /**
     * 1 when the user limits ad tracking, else 0. It stays 0 if the lookup fails.
     */
    public int dnt = 0;

    private final Map<String, Object> props = new HashMap<>();

    public DeviceDescriptor(final Context context, final DeviceEventsListener listener) {
        props.put("model", Build.MODEL);
        props.put("make", Build.MANUFACTURER);
        props.put("os", "android");
        props.put("osVer", Build.VERSION.RELEASE);
        props.put("apiLevel", Build.VERSION.SDK_INT);
        props.put("locale", Locale.getDefault().toString());
        // Screen size in pixels as it was at construction; a later rotation does not change these
        // entries.
        props.put("w", context.getResources().getDisplayMetrics().widthPixels);
        props.put("h", context.getResources().getDisplayMetrics().heightPixels);

        // The thread uses only the application context, so the lookup holds no reference to the
        // Context passed in, which may be a short-lived Activity.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    googleAid = info.getId();
                    dnt = info.isLimitAdTrackingEnabled() ? 1 : 0;
                } catch (Exception e) {
                    // Without Play services, as on an emulator without them, the id stays empty.
                    Log.w("DeviceDescriptor", "No advertising id: " + e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceIdRetrieved();
                    }
                });
            }
        }).start();
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
