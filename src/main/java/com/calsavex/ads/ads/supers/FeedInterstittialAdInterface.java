/*
 * Lets a full-screen feed ad give the view that shows it.
 */
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;

/**
 * An ad that fills a whole screen of a feed.
 */
public interface FeedInterstittialAdInterface {
    View getView(Context context);
}
