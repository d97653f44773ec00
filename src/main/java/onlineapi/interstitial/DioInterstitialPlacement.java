/*
 * Wraps a Gson-parsed interstitial placement response whose data object holds a list of ads, and
 * hands out only the first ad.
 */
package onlineapi.interstitial;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import onlineapi.DioPlacement;

public class DioInterstitialPlacement extends DioPlacement {

    @SerializedName("data")
    @Expose
    public Data data;

    @Override
    public DioInterstitialAd getAd() {
        // Returns null when the ads list is absent or empty. The data object itself must be
        // present, or this throws NullPointerException.
        if (data.ads != null && data.ads.size() > 0) {
            return data.ads.get(0);
        }
        return null;
    }

    private class Data {
        @SerializedName("name")
        @Expose
        public String name;

        @SerializedName("ads")
        @Expose
        public List<DioInterstitialAd> ads = null;

        @SerializedName("status")
        @Expose
        public String status;
    }
}
