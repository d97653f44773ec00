/*
 * Told on the main thread when the id lookup ends.
 */
package com.calsavex.ads.device;

/**
 * Told when the device's advertising id lookup has finished.
 */
public interface DeviceEventsListener {
    void onDeviceIdRetrieved();
}
