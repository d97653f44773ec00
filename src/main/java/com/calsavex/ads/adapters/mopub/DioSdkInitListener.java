/*
 * Fans SDK initialization results out to listeners kept per placement id in one shared instance;
 * onInit and onInitError reach every non-null entry, and adapters remove their entry by placement
 * id in onInvalidate.
 */
package com.calsavex.ads.adapters.mopub;

import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.listeners.SdkInitListener;

import java.util.HashMap;

public class DioSdkInitListener implements SdkInitListener {
    public static DioSdkInitListener instance;
    /**
     * Keyed by placement id, so each placement holds at most one listener; iteration order is
     * unspecified.
     */
    private HashMap<String, SdkInitListener> listeners = new HashMap<>();
    private DioSdkInitListener() {}

    /**
     * Creates the shared instance on first call and returns that same one afterwards.
     */
    public static DioSdkInitListener getInstance() {
        if(instance == null) {
            instance = new DioSdkInitListener();
        }
        return instance;
    }

    public void removeListener(String plId) {
        listeners.remove(plId);
    }

    @Override
    public void onInit() {
        for(SdkInitListener listener: listeners.values()) {
            if(listener != null) {
                listener.onInit();
            }
        }
    }

    @Override
    public void onInitError(DIOError error) {
        for(SdkInitListener listener: listeners.values()) {
            if(listener != null) {
                listener.onInitError(error);
            }
        }
    }
}
