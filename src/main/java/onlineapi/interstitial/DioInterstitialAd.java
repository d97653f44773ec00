/*
 * Models one interstitial ad as parsed from JSON by Gson, and reports its click and impression.
 * The nested Data and SubData classes follow the shape of the response. Every public method
 * reaches through adData.getData(), so both levels must be filled in before any method is called.
 */
package onlineapi.interstitial;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import onlineapi.DioAd;
import onlineapi.RestApiHelper;

public class DioInterstitialAd extends DioAd {

    @SerializedName("adId")
    @Expose
    public String adId;

    @SerializedName("ad")
    @Expose
    public Data adData;

    /**
     * Throws NullPointerException if adData or its nested data is missing, because nothing here
     * checks for null.
     */
    public String getCreativeUrl() {
        return adData.getData().getCreativeUrl();
    }

    @Override
    public void sendClick(Context context) {
        callClickBeacon(context);
    }

    /**
     * An empty click URL skips both the beacon and the redirect, and a null one throws on isEmpty.
     * The beacon call comes before the redirect to the same URL.
     */
    private void callClickBeacon(Context context) {
        String url = adData.getData().getClickUrl();

        if (!url.isEmpty()) {
            RestApiHelper.callBeacon(url);
            RestApiHelper.redirect(context, url);
        }
    }

    @Override
    public void sendImpression() {
        callImpressionBeacon();
    }

    /**
     * Follows the click path without a redirect: only a non-empty impression URL is sent as a
     * beacon.
     */
    private void callImpressionBeacon() {
        String url = adData.getData().getImpressionUrl();

        if (!url.isEmpty()) {
            RestApiHelper.callBeacon(url);
        }
    }

    private class Data {
        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("subtype")
        @Expose
        private String subtype;

        @SerializedName("data")
        @Expose
        private SubData data;

        public String getType() {
            return type;
        }

        public String getSubtype() {
            return subtype;
        }

        public SubData getData() {
            return data;
        }
    }

    /**
     * Short JSON keys map to longer field names here, for example "clk" fills clickUrl. Width and
     * height are boxed Integers and may be null.
     */
    private class SubData {
        @SerializedName("clk")
        @Expose
        private String clickUrl;

        @SerializedName("imp")
        @Expose
        private String impressionUrl;

        @SerializedName("ctv")
        @Expose
        private String creativeUrl;

        @SerializedName("w")
        @Expose
        private Integer width;

        @SerializedName("h")
        @Expose
        private Integer height;

        public String getClickUrl() {
            return clickUrl;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public String getCreativeUrl() {
            return creativeUrl;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }
    }
}
