/*
 * Drives each MoPub adapter the way MoPub would, calling its load and show methods directly with a
 * server-extras map, and checks both the callbacks MoPub would hear and the beacon hits the
 * AdServerStub counted. Listeners are JDK dynamic proxies built by listener(); each records every
 * callback name into the shared events list and keeps the last View handed to a callback in
 * loaded. loadBanner clears both before its load, so each banner check starts from a clean record.
 * Wait.until pumps the main looper while the adapters work, and startedAdScreen turns the intent
 * an adapter fired into a running AdActivity whose views can then be clicked.
 */
package com.calsavex.ads.adapters.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.calsavex.ads.AdActivity;
import com.calsavex.ads.Controller;
import com.calsavex.ads.SdkTestBase;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServerStub;
import testing.Wait;

/**
 * Runs each adapter as MoPub does: its protected load/show methods with the server extras.
 */
public class AdaptersTest extends SdkTestBase {
    /** Callbacks that MoPub heard, e.g. "onBannerLoaded" or "onBannerFailed:NETWORK_NO_FILL". */
    private final List<String> events = new ArrayList<>();
    /**
     * Last View passed as the first argument of any callback, which for a banner listener is the
     * ad view from onBannerLoaded; null until one arrives.
     */
    private View loaded;

    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // Every interface method returns null here, so this only suits listener interfaces whose
        // methods return void; a method with a primitive return type would make the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            // A method without parameters reaches the handler with args null, not an empty array,
            // hence the check.
            Object first = args == null ? null : args[0];
            // An error code is appended to the method name, so a failure is recorded as, for
            // example, onBannerFailed:NETWORK_NO_FILL, and tests can match the exact reason with
            // contains or equals.
            events.add(method.getName() + (first instanceof MoPubErrorCode ? ":" + ((MoPubErrorCode) first).name() : ""));
            if (first instanceof View) {
                loaded = (View) first;
            }
            return null;
        });
    }

    /**
     * Pairs up alternating key and value arguments: extras("placementid", "1001") gives
     * {placementid=1001}. An odd count throws ArrayIndexOutOfBoundsException when it reads the
     * value for the last key.
     */
    private static Map<String, String> extras(String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /** Runs load with a banner listener and returns the view that MoPub got. */
    private View loadBanner(Consumer<CustomEventBannerListener> load) throws Exception {
        // Both are reset so that a result from an earlier load in the same test cannot be mistaken
        // for this one's.
        events.clear();
        loaded = null;
        load.accept(listener(CustomEventBannerListener.class));
        // Fails unless some callback arrives within the wait, then requires the first one to be
        // the load, so a failure callback fails the test here instead of returning null.
        assertTrue(Wait.until(() -> !events.isEmpty()));
        assertEquals("onBannerLoaded", events.get(0));
        return loaded;
    }

    /**
     * Takes the next intent started on the application and builds the activity from it, so
     * AdActivity sees the extras the adapter put there; setup runs it through to resume.
     */
    private AdActivity startedAdScreen() {
        return Robolectric.buildActivity(AdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null when there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The loop condition also covers views that are not groups, so a leaf that doesn't match
        // ends its branch at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Makes a fresh FrameLayout the activity's content and adds the view to it, so the view is
     * attached to a window before a test waits for onBannerImpression.
     */
    private void show(View view) {
        FrameLayout slot = new FrameLayout(activity);
        activity.setContentView(slot);
        slot.addView(view);
    }

    @Test
    public void interstitialLoadsShowsAndReports() throws Exception {
        // Starts with no mediation platform, so the MOPUB value asserted on the ad request below
        // has to be set by loading through the adapter.
        Controller.getInstance().setMediationPlatform(null);
        InterstitialAdapter adapter = new InterstitialAdapter();
        adapter.loadInterstitial(activity, listener(CustomEventInterstitialListener.class), new HashMap<>(),
                extras("placementid", "1001"));
        assertTrue(Wait.until(() -> events.contains("onInterstitialLoaded")));
        // lastAdRequest keeps the whole getAds body for each placement; the adapter's platform
        // shows in its data.mediation field.
        assertEquals("MOPUB", stub.lastAdRequest("1001").getJSONObject("data").getString("mediation"));
        adapter.showInterstitial();
        AdActivity screen = startedAdScreen();
        // One wait covers both the callback and exactly one imp beacon for placement 1001, so a
        // second impression hit keeps the condition false.
        assertTrue(Wait.until(() -> events.contains("onInterstitialShown") && stub.hits("imp/1001") == 1));
        // The first ImageView under the ad screen's decor view is clicked as the creative.
        find(screen.getWindow().getDecorView(), ImageView.class).performClick();
        assertTrue(Wait.until(() -> events.contains("onInterstitialClicked") && stub.hits("clk/1001") == 1));
        // The check after this is not waited for, so the back press has to report the dismissal
        // and finish the screen synchronously.
        screen.onBackPressed();
        assertTrue(events.contains("onInterstitialDismissed") && screen.isFinishing());

        // A fresh adapter and listener with an id the test expects to fail; the assertion runs at
        // once, so the failure must already be recorded when loadInterstitial returns.
        new InterstitialAdapter().loadInterstitial(activity, listener(CustomEventInterstitialListener.class),
                new HashMap<>(), extras("placementid", "9999"));
        assertTrue(events.contains("onInterstitialFailed:ADAPTER_CONFIGURATION_ERROR"));
    }

    @Test
    public void anUninitializedSdkIsReportedAsAFailure() throws Exception {
        // With the SDK URL no longer pointing at the AdServerStub, init cannot have succeeded when
        // the loads run, and the test expects both adapters to report that as INTERNAL_ERROR.
        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:1/srv");
        Controller.getInstance().init(activity, null, "test-app");
        new InfeedAdapter().loadBanner(activity, listener(CustomEventBannerListener.class), new HashMap<>(),
                extras("placementid", "1005"));
        new InterstitialAdapter().loadInterstitial(activity, listener(CustomEventInterstitialListener.class),
                new HashMap<>(), extras("placementid", "1001"));
        // Exact list equality: the two failures in call order and no other callback, each already
        // recorded when its load returned, since nothing waits in between.
        assertEquals(List.of("onBannerFailed:INTERNAL_ERROR", "onInterstitialFailed:INTERNAL_ERROR"), events);
    }

    @Test
    public void bannersInvalidatedBeforeTheirResponseCloseNothing() {
        // No assertion: the test passes if onInvalidate, called right after loadBanner and before
        // the main looper is idled to deliver any response, throws nothing for each of the three
        // banner kinds.
        BannerAdapter banner = new BannerAdapter();
        banner.loadBanner(activity, listener(CustomEventBannerListener.class), new HashMap<>(), extras("placementid", "1003"));
        banner.onInvalidate();
        MediumRectangleAdapter mediumRectangle = new MediumRectangleAdapter();
        mediumRectangle.loadBanner(activity, listener(CustomEventBannerListener.class), new HashMap<>(), extras("placementid", "1004"));
        mediumRectangle.onInvalidate();
        InfeedAdapter infeed = new InfeedAdapter();
        infeed.loadBanner(activity, listener(CustomEventBannerListener.class), new HashMap<>(), extras("placementid", "1005"));
        infeed.onInvalidate();
    }

    @Test
    public void bannerViewReportsImpressionAndClick() throws Exception {
        // loadBanner returns the view the adapter passed to onBannerLoaded; show then attaches it
        // before the test waits for the impression.
        View banner = loadBanner(l -> new BannerAdapter().loadBanner(activity, l, new HashMap<>(),
                extras("placementid", "1003")));
        show(banner);
        assertTrue(Wait.until(() -> events.contains("onBannerImpression") && stub.hits("imp/1003") == 1));
        // The click goes to the returned view itself, so the adapter's click handling has to sit
        // on that view and not only on a child.
        banner.performClick();
        assertTrue(Wait.until(() -> events.contains("onBannerClicked") && stub.hits("clk/1003") == 1));
    }

    @Test
    public void mediumRectangleAndInfeedViewsShowTheirAd() throws Exception {
        // The medium rectangle hands MoPub a bare ImageView, while infeed puts its image as the
        // first child of a RelativeLayout.
        assertTrue(loadBanner(l -> new MediumRectangleAdapter().loadBanner(activity, l, new HashMap<>(),
                extras("placementid", "1004"))) instanceof ImageView);
        RelativeLayout infeed = (RelativeLayout) loadBanner(l -> new InfeedAdapter().loadBanner(activity, l, new HashMap<>(),
                extras("placementid", "1005")));
        assertTrue(infeed.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void feedInterstitialViewShowsTheStoredContainerAndRejectsABadPosition() throws Exception {
        // position arrives as a string in the extras; "2" loads, while "x" below fails.
        RelativeLayout view = (RelativeLayout) loadBanner(l -> new FeedInterstitialAdapter().loadBanner(activity, l, new HashMap<>(),
                extras("placementid", "1006", "position", "2")));
        // The load is expected to leave a container stored on the Controller singleton, which the
        // shown view then displays.
        assertNotNull(Controller.getInstance().getStoredContainer());
        show(view);
        assertTrue(view.getChildAt(0) instanceof ImageView);

        // Cleared by hand because this load does not go through loadBanner.
        events.clear();
        new FeedInterstitialAdapter().loadBanner(activity, listener(CustomEventBannerListener.class),
                new HashMap<>(), extras("placementid", "1006", "position", "x"));
        // The bad position must fail at once, as the first callback recorded.
        assertEquals("onBannerFailed:INTERNAL_ERROR", events.get(0));
        // assertFalse means the whole wait, about ten seconds, runs out with no onBannerLoaded,
        // proving no load follows the failure.
        assertFalse(Wait.until(() -> events.contains("onBannerLoaded")));
    }

    @Test
    public void rewardedVideoPlaysToTheEndAndRewards() throws Exception {
        // The test expects the rewarded video adapter to report through MoPub's manager, so the
        // manager is initialized and given a recording listener first.
        MoPubRewardedVideoManager.init(activity);
        MoPubRewardedVideoManager.setVideoListener(listener(MoPubRewardedVideoListener.class));
        RewardedVideoAdapter adapter = new RewardedVideoAdapter();
        // loadWithSdkInitialized is called directly, skipping MoPub's own load path; isReady turns
        // true once the ad has arrived.
        adapter.loadWithSdkInitialized(activity, new HashMap<>(), extras("placementid", "1002"));
        assertTrue(Wait.until(adapter::isReady));
        adapter.show();
        VideoView video = find(startedAdScreen().getWindow().getDecorView(), VideoView.class);
        // Robolectric does not play video, so the test fires the completion listener that the ad
        // screen set on the VideoView, with null as the player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(Wait.until(() -> events.contains("onRewardedVideoCompleted")));
    }

    @Test
    public void adaptersHandMoPubConsentToTheRequests() throws Exception {
        // Initializes MoPub itself, then forces GDPR to apply with no consent given, so the
        // adapter must hand gdprApplies YES and canCollect NO to the Controller.
        MoPub.initializeSdk(activity, new SdkConfiguration.Builder("test-unit").build(), null);
        assertTrue(Wait.until(MoPub::isSdkInitialized));
        MoPub.getPersonalInformationManager().forceGdprApplies();
        loadBanner(l -> new BannerAdapter().loadBanner(activity, l, new HashMap<>(),
                extras("placementid", "1003")));
        // The consent is read from the Controller's init properties rather than from one ad
        // request, after the load has completed.
        JSONObject data = Controller.getInstance().getInitProperties().getData();
        assertEquals("NO", data.getJSONObject("consent").getString("canCollect"));
        assertEquals("YES", data.getJSONObject("consent").getString("gdprApplies"));
        assertEquals("MOPUB", data.getString("mediation"));
    }
}
