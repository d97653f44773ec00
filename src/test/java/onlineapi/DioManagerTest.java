/*
 * Exercises DioManager against a fresh AdServerStub per test: initializing, fetching interstitial
 * and native placements, showing them and sending their beacons. DioManager is kept as a static
 * instance; setUp nulls it so every test builds a new one, and tearDown cleans it before the
 * server stops. Tests that need the server call init() first and wait for its callback.
 */
package onlineapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.fenlatec.phonecleaner.R;

import onlineapi.nativead.DioNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.AdServerStub;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class DioManagerTest {
    private AdServerStub stub;
    private Application app;
    private DioManager manager;

    @Before
    public void setUp() throws Exception {
        stub = AdServerStub.start();
        app = RuntimeEnvironment.getApplication();
        // Cleared so that DioManager.get creates a new manager for this test's application instead
        // of reusing one from an earlier test.
        DioManager.dioManager = null;
        manager = DioManager.get(app);
    }

    @After
    public void tearDown() {
        manager.clean();
        stub.stop();
    }

    private void init() throws Exception {
        // A one-element array because the lambda may only capture effectively final locals yet has
        // to flag completion.
        final boolean[] finished = {false};
        manager.init(() -> finished[0] = true);
        assertTrue("onInitFinished", Wait.until(() -> finished[0]));
    }

    @Test
    public void showInterstitialAdOpensTheAdScreenWithItsBeacons() throws Exception {
        init();
        // showInterstitialAd starts the ad screen by itself once the placement arrives, so the
        // test only waits for the intent on the application.
        manager.showInterstitialAd("2883");
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that was polled, since
        // getNextStartedActivity removes it from the queue.
        assertTrue(Wait.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(InterstitialAdActivity.class.getName(), started[0].getComponent().getClassName());

        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, started[0]).setup().get();
        ImageView banner = activity.findViewById(R.id.imageView_banner);
        // The creative is loaded in the background, so the image shows up some loops after the
        // screen is created.
        assertTrue("creative", Wait.until(() -> banner.getDrawable() != null));
        assertTrue("impression", Wait.until(() -> stub.hits("imp/2883") == 1));
        banner.performClick();
        assertTrue("click", Wait.until(() -> stub.hits("clk/2883") == 1));
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanWhileAPlacementIsRequestedShowsNothing() throws Exception {
        init();
        manager.showInterstitialAd("2883");
        // clean() while the request is in flight: the placement is still cached when its response
        // comes, but no screen is started.
        manager.clean();
        assertTrue(Wait.until(() -> manager.getInterstitialPlacements().size() == 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fetchNativePlacementCachesItsAd() throws Exception {
        init();
        manager.fetchNativePlacement("2885");
        assertTrue(Wait.until(() -> manager.getNativePlacements().size() == 1));
        DioNativeAd ad = manager.getNativePlacements().get(0).getAd();
        assertEquals("Sample Cleaner", ad.getAppName());
        assertEquals("Install", ad.getCallToAction());
        assertEquals(4.5, ad.getRating(), 0);
        // The icon URL is built from this run's server base, so the expected value changes with
        // the port.
        assertEquals(stub.getBase() + "/ctv.png", ad.getIcon200url());
        manager.sendImpression(ad);
        // Both beacons are sent in the background; the wait needs exactly one hit of each for
        // placement 2885.
        manager.sendClick(app, ad);
        assertTrue(Wait.until(() -> stub.hits("imp/2885") == 1 && stub.hits("clk/2885") == 1));
    }

    @Test
    public void exitAdOpensForResultOnlyWithACachedPlacement() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before init, with nothing cached, the exit ad starts nothing.
        manager.showInterstitialAdOnExit(activity, "2883");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        init();
        // showInterstitialAd also caches the placement; waiting for the cache lets the exit call
        // find it.
        manager.showInterstitialAd("2883");
        assertTrue(Wait.until(() -> manager.getInterstitialPlacements().size() == 1));
        manager.showInterstitialAdOnExit(activity, "2883");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Started for result with request code 100, the code on which MainActivity finishes.
        assertEquals(100, started.requestCode);
        assertEquals(InterstitialAdActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void placementWithoutOkStatusIsNotCached() throws Exception {
        init();
        manager.showInterstitialAd("9999");
        manager.fetchNativePlacement("9999");
        // A condition that never holds, so the full wait of about ten seconds passes and both
        // responses can arrive before the counts are read.
        Wait.until(() -> false);
        // The test expects 9999 to come back without an ok status, so neither list may cache it.
        assertEquals(0, manager.getInterstitialPlacements().size());
        assertEquals(0, manager.getNativePlacements().size());
    }
}
