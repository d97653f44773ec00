/*
 * Builds an ad request for one placement and turns the service's reply into an AdProvider. The
 * constructor makes a request id and takes the controller's init data object. setPosition and
 * setContentKeywords add "pos" and "contentKeywords" to that object, so they belong before
 * requestAd. requestAd sends the app id, placement id and data through the controller's service
 * client and builds an AdUnit for each usable entry in the reply's "ads" list. It then reports
 * onAdReceived with a new AdProvider, or onNoAds with an error code.
 */
package com.calsavex.ads;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calsavex.ads.ads.AdUnit;
import com.calsavex.ads.ads.Banner;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioErrorCode;
import com.calsavex.ads.exceptions.DioSdkInternalException;
import com.calsavex.ads.listeners.AdRequestListener;
import com.calsavex.ads.listeners.ServiceResponseListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {
    public static final String TAG = "AdRequest";

    private String placementId;
    /**
     * Built once per instance from the class name and the decimal identity hash, for example
     * "AdRequest@28768471", and set on every unit built from the reply.
     */
    private String requestId;
    /**
     * The constructor does not write this default into requestData, so the service sees a position
     * only after setPosition.
     */
    private Banner.Position position = Banner.Position.ABOVE_THE_FOLD;
    private JSONObject requestData;
    private AdRequestListener requestListener;
    private AdProvider adProvider;

    public AdRequest(String placementId) {
        this.placementId = placementId;
        generateRequestId();
        this.requestData = Controller.getInstance().getInitProperties().getData();
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdRequestListener(@NonNull AdRequestListener listener) {
        requestListener = listener;
    }

    public void setPosition(Banner.Position position) {
        this.position = position;
        try {
            // Stores the position's value under "pos"; if the put fails, the stack trace is
            // printed and the field still keeps the new position.
            requestData.put("pos", this.position.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Banner.Position getPosition() {
        return this.position;
    }

    public void setContentKeywords(List<String> keywords) {
        try {
            // Replaces any earlier keyword list; the array overload passes through here by way of
            // Arrays.asList.
            requestData.put("contentKeywords", new JSONArray(keywords));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setContentKeywords(String[] keywords) {
        setContentKeywords(Arrays.asList(keywords));
    }

    public void requestAd() {
        // Cleared first, so getAdProvider returns null until a reply yields at least one unit;
        // calling again drops the earlier provider.
        adProvider = null;

        Controller controller = Controller.getInstance();

        ServiceClient client = controller.getServiceClient();

        try {
            client.requestAds(controller.getAppId(), this.placementId, this.requestData,
                    new ServiceResponseListener() {
                        @Override
                        public void onSuccessResponse(JSONObject response) {
                            try {
                                JSONArray adList = response.getJSONArray("ads");

                                LinkedList<AdUnit> adUnits = new LinkedList<AdUnit>();

                                // Each entry is converted on its own. An entry that is not an
                                // object, lacks "ad", or makes the factory throw is printed and
                                // skipped, and a null from the factory is dropped, so one bad
                                // entry does not lose the rest. "offering" is optional and passes
                                // null when absent.
                                for (int i = 0; i < adList.length(); i++) {
                                    try {
                                        JSONObject adUnitResponse = (JSONObject) adList.get(i);

                                        AdUnit adUnit = AdUnit.factory(requestId,
                                                adUnitResponse.getJSONObject("ad"),
                                                adUnitResponse.optJSONObject("offering")
                                        );
                                        if (adUnit != null) {
                                            // Placement and request ids are set on the unit after
                                            // the factory has built it.
                                            adUnit.setPlacementId(placementId);
                                            adUnit.setRequestId(requestId);
                                            adUnits.add(adUnit);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // An empty list ends here with ErrorNoAds, and so does a reply of
                                // three entries that all fail to convert.
                                if (adUnits.size() == 0) {
                                    if (requestListener != null) {
                                        requestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoAds, "No ads"));
                                        Controller.getInstance().logMessage(" No ads. ", Log.DEBUG, TAG);
                                    }
                                } else {
                                    // The provider receives the units in reply order, so the first
                                    // usable entry is preloaded first.
                                    adProvider = new AdProvider(adUnits);

                                    if (requestListener != null) {
                                        requestListener.onAdReceived(adProvider);
                                    }
                                }
                            } catch (JSONException e) {
                                // An "ads" section that is not a list gives no ads.
                                e.printStackTrace();
                                // A reply with no "ads" key also ends here, with
                                // ErrorNoDataSectionInResponse.
                                if (requestListener != null) {
                                    requestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoDataSectionInResponse, "No data section in response"));
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(String placementId, String errorMessage) {
                            if (requestListener != null) {
                                // An error reply gets the same code as a reply without an "ads"
                                // list; the placement id and message are not passed on.
                                requestListener.onNoAds(new DIOError(DioErrorCode.ErrorNoDataSectionInResponse, "No data section in response"));
                            }
                        }

                        @Override
                        public void onError(String placementId, String errorMessage) {
                            if (requestListener != null) {
                                // Any other failure is reported as ErrorMisc, again without the
                                // service's message.
                                requestListener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
                            }
                        }
                    }
            );
        } catch (DioSdkInternalException e) {
            // The client threw before any reply arrived, so the listener runs inside requestAd
            // itself rather than from a callback.
            e.printStackTrace();
            if (requestListener != null) {
                requestListener.onNoAds(new DIOError(DioErrorCode.ErrorMisc, "No ads"));
            }
        }
    }

    public AdProvider getAdProvider() {
        return adProvider;
    }

    public String getId() {
        return requestId;
    }

    private void generateRequestId() {
        this.requestId = this.getClass().getSimpleName() + "@" + this.hashCode();
    }
}
