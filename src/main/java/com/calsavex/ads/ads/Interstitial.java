/*
 * A full-screen ad that loads its creative, opens AdActivity and draws itself there. For a "video"
 * creative, fetch saves the file to the cache directory through its own OkHttp client and records
 * it only once written; images are left to Glide. showAd starts AdActivity with this ad's ids, and
 * AdActivity looks the ad up again through Controller and calls render. render builds the screen
 * and keeps the activity so that close can finish it.
 */
package com.calsavex.ads.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.calsavex.ads.AdActivity;
import com.calsavex.ads.exceptions.DioSdkInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen ad, shown in AdActivity. Subtype "video" plays its creative and reports
 * onAdCompleted when it plays to the end; any other subtype shows its image.
 */
public class Interstitial extends AdUnit {
    /**
     * Static, so all interstitials share one client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private File videoFile;
    private Activity activity;

    Interstitial(JSONObject adJson) throws JSONException {
        super(adJson);
    }

    /**
     * A video is fetched to the cache directory, an image through Glide.
     */
    @Override
    protected void fetch(Context context) throws DioSdkInternalException {
        if (!"video".equals(subtype)) {
            super.fetch(context);
            return;
        }
        // Named from the request id's hash, so a repeated fetch for the same request writes over
        // the same file.
        final File file = new File(context.getCacheDir(), "ctv-" + requestId.hashCode() + ".mp4");
        // The network callback runs on OkHttp's thread. Results are posted here so that the
        // listener and videoFile are touched only on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request;
        try {
            // A malformed creative URL throws here, on the caller's thread, before any request is
            // made.
            request = new Request.Builder().url(creativeUrl).build();
        } catch (IllegalArgumentException e) {
            throw new DioSdkInternalException(e.getMessage());
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        preloadListener.onError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean saved = false;
                // The file is created whatever the status. Only a successful status writes the
                // body and sets saved.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (response.isSuccessful()) {
                        // bytes() reads the whole body into memory before writing it out.
                        out.write(response.body().bytes());
                        saved = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                // A final copy, so the posted runnable can read the outcome.
                final boolean loaded = saved;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            // Set only after a complete write, so render plays a video only from a
                            // fully saved file.
                            videoFile = file;
                            preloadListener.onLoaded();
                        } else {
                            preloadListener.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens AdActivity for this ad; a screen that can't be opened is a failure to show.
     */
    @Override
    public void showAd(Context context) {
        // AdActivity finds this ad again through these two ids. The request must still be
        // registered with its placement and have this ad as its loaded ad.
        Intent intent = new Intent(context, AdActivity.class)
                .putExtra(AdActivity.EXTRA_PLACEMENT_ID, placementId)
                .putExtra(AdActivity.EXTRA_REQUEST_ID, requestId);
        if (!(context instanceof Activity)) {
            // Android needs this flag to start an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            reportFailedToShow();
        }
    }

    /**
     * Builds AdActivity's screen: the creative and a close button; the ad counts as shown.
     */
    public void render(Activity activity) {
        // Kept so that close, whether from the button, back or a video error, can finish this
        // screen.
        this.activity = activity;
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        View creative;
        if (videoFile != null) {
            VideoView video = new VideoView(activity);
            video.setVideoPath(videoFile.getPath());
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Fires only when playback reaches the end. Closing early reports onClosed
                    // without it.
                    if (eventListener != null) {
                        eventListener.onAdCompleted(Interstitial.this);
                    }
                }
            });
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Reports the failure and closes the screen. Returning true tells the player
                    // the error is handled, so it does not go on to call the completion listener.
                    reportFailedToShow();
                    close();
                    return true;
                }
            });
            video.start();
            creative = video;
        } else {
            // With no saved video file the image view is used. Its attach also calls reportShown,
            // but reportShown counts only once.
            creative = getView(activity);
        }
        layout.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button closeButton = new Button(activity);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.setContentView(layout);
        // Reported as soon as the screen is built, not when the image or video appears.
        reportShown();
    }

    /**
     * Closes AdActivity and reports onClosed.
     */
    @Override
    public void close() {
        // Cleared after finishing, so a second close, say from back and the button both, does not
        // finish again. onClosed is still reported on each call.
        if (activity != null) {
            activity.finish();
            activity = null;
        }
        super.close();
    }
}
