/*
 * Sends JSON actions to the ad server and routes each reply back to a ServiceResponseListener.
 * requestAds and requestPlacements build a body with an "action" and the app id and pass it to
 * post, which enqueues an OkHttp call. The network callback runs off the main thread, so every
 * outcome is handed to a main-looper Handler before the listener is called. Which listener method
 * runs depends on whether the reply carries the section the caller named.
 */
package com.calsavex.ads;

import android.os.Handler;
import android.os.Looper;

import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.ServiceResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the ad server: posts JSON off the main thread and answers on the main thread. The
 * system property "com.calsavex.ads.url" replaces BuildConfig.BASE_URL, e.g. for a local server.
 */
public class ServiceClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for all requests, so they share its connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so listener calls always run on the main thread, whichever thread
     * made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void requestAds(String appId, String placementId, JSONObject requestData,
                           ServiceResponseListener listener) throws DioSdkInternalException {
        try {
            // For example, placement "p1" yields
            // {"action":"getAds","app":…,"placement":"p1","data":{…}}. Its reply counts as a
            // success only if it carries an "ads" section.
            post(new JSONObject().put("action", "getAds").put("app", appId)
                    .put("placement", placementId).put("data", requestData), "ads", placementId, listener);
        } catch (JSONException e) {
            throw new DioSdkInternalException(e.getMessage());
        }
    }

    /**
     * The app's placements; the reply's "placements" lists their id and type.
     */
    void requestPlacements(String appId, ServiceResponseListener listener) throws DioSdkInternalException {
        try {
            // No placement id applies here, so every error callback for this request receives null
            // as the placement id.
            post(new JSONObject().put("action", "getPlacements").put("app", appId), "placements", null, listener);
        } catch (JSONException e) {
            throw new DioSdkInternalException(e.getMessage());
        }
    }

    /**
     * A reply holding section goes to onSuccessResponse, one without it to onErrorResponse, a
     * failed call or an unreadable reply to onError.
     */
    private void post(JSONObject body, final String section, final String placementId,
                      final ServiceResponseListener listener) throws DioSdkInternalException {
        Request request;
        // The URL is read on every call, so the system property can be set or changed while the
        // app runs.
        try {
            request = new Request.Builder()
                    .url(System.getProperty("com.calsavex.ads.url", BuildConfig.BASE_URL))
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
        } catch (IllegalArgumentException e) {
            throw new DioSdkInternalException(e.getMessage());
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(placementId, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                Runnable answer;
                try {
                    // The body is read fully and parsed here on the network thread, so only the
                    // parsed object crosses to the main thread.
                    final JSONObject reply = new JSONObject(response.body().string());
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            // For example, a reply {"error":"no app"} lacks the section and goes
                            // to onErrorResponse with "no app". A reply with neither the section
                            // nor "error" passes an empty string.
                            if (reply.has(section)) {
                                listener.onSuccessResponse(reply);
                            } else {
                                listener.onErrorResponse(placementId, reply.optString("error"));
                            }
                        }
                    };
                } catch (final IOException | JSONException e) {
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(placementId, e.getMessage());
                        }
                    };
                } finally {
                    // Closed on every path, after the body has been read or has failed, to release
                    // the connection.
                    response.close();
                }
                mainHandler.post(answer);
            }
        });
    }
}
