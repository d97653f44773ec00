/*
 * Models one native ad parsed by Gson. It exposes the values needed to render it, such as app
 * name, icon, rating and call-to-action text, and it reports clicks and impressions. Each accessor
 * goes through adData.getData() to SubData, so a response missing either level throws
 * NullPointerException on first use. Unlike the interstitial model, the JSON keys here are full
 * words and SubData also carries app metadata.
 */
package onlineapi.nativead;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import onlineapi.DioAd;
import onlineapi.RestApiHelper;

public class DioNativeAd extends DioAd {

    @SerializedName("adId")
    @Expose
    public String adId;

    @SerializedName("ad")
    @Expose
    public Data adData;

    public String getIcon200url() {
        return adData.getData().getIcon200url();
    }

    public String getCreativeUrl() {
        return adData.getData().getCreativeUrl();
    }

    public String getAppName() {
        return adData.getData().getAppName();
    }

    public String getCallToAction() {
        return adData.getData().getCallToActionText();
    }

    /**
     * Returns a primitive double from SubData, so unlike the boxed width and height it can never
     * be null.
     */
    public double getRating() {
        return adData.getData().getRating();
    }

    @Override
    public void sendClick(Context context) {
        callClickBeacon(context);
    }

    /**
     * A non-empty click URL is first sent as a beacon and then opened through redirect with the
     * given context. An empty URL skips both steps, and a null URL throws on isEmpty.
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
     * Uses the same guard as the click path, but only sends the beacon and never redirects.
     */
    private void callImpressionBeacon() {
        String url = adData.getData().getImpressionUrl();

        if (!url.isEmpty()) {
            RestApiHelper.callBeacon(url);
        }
    }

    /**
     * Outer envelope of the "ad" JSON object. Type and subtype are parsed and readable here, but
     * the reporting methods never look at them.
     */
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
     * Holds the creative payload. In several places the JSON key differs from the field name, for
     * example "shortDescription" fills description and "impressionBeacon" fills impressionUrl. A
     * field can be renamed without touching the JSON, but changing a key in the annotation changes
     * what is read.
     */
    private class SubData {
        @SerializedName("appName")
        @Expose
        private String appName;

        @SerializedName("callToAction")
        @Expose
        private String callToActionText;

        @SerializedName("shortDescription")
        @Expose
        private String description;

        @SerializedName("rating")
        @Expose
        private double rating;

        @SerializedName("icon100")
        @Expose
        private String icon100url;

        @SerializedName("icon200")
        @Expose
        private String icon200url;

        @SerializedName("pkgName")
        @Expose
        private String pkgName;

        @SerializedName("clickUrl")
        @Expose
        private String clickUrl;

        @SerializedName("impressionBeacon")
        @Expose
        private String impressionUrl;

        @SerializedName("creativeUrl")
        @Expose
        private String creativeUrl;

        @SerializedName("creativeWidth")
        @Expose
        private Integer width;

        @SerializedName("creativeHeight")
        @Expose
        private Integer height;

        public String getPkgName() {
            return pkgName;
        }

        public String getAppName() {
            return appName;
        }

        public String getDescription() {
            return description;
        }

        public String getCallToActionText() {
            return callToActionText;
        }

        public double getRating() {
            return rating;
        }

        public String getIcon100url() {
            return icon100url;
        }

        public String getIcon200url() {
            return icon200url;
        }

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
