/*
 * Runs the cleaner's home screen: a grid of tools that opens the history or battery screens, a
 * label showing free and total space on the data partition, and interstitial ad handling. onCreate
 * builds the views and starts the ad Controller, AppsFlyer and Firebase. It then calls
 * displayAdOnStart, which sets up MoPub and subscribes to consent changes. The MoPub listener
 * reads the flags isDisplayedOnStart and isDisplayedOnExit to decide whether a loaded ad is shown
 * and whether a failed or dismissed ad ends the app. A SHOWN_COUNTER preference is reset on start
 * and on exit and bumped on each resume, and it decides when an ad appears between screens.
 */
package com.fenlatec.phonecleaner;

import adapters.AdapterGridview;

import ads.PreferencesHelper;
import ads.RateMyApp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.calsavex.ads.Controller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.File;

import helpers.TypefaceSpan;

import onlineapi.DioManager;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared Controller singleton; its init call is skipped when it already reports itself
     * initialized, for example when this activity is created again.
     */
    Controller ctrl;
    private GridView gridview;
    private TextView size;

    private DioManager dioManager;
    private MoPubInterstitial moPubInterstitial;
    private static final String TAG = "com.fenlatec.phonecleaner";
    private TextView mPrivacyPolicy;

    private PersonalInfoManager personalInfoManager;
    private ConsentStatusChangeListener consentChangeListener;

    /**
     * Set true by displayAdOnStart and never cleared in this class, so from then on any
     * interstitial that finishes loading is shown at once.
     */
    private boolean isDisplayedOnStart = false;
    /**
     * Set by displayInterstitialAdOnExit and cleared by closeActivity; while it is true, a failed
     * or dismissed interstitial ends the app.
     */
    private boolean isDisplayedOnExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        gridview = (GridView) findViewById(R.id.gridview);
        size = (TextView) findViewById(R.id.size);
        mPrivacyPolicy = (TextView) findViewById(R.id.tv_privacy);
        gridview.setOnItemClickListener(this);
        gridview.setAdapter(new AdapterGridview(this));
        Typeface roboto_light = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
        size.setTypeface(roboto_light);
        barraTitulo();
        // The storage label is filled once per creation and is not refreshed on resume.
        size();

        ctrl = Controller.getInstance();
        if(!ctrl.isInitialized())
        {
            ctrl.init(this, null, "YOUR_DIO_APP_ID");
        }
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        FirebaseAnalytics.getInstance(this);
        mPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // Runs before the first onResume, so the counter it resets to 0 stands at 1 after the
        // launch resume.
        displayAdOnStart();
        new RateMyApp(this).app_launched();
    }

    /* Initializing and setting up the MoPub SDK */
    private void initializeMoPubSDK() {
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();
        /* initialize the SDK once; if it is already initialized, set up the interstitial directly */
        if(!MoPub.isSdkInitialized()) {
            // On this branch the interstitial is created only inside onInitializationFinished,
            // after any needed consent dialog has been requested.
            MoPub.initializeSdk(this, sdkConfiguration, initMoPubSdkListener());
        } else {
            initMoPubInterstitial();
        }
        // Both branches reach this subscription. If the manager is null, no listener is registered
        // and onDestroy skips unsubscribing.
        personalInfoManager = MoPub.getPersonalInformationManager();
        if(personalInfoManager != null) {
            consentChangeListener = initConsentChangeListener();
            personalInfoManager.subscribeConsentStatusChangeListener(consentChangeListener);
        }
    }

    private SdkInitializationListener initMoPubSdkListener(){
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished(){
                /* MoPub SDK initialized.
                   Check if you should show the consent dialog here, and make your ad requests. */
                if(personalInfoManager != null && personalInfoManager.shouldShowConsentDialog()) {
                    // Loading is asynchronous: the dialog appears from onConsentDialogLoaded,
                    // while the interstitial below is created without waiting for it.
                    personalInfoManager.loadConsentDialog(initDialogLoadListener());
                }
                initMoPubInterstitial();
            }
        };
    }

    private void initMoPubInterstitial(){
        // The instance is kept in the field so that resume, the back press and onDestroy can reach
        // it.
        moPubInterstitial = new MoPubInterstitial(MainActivity.this, "YOUR_MOPUB_AD_UNIT_ID");
        moPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener(){

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                Log.d(TAG, "MoPub - onInterstitialLoaded");
                if(isDisplayedOnStart) {
                    interstitial.show();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.e(TAG, "MoPub - onInterstitialFailed");
                // A failed load while exiting still closes the app, so an unavailable ad does not
                // stop the user from leaving.
                if(isDisplayedOnExit) {
                    closeActivity();
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                Log.d(TAG, "MoPub - onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                Log.d(TAG, "MoPub - onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                Log.d(TAG, "MoPub - onInterstitialDismissed");
                if(isDisplayedOnExit) {
                    closeActivity();
                }
            }
        });
        // Loading starts right away; because isDisplayedOnStart is already true, the ad appears as
        // soon as it arrives.
        moPubInterstitial.load();
    }

    private ConsentDialogListener initDialogLoadListener() {
        return new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {
              /* Consent dialog loaded successfully; show it to the user. */
                if(personalInfoManager != null) {
                    personalInfoManager.showConsentDialog();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                /* Consent dialog failed to load. */
                Log.e(TAG, "Consent dialog failed to load.");
            }
        };
    }

    private ConsentStatusChangeListener initConsentChangeListener() {
        return new ConsentStatusChangeListener() {
            @Override
            public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus, @NonNull ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
              /* Log the new consent status and load the consent dialog again if it should be shown */
                Log.i(TAG, "Consent: " + newConsentStatus.name());

                // Re-checks after every consent change; when the dialog is still needed, it is
                // loaded again through the same listener as at startup.
                if(personalInfoManager != null && personalInfoManager.shouldShowConsentDialog()) {
                    personalInfoManager.loadConsentDialog(initDialogLoadListener());
                }
            }
        };
    }

    /* Load and display the interstitial ad on app start */
    private void displayAdOnStart() {
        isDisplayedOnStart = true;
        dioManager = DioManager.get(this);

        // The selector is the constant 0, so only the MoPub branch runs; the DioManager branch
        // with its placement ids and setApi call is not reached.
        switch (0) {
            case 0:
                /* load the MoPub interstitial ad */
                initializeMoPubSDK();
                break;
            case 1:
                dioManager.init(new DioManager.OnInitListener() {
                    @Override
                    public void onInitFinished() {
                        dioManager.fetchNativePlacement("2885");
                        dioManager.showInterstitialAd("2883");
                    }
                });
                dioManager.setApi("online");
                break;
        }
        new PreferencesHelper(this).putIntToPref(PreferencesHelper.SHOWN_COUNTER,0);
    }

    /* Load and display the interstitial ad when the user clicks the back button to exit */
    private void displayInterstitialAdOnExit() {
        new PreferencesHelper(this).putIntToPref(PreferencesHelper.SHOWN_COUNTER,0);
        isDisplayedOnExit = true;

        // The MoPub interstitial serves the exit ad only when DioManager reports the api as "sdk";
        // any other value hands the exit ad to DioManager with the same placement id used at
        // start.
        if(dioManager.getApi().equals("sdk")) {
            if(moPubInterstitial != null) {
/**
 * Just like before, check if the ad is ready to be shown, and show or load.
 */
                if (moPubInterstitial.isReady()) {
                    moPubInterstitial.show();
                } else {
                    // When the ad is not ready, a load is requested. On arrival, the
                    // isDisplayedOnStart check shows it, and dismissing it then closes the app
                    // through closeActivity.
                    moPubInterstitial.load();
                }
            }
        } else {
            dioManager.showInterstitialAdOnExit(this, "2883");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // A result for request code 100 finishes this activity; other codes are ignored here.
        if(requestCode == 100) {
            finish();
        }
    }

    private void closeActivity() {
        // Cleared first so that a later failed or dismissed callback does not try to close the app
        // again.
        isDisplayedOnExit = false;

        if(!isFinishing()) {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, which ends the app rather than only this screen.
            finishAffinity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen, including the first one after onCreate, goes through the
        // between-screens counter.
        displayAdBetweenTabs();
    }

    public void barraTitulo() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setIcon(R.mipmap.ic_launcher);
            SpannableString s = new SpannableString("Phone Cleaner");
            // The span runs from 0 to the full length, so the whole title uses Roboto-Light.
            s.setSpan(new TypefaceSpan(this, "Roboto-Light.ttf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void size(){
        File path= Environment.getDataDirectory();
        espacio(path.getPath());
    }

    public void espacio(String path){
        StatFs stat= new StatFs(path);
        long blockSize,availableBlocks,total;

        // API 18 added the StatFs getters that return long. Older releases use the int getters,
        // whose values are widened to long before multiplying, so the byte products stay in long.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize=stat.getBlockSizeLong();
            availableBlocks=stat.getAvailableBlocksLong();
            total=stat.getBlockCountLong();

        }else{
            blockSize=stat.getBlockSize();
            availableBlocks=stat.getAvailableBlocks();
            total=stat.getBlockCount();
        }

        // Example: 4096-byte blocks with 1,000,000 available give 4,096,000,000 bytes, which is
        // beyond the int range and is formatted into a readable size.
        String free = Formatter.formatFileSize(this, availableBlocks * blockSize);
        String tot = Formatter.formatFileSize(this, total * blockSize);
        size.setText("  " + free + " / " + tot);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the first two grid cells open screens; other positions do nothing here.
        switch (position){
            case 0:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, BateryActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
      displayInterstitialAdOnExit();

    }

    /* Called on every resume; shows an interstitial once the counter has reached 3 */
    public void displayAdBetweenTabs() {
        PreferencesHelper p = new PreferencesHelper(this);
        // Example: onCreate resets the counter to 0, the launch resume makes it 1, and the next
        // two resumes make it 2 and 3. The fourth resume finds 3 and shows or loads an ad. The
        // counter is not reset here, so every later resume does the same until a start or an exit
        // resets it.
        if (p.getIntFromPref(PreferencesHelper.SHOWN_COUNTER) < 3) {
            p.putIntToPref(PreferencesHelper.SHOWN_COUNTER, p.getIntFromPref(PreferencesHelper.SHOWN_COUNTER) + 1);
        } else {
            if(moPubInterstitial != null) {
/**
 * Just like before, check if the ad is ready to be shown, and show or load.
 */
                if (moPubInterstitial.isReady()) {
                    moPubInterstitial.show();
                } else {
                    moPubInterstitial.load();
                }

            }

        }
    }

    @Override
    protected void onDestroy() {
        // The interstitial and the consent listener are released and DioManager cleaned before
        // super.onDestroy.
        if(moPubInterstitial != null) {
            moPubInterstitial.destroy();
        }
        if(personalInfoManager != null) {
            personalInfoManager.unsubscribeConsentStatusChangeListener(consentChangeListener);
        }
        DioManager.get(this).clean();
        super.onDestroy();
    }
}
