/*
 * Gives the medium rectangle view by delegating to the inherited banner lookup, so it returns
 * whatever getBanner returns, null included.
 */
package com.calsavex.ads;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A banner of the medium rectangle size; the server sends its creative in that size.
 */
public class MediumRectanglePlacement extends BannerPlacement {
    public MediumRectanglePlacement(String placementId) {
        super(placementId);
    }

    @Nullable
    public View getMediumRectangle(Context context, String requestId) {
        return getBanner(context, requestId);
    }
}
