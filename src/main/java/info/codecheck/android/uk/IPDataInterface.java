/*
 * Retrofit service that sends a GET to the base URL itself, passing the key as the api-key query
 * parameter.
 */
package info.codecheck.android.uk;

import info.codecheck.android.uk.model.IpDataResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IPDataInterface {

    @GET(".")
    Call<IpDataResponse> getDetailsFromIPDATA(
            @Query("api-key") String apiKey
    );
}
