/*
 * Retrofit interface that posts a JSON body to /srv and returns the unparsed response body.
 */
package onlineapi;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DioOnlineApiRaw {

    @POST("/srv")
    Call<ResponseBody> getAd(@Body RequestBody jsonDataObject);

}
