/*
 * Retrofit interface that posts a JSON body to the /srv endpoint and has Gson parse the reply as
 * an interstitial or native placement.
 */
package onlineapi;

import okhttp3.RequestBody;

import onlineapi.interstitial.DioInterstitialPlacement;
import onlineapi.nativead.DioNativePlacement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DioOnlineApi {

    @POST("/srv")
    Call<DioInterstitialPlacement> getInterstitialPlacement(@Body RequestBody jsonDataObject);

    @POST("/srv")
    Call<DioNativePlacement> getNativePlacement(@Body RequestBody jsonDataObject);
}
