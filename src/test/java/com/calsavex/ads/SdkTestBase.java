/*
 * Gives each subclass test a running AdServerStub, a set-up Activity and an initialized
 * Controller. startSdk asserts that Wait.until saw isInitialized become true, and stopStub shuts
 * the server down after each test.
 */
package com.calsavex.ads;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServerStub;
import testing.Wait;

/**
 * Starts the ad server stand-in and initializes the SDK against it before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AdServerStub stub;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        stub = AdServerStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is null here, since readiness is polled through isInitialized instead.
        Controller.getInstance().init(activity, null, "test-app");
        assertTrue(Wait.until(() -> Controller.getInstance().isInitialized()));
    }

    @After
    public void stopStub() {
        stub.stop();
    }
}
