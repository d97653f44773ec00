package onlineapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fenlatec.phonecleaner.R;

import java.lang.ref.WeakReference;

import onlineapi.interstitial.DioInterstitialAd;

public class InterstitialAdActivity extends Activity {

    private ImageView bannerImageView;
    private Button closeButton;
    private ProgressBar progressBar;
    private DioManager dioManager;
    private CustomBroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intersitial_ad);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        // Alpha 80 of 255 gives a semi-transparent dark backdrop over the previous screen.
        layout.setBackgroundColor(Color.argb(80, 25, 25, 25));

        broadcastReceiver = new CustomBroadcastReceiver(this);

        dioManager = DioManager.get(this);

        if (dioManager.getInterstitialPlacements().size() > 0) {
            // This is the same index-0 placement that DioManager preloaded before launching this
            // activity.
            final DioInterstitialAd ad = dioManager.getInterstitialPlacements().get(0).getAd();

            if (ad != null) {
                LocalBroadcastManager.getInstance(InterstitialAdActivity.this).registerReceiver(
                        broadcastReceiver, new IntentFilter(RestApiHelper.ACTION_REDIRECT_TO_MARKET)
                );

                this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
                this.closeButton = (Button) findViewById(R.id.button_close);
                this.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InterstitialAdActivity.this.finish();
                    }
                });

                this.bannerImageView = (ImageView) findViewById(R.id.imageView_banner);
                this.bannerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nothing here restores these views; the redirect broadcast is what ends
                        // this state by finishing the activity.
                        InterstitialAdActivity.this.progressBar.setVisibility(View.VISIBLE);
                        InterstitialAdActivity.this.closeButton.setVisibility(View.INVISIBLE);
                        InterstitialAdActivity.this.bannerImageView.setVisibility(View.INVISIBLE);
                        dioManager.sendClick(InterstitialAdActivity.this, ad);
                    }
                });

                String bannerUrl = ad.getCreativeUrl();
                Glide
                        .with(this)
                        .load(bannerUrl)
                        .into(this.bannerImageView);

                // Reported on every onCreate, so recreation after a configuration change reports
                // the impression again.
                dioManager.sendImpression(ad);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // broadcastReceiver is set before either finish path, so this also runs when the receiver
        // was never registered. LocalBroadcastManager then finds no entry and returns.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(InterstitialAdActivity.this).unregisterReceiver(broadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * Static, with a weak reference, so a pending receiver does not keep a destroyed activity
     * alive.
     */
    private static class CustomBroadcastReceiver extends BroadcastReceiver {
        WeakReference<Activity> activityWeakReference;

        public CustomBroadcastReceiver(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityWeakReference.get() != null) {
                activityWeakReference.get().finish();
            }
        }
    }
}
