/*
 * Lets an ad shown inside the app's layout give its view.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;

/**
 * An ad shown inside the app's own layout, e.g. a feed row or a banner slot.
 */
public interface InfeedAdInterface {
    View getView(Context context);
}
