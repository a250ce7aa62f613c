package info.codecheck.android.co2;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static, process-wide holder of the Retrofit instance for the CO2 service. It is built again
 * when the configured base URL changes.
 */
public abstract class CarbonFootPrintAPIClient {
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance(Context context) {
        String baseUrl = System.getProperty("codecheck.co2.url", "https://co2.scanner.example");
        if (retrofit == null || !retrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {
            Gson gson = new GsonBuilder().setLenient().create();
            OkHttpClient client = new OkHttpClient.Builder().build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    // Results reach the main thread, where the listeners update their views.
                    .callbackExecutor(ContextCompat.getMainExecutor(context))
                    .build();
        }
        return retrofit;
    }
}
