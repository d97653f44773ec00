/*
 * Base type for ads that report clicks and impressions.
 */
package onlineapi;

import android.content.Context;

public abstract class DioAd {

    abstract public void sendClick(Context context);

    abstract public void sendImpression();

}
