/*
 * Wraps a Gson-parsed native placement response and hands out the first ad from its data list.
 */
package onlineapi.nativead;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import onlineapi.DioPlacement;

public class DioNativePlacement extends DioPlacement {

    @SerializedName("data")
    @Expose
    public Data data;

    @Override
    public DioNativeAd getAd() {
        // Returns null for an absent or empty ads list. A missing data object instead throws
        // NullPointerException.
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
        public List<DioNativeAd> ads = null;

        @SerializedName("status")
        @Expose
        public String status;
    }
}
