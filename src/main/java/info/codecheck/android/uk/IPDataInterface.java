package info.codecheck.android.uk;

import info.codecheck.android.uk.model.IpDataResponse;
import retrofit2.Call;
import retrofit2.q.e;
import retrofit2.q.r;

public interface IPDataInterface {

    /**
     * Requests the base path "." with the key passed under the name "api-key".
     */
    @e(".")
    Call<IpDataResponse> getDetailsFromIPDATA(
            @r("api-key") String apiKey
    );
}
