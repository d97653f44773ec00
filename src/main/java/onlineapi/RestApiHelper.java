package onlineapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import onlineapi.device.DeviceDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

public class RestApiHelper {

    public static final String ACTION_REDIRECT_TO_MARKET = "redirect";

    /**
     * The task's Boolean result is not read, so failed beacons go unnoticed.
     */
    public static void callBeacon(String url) {
        CallBeaconTask callBeaconTask = new CallBeaconTask();
        callBeaconTask.execute(url);
    }

    /**
     * The WebView is never attached to a layout; it only follows the redirect chain. Each
     * navigation passes through shouldOverrideUrlLoading, and the WebView must be created on the
     * main thread.
     */
    public static void redirect(final Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    if (url.matches(".*://play.google.com.*")) {
                        url = url.replaceFirst(".*://play.google.com/.*/details", "market://details");
                    }

                    if (url.startsWith("market://")) {
                        // The broadcast goes out before the availability check, so the activity
                        // closes even when no store app can open the link.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REDIRECT_TO_MARKET));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        if (isPlayMarketAppAvailable(context, intent)) {
                            context.startActivity(intent);
                            return true;
                        }
                    }
                }

                // False lets the WebView load the URL itself and keep following the chain.
                return false;
            }
        });

        webView.loadUrl(url);
    }

    /**
     * True when at least one activity resolves the intent with the default category.
     */
    public static boolean isPlayMarketAppAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();

        List activities = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );

        return activities.size() > 0;
    }

    /**
     * Adds fields to the caller's data object and nests it under "data". If any step throws, the
     * exception is printed and the partly built result is returned, possibly without data or key.
     */
    public static JSONObject getSignedRequest(JSONObject data, DeviceDescriptor deviceDescriptor) throws JSONException {
        JSONObject result = new JSONObject();

        try {
            String key = "YOUR_PUBLIC_ACCESS_KEY";
            String sdkVer = "1.5.7";

            String lat = "41.0214", lng = "-31.0316";

            JSONObject deviceInfoObject;
            JSONObject deviceIds = new JSONObject();
            JSONObject geo = new JSONObject();

            // Without a descriptor, device is sent as {ids: {}} and geo as an empty object.
            if (deviceDescriptor != null) {
                deviceInfoObject = new JSONObject(deviceDescriptor.getProps());
                deviceIds.put("google_aid", deviceDescriptor.googleAid);
                deviceInfoObject.put("dnt", deviceDescriptor.dnt);

                // Fixed coordinates are sent instead of a real location
                geo.put("lat", lat);
                geo.put("lng", lng);
            } else {
                deviceInfoObject = new JSONObject();
            }

            deviceInfoObject.put("ids", deviceIds);
            data.put("device", deviceInfoObject);
            data.put("geo", geo);
            data.put("sdkVer", sdkVer);

            result.put("data", data);
            result.put("publicAccessKey", key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * getInputStream forces the request to be sent and its status to be read. The body is closed
     * unread.
     */
    private static class CallBeaconTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                urlConnection.getInputStream().close();

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
