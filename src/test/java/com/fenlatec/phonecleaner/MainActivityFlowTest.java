/*
 * Drives MainActivity through its lifecycle with a fresh AdServerStub per test and checks which
 * screens it starts, when it asks MoPub for an interstitial, and when it finishes. The
 * interstitial fails in these runs, so each request is counted by the activity's "MoPub -
 * onInterstitialFailed" log line under its package tag. interstitialFailures waits for a count but
 * returns the real one, so a test can also see that no extra request was made.
 */
package com.fenlatec.phonecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import ads.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServerStub;
import testing.Wait;

/** MainActivity's flows: grid, interstitial between screens, back press and request code 100. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowTest {
    private AdServerStub stub;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = AdServerStub.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        stub.stop();
    }

    /** Waits until MoPub has reported onInterstitialFailed n times; returns how often it did. */
    private static long interstitialFailures(int n) throws Exception {
        // The outcome of the wait is ignored; the caller's assertEquals then reports the actual
        // count, for example 1 instead of 2 when a request never happened.
        Wait.until(() -> failures() >= n);
        return failures();
    }

    private static long failures() {
        // Counts every matching log line seen so far in this test, so the number only ever grows.
        return ShadowLog.getLogsForTag("com.fenlatec.phonecleaner").stream()
                .filter(log -> log.msg.equals("MoPub - onInterstitialFailed")).count();
    }

    @Test
    public void gridItemsOpenTheirScreens() {
        GridView grid = activity.findViewById(R.id.gridview);
        // Only the position decides the screen, so the view can be null; position 2 lies beyond
        // the two tools and must start nothing.
        grid.performItemClick(null, 0, 0);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 1, 1);
        assertEquals(BateryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fourthResumeAsksMoPubForTheInterstitial() throws Exception {
        PreferencesHelper prefs = new PreferencesHelper(activity);
        // The first resume during setup already counts as one showing and asks MoPub once, which
        // fails.
        assertEquals(1, interstitialFailures(1));
        assertEquals(1, prefs.getIntFromPref(PreferencesHelper.SHOWN_COUNTER));
        // Two more resumes bring the counter to 3 without a new request; the fourth resume below
        // asks again while the counter holds at 3.
        controller.pause().resume().pause().resume();
        assertEquals(3, prefs.getIntFromPref(PreferencesHelper.SHOWN_COUNTER));
        assertEquals(1, failures());

        controller.pause().resume();
        assertEquals(3, prefs.getIntFromPref(PreferencesHelper.SHOWN_COUNTER));
        assertEquals(2, interstitialFailures(2));
    }

    @Test
    public void backPressClosesTheAppOnceTheInterstitialFails() throws Exception {
        interstitialFailures(1);
        // The back press asks for the interstitial instead of finishing; only its failure, the
        // second one logged, finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, interstitialFailures(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultOfRequestCode100Finishes() {
        // Any other request code is ignored; 100 finishes whatever the result, here
        // RESULT_CANCELED. DioManager's exit ad is started for result with 100, as DioManagerTest
        // checks.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
