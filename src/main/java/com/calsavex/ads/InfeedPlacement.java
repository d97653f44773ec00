/*
 * Placement for infeed ads. Each getInfeedContainer call makes a new InfeedAdContainer tied to
 * this placement and the given request id.
 */
package com.calsavex.ads;

import android.content.Context;

import com.calsavex.ads.containers.InfeedAdContainer;

public class InfeedPlacement extends Placement {
    public InfeedPlacement(String placementId) {
        super(placementId);
    }

    public InfeedAdContainer getInfeedContainer(Context context, String requestId) {
        return new InfeedAdContainer(context, this, requestId);
    }
}
