/*
 * Checks Controller.init against the test server. On success the listener hears onInit,
 * isInitialized is true, each known placement id maps to its exact placement class, and an unknown
 * id throws DioSdkException. When the call fails, the listener hears ErrorMisc and the Controller
 * ends up not initialized.
 */
package com.calsavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.SdkInitListener;

import org.junit.Test;

import stubs.AdServerStub;
import testing.Wait;

public class ControllerTest extends SdkTestBase {
    /**
     * A one-slot array lets the anonymous listener record the result; null means nothing has been
     * heard yet.
     */
    private final String[] heard = new String[1];

    private void init() {
        Controller.getInstance().init(activity, new SdkInitListener() {
            @Override
            public void onInit() {
                heard[0] = "init";
            }

            @Override
            public void onInitError(DIOError error) {
                heard[0] = "error " + error.getErrorCode();
            }
        }, "test-app");
    }

    @Test
    public void initLearnsThePlacementsAndTheirKinds() throws Exception {
        init();
        assertTrue(Wait.until(() -> heard[0] != null));
        assertEquals("init", heard[0]);
        Controller controller = Controller.getInstance();
        assertTrue(controller.isInitialized());
        // assertSame on the class rejects subclasses, so each id's exact kind is checked, e.g.
        // 1001 maps to plain Placement.
        assertSame(Placement.class, controller.getPlacement("1001").getClass());
        assertSame(BannerPlacement.class, controller.getPlacement("1003").getClass());
        assertSame(MediumRectanglePlacement.class, controller.getPlacement("1004").getClass());
        assertSame(InfeedPlacement.class, controller.getPlacement("1005").getClass());
        assertSame(FeedInterstitialPlacement.class, controller.getPlacement("1006").getClass());
        try {
            controller.getPlacement("9999");
            throw new AssertionError("unknown id accepted");
        } catch (DioSdkException expected) {
        }
    }

    @Test
    public void initReportsAServerFailure() throws Exception {
        // startSdk has already initialized the Controller, so this second init, aimed at a failing
        // address, must leave it uninitialized, as asserted below.
        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:1/srv");
        init();
        assertTrue(Wait.until(() -> heard[0] != null));
        assertEquals("error ErrorMisc", heard[0]);
        assertFalse(Controller.getInstance().isInitialized());
    }
}
