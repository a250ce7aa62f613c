/*
 * Builds the Retrofit client for OCR requests. Its OkHttp interceptor logs each request body and
 * adds a Basic Authorization header and a User-Agent. The first getApiService call stores the
 * application context in static fields that getSessionToken, getSessionHash and getUserAgent read.
 * Those three therefore need getApiService to have run first.
 */
package app.ocr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import info.codecheck.android.CodecheckApplication;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

import okio.Buffer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import info.codecheck.android.model.SessionManager;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class OcrClient {
    private static Context appContext;
    private static CodecheckApplication application;
    private static Retrofit apiService;
    private static String userAgent;

    /**
     * Package-level entry point that the interceptor uses to log the body.
     */
    static String bodyAsString(Request request) {
        return readRequestBody(request);
    }

    private static String readRequestBody(Request request) {
        try {
            Request copy = request.newBuilder().build();
            // The body is written into an okio buffer and decoded as UTF-8. An IOException
            // produces fixed placeholder text rather than failing the request.
            Buffer utf8Buffer = new Buffer();
            copy.body().writeTo(utf8Buffer);
            return utf8Buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }

    public static synchronized String getSessionToken() {
        String uniqueId = application.getUniqueId();
        // Ids longer than 22 characters are cut to their first 22, so a 30-character id sends 22
        // characters and a 10-character id is sent unchanged. A null id stays null.
        return (uniqueId == null || uniqueId.length() <= 22) ? uniqueId : uniqueId.substring(0, 22);
    }

    public static synchronized String getSessionHash() {
        // Returns an empty hash if either the application's session or SessionManager's session is
        // missing.
        return (application.getSession() == null || SessionManager.getInstance().getSession() == null) ? "" : SessionManager.getInstance().getSession().getHash();
    }

    public static Retrofit getApiService(Context context) {
        if (apiService == null) {
            appContext = context;
            // The context must be the application object itself, because it is cast to
            // CodecheckApplication.
            application = (CodecheckApplication) context;
            // Lenient Gson accepts JSON that strict parsing would reject.
            Gson gson = new GsonBuilder().setLenient().create();
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // Logs each request body and adds the authorization and user agent headers
            httpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    Log.e("OCR", OcrClient.bodyAsString(request));
                    // Credentials.basic puts the session hash in the user-name position and the
                    // token in the password position. header replaces any existing User-Agent,
                    // while addHeader appends Authorization.
                    return chain.proceed(request.newBuilder().addHeader("Authorization", Credentials.basic(OcrClient.getSessionHash(), OcrClient.getSessionToken())).header("User-Agent", OcrClient.getUserAgent()).method(request.method(), request.body()).build());
                }
            });
            OkHttpClient client = httpClientBuilder.build();
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            // The base URL comes from the codecheck.ocr.url system property, with the built-in
            // address used when the property is unset.
            return retrofitBuilder.baseUrl(System.getProperty("codecheck.ocr.url", "https://ocr.scanner.example")).addConverterFactory(GsonConverterFactory.create(gson)).client(client).build();
        }
        return apiService;
    }

    public static synchronized String getUserAgent() {
        // The user agent is computed once and then cached. If the package lookup fails, the string
        // becomes "ProductScanner/X.X (Android/" followed by the OS release and ")".
        if (userAgent == null) {
            String str;
            try {
                str = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                str = "X.X";
            }
            userAgent = String.format("ProductScanner/%s (Android/%s)", str, Build.VERSION.RELEASE);
        }
        return userAgent;
    }
}
