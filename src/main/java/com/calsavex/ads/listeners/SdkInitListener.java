/*
 * Gets either success or a DIOError explaining the failure.
 */
package com.calsavex.ads.listeners;

import com.calsavex.ads.exceptions.DIOError;

/**
 * Hears the end of Controller.init.
 */
public interface SdkInitListener {
    void onInit();

    void onInitError(DIOError error);
}
