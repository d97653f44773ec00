/*
 * Tests the request and load flow of the ad SDK against the initialized test server and, where a
 * reply must be controlled, against a local HttpServer. Every listener callback appends what it
 * got to heard: the provider, the Ad or the error code. Each test waits until heard is non-empty
 * before asserting. request runs one placement's AdRequest and returns the first thing heard,
 * while provider builds an AdProvider directly from AdUnits to test fall-through between units
 * without a server.
 */
package com.calsavex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.AdLoadListener;
import com.calsavex.ads.listeners.AdRequestListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubs.AdServerStub;
import testing.Wait;

public class AdRequestTest extends SdkTestBase {
    /** What the listeners heard: the provider, the loaded ad, or an error code. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Started by serve and stopped after each test; serve stops any earlier one first.
     */
    private HttpServer canned;

    @After
    public void stopCanned() {
        if (canned != null) {
            canned.stop(0);
        }
    }

    private AdRequestListener requestListener() {
        return new AdRequestListener() {
            @Override
            public void onAdReceived(AdProvider adProvider) {
                heard.add(adProvider);
            }

            @Override
            public void onNoAds(DIOError error) {
                heard.add(error.getErrorCode());
            }
        };
    }

    private AdProvider listen(AdProvider provider) {
        provider.setAdLoadListener(new AdLoadListener() {
            @Override
            public void onLoaded(Ad ad) {
                heard.add(ad);
            }

            @Override
            public void onFailedToLoad(DIOError error) {
                heard.add(error.getErrorCode());
            }
        });
        return provider;
    }

    private Object request(Placement placement) throws Exception {
        // Cleared first, so the wait below sees only this request's outcome.
        heard.clear();
        AdRequest request = placement.newAdRequest();
        request.setAdRequestListener(requestListener());
        request.requestAd();
        assertTrue(Wait.until(() -> !heard.isEmpty()));
        return heard.get(0);
    }

    private AdUnit unit(String ctv) throws Exception {
        // Each unit is an infeed ad carrying the given ctv value. The tests pass a reachable image
        // URL, a missing one, or an empty value to make the unit load, fail, or give no fill.
        return AdUnit.factory("r", new JSONObject("{'type':'infeed','data':{'ctv':'" + ctv + "'}}"), null);
    }

    private AdProvider provider(AdUnit... units) {
        return listen(new AdProvider(new LinkedList<>(Arrays.asList(units))));
    }

    /** Points the SDK at a server that answers every post with reply. */
    private void serve(String reply) throws Exception {
        stopCanned();
        // Port 0 lets the system pick a free port, which is read back below to build the SDK URL.
        canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        canned.start();
        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:" + canned.getAddress().getPort() + "/");
    }

    @Test
    public void requestGivesAProviderThatLoadsOnce() throws Exception {
        // Placement 1003 is a banner placement, so the loaded ad heard is a Banner.
        AdProvider provider = listen((AdProvider) request(Controller.getInstance().getPlacement("1003")));
        heard.clear();
        provider.loadAd();
        assertTrue(Wait.until(() -> !heard.isEmpty()));
        assertTrue(heard.get(0) instanceof Banner);
        assertEquals("1003", ((Ad) heard.get(0)).getPlacementId());
        // A second loadAd on the same provider throws DioSdkException. It also tells the load
        // listener ErrorLoadingProviderMoreThanOnce, which becomes heard's second entry.
        try {
            provider.loadAd();
            throw new AssertionError("second load accepted");
        } catch (DioSdkException expected) {
            assertEquals("ErrorLoadingProviderMoreThanOnce", heard.get(1).toString());
        }
    }

    @Test
    public void failedEmptyAndMalformedReplies() throws Exception {
        // A Placement built directly with an id the Controller doesn't know gets
        // ErrorNoDataSectionInResponse from the test server.
        assertEquals("ErrorNoDataSectionInResponse", request(new Placement("9999")).toString());
        serve("{'ads':[]}");
        assertEquals("ErrorNoAds", request(new Placement("1003")).toString());
        // Of the four entries, only the last is a complete infeed ad. One lacks data, one is not
        // an object, and one has a type the SDK drops, so the provider holds one ad.
        serve("{'ads':[{'ad':{'type':'infeed'}}, 'x', {'ad':{'type':'audio','data':{}}},"
                + " {'ad':{'type':'infeed','data':{'ctv':'c'}}}]}");
        assertEquals(1, ((AdProvider) request(new Placement("1003"))).getNumberOfAds());
        // A null ads value counts as no data section, unlike an empty array, which gives
        // ErrorNoAds.
        serve("{'ads':null}");
        assertEquals("ErrorNoDataSectionInResponse", request(new Placement("1003")).toString());
        // A call that fails outright surfaces as ErrorMisc.
        System.setProperty(AdServerStub.SDK_URL_PROPERTY, "http://127.0.0.1:1/srv");
        assertEquals("ErrorMisc", request(new Placement("1003")).toString());
    }

    @Test
    public void providerFallsThroughErrorAndNoFill() throws Exception {
        String missing = stub.getBase() + "/missing.png";
        AdUnit good = unit(stub.getBase() + "/ctv.png");
        // Units are tried in order. The missing file fails, the empty value gives no fill, and the
        // third loads and is the Ad heard.
        provider(unit(missing), unit(""), good).loadAd();
        assertTrue(Wait.until(() -> !heard.isEmpty()));
        assertSame(good, heard.get(0));
        heard.clear();
        // When no unit loads, the code heard here follows the last unit tried. A no-fill last
        // gives ErrorNoFill.
        provider(unit(missing), unit("")).loadAd();
        assertTrue(Wait.until(() -> !heard.isEmpty()));
        assertEquals("ErrorNoFill", heard.get(0).toString());
        heard.clear();
        // A failed fetch last gives ErrorNoAds, even after an earlier no-fill.
        provider(unit(""), unit(missing)).loadAd();
        assertTrue(Wait.until(() -> !heard.isEmpty()));
        assertEquals("ErrorNoAds", heard.get(0).toString());
    }
}
