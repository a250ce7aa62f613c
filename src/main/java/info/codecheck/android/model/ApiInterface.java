/*
 * Declares the app's HTTP endpoints for Retrofit, which builds an implementation whose methods
 * return Call objects that only run when executed or enqueued. Most endpoints answer with a loose
 * string-keyed map that the caller inspects by key. Paths without a leading slash resolve under
 * the base URL's path. Paths starting with a slash replace that path and keep only the scheme and
 * host, which is how the CO2, image upload, OCR submission and WebService calls reach other roots.
 */
package info.codecheck.android.model;

import info.codecheck.android.co2.pojo.CarbonFootPrint;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Sends the fields as a form-urlencoded body; the boolean is written as true or false.
     */
    @FormUrlEncoded
    @POST("rest/signup")
    Call<Map<String, Object>> signUp(@Field("email") String email,
                                    @Field("password") String password,
                                    @Field("newsletter") boolean allowNews);

    /**
     * The email argument goes out under the field name username.
     */
    @FormUrlEncoded
    @POST("rest/login/codecheck")
    Call<Map<String, Object>> loginWithCodecheck(@Field("username") String email,
                                                @Field("password") String password);

    /**
     * The provider token travels as a query parameter, so it is part of the request URL.
     */
    @GET("rest/login/facebook")
    Call<Map<String, Object>> loginWithFacebook(@Query("token") String token);

    @GET("rest/login/google")
    Call<Map<String, Object>> loginWithGoogle(@Query("token") String token);

    @GET("rest/login/hash")
    Call<Map<String, Object>> loginWithHash(@Query("hash") String hash);

    @GET("rest/login/secondary")
    Call<Map<String, Object>> loginWithSecondaryHash(@Query("hash") String hash);

    @GET("rest/login/current")
    Call<Map<String, Object>> currentLogin();

    @GET("rest/login/anonymous")
    Call<Map<String, Object>> loginAnonymous();

    @GET("rest/login/refreshPersonalProfile")
    Call<Map<String, Object>> refreshPersonalProfile();

    @GET("rest/login/resetPersonalProfile")
    Call<Map<String, Object>> resetPersonalProfile();

    @GET("rest/logout")
    Call<Map<String, Object>> logout();

    @GET("rest/session/check")
    Call<Map<String, Object>> checkSession();

    /**
     * This is a GET, so all three values go in the query string; a null email or name is left out
     * of the query.
     */
    @GET("rest/user/profile")
    Call<Map<String, Object>> updateProfile(@Query("email") String email,
                                           @Query("anonymous") boolean anonymous,
                                           @Query("name") String name);

    @GET("rest/user/location")
    Call<Map<String, Object>> sendLocation(@Query("latitude") String latitude,
                                          @Query("longitude") String longitude);

    /**
     * Each argument fills a path placeholder, and Retrofit rejects a null value, so all four must
     * be set. The data segment is inserted as given, so the caller must percent-encode it first,
     * or characters such as a slash would split it into extra segments.
     */
    @GET("rest/push/schedule/{deviceId}/{sendAfterDays}/{sendAfterMinutes}/{data}")
    Call<Map<String, Object>> schedulePushNotification(@Path("deviceId") String deviceId,
                                                      @Path("sendAfterDays") Integer sendAfterDays,
                                                      @Path("sendAfterMinutes") Integer sendAfterMinutes,
                                                      @Path(value = "data", encoded = true)
                                                       String data);

    @GET("rest/push/cancel/{messageId}")
    Call<Map<String, Object>> cancelPushNotification(@Path("messageId") String messageId);

    @GET("rest/survey/link")
    Call<Map<String, Object>> getSurveyLink();

    /**
     * Arguments are matched to placeholders by name, not position, so answer fills the last
     * segment although it is the second argument.
     */
    @GET("rest/feedback/answer/{questionId}/{productId}/{answer}")
    Call<Map<String, Object>> productFeedback(@Path("questionId") String questionId,
                                             @Path("answer") String answer,
                                             @Path("productId") String productId);

    /**
     * Overload for ratings: the float is written in Java's default form, e.g. 4.0f becomes 4.0 in
     * the path.
     */
    @GET("rest/feedback/rating/{productId}/{rating}")
    Call<Map<String, Object>> productFeedback(@Path("productId") long productId,
                                             @Path("rating") float answer);

    @GET("rest/survey/texts")
    Call<Map<String, Object>> loadSurveyOfferwallTexts();

    /**
     * The OCR calls are typed as HashMap rather than Map; their ids are boxed Long, so a null id
     * drops the query parameter.
     */
    @GET("rest/ocr/start")
    Call<HashMap<String, Object>> startOCRProcess(@Query("ean") Long ean);

    @GET("rest/ocr/process")
    Call<HashMap<String, Object>> processOcr();

    @GET("rest/ocr/frontImage")
    Call<HashMap<String, Object>> setOCRFrontImageId(@Query("imageId") Long imageId);

    @GET("rest/ocr/ingredientsImage")
    Call<HashMap<String, Object>> setOCRIngredientsImageId(@Query("imageId") Long imageId);

    @GET("rest/ocr/ingredientsCropImage")
    Call<HashMap<String, Object>> setOCRIngredientsCropImageId(@Query("imageId") Long imageId);

    /**
     * The leading slash bypasses the base URL's path; this is the only call whose body converts to
     * a dedicated type instead of a map.
     */
    @GET("/v1/products")
    Call<CarbonFootPrint> getCO2Data(@Query("ean") long ean,
                                    @Query("version") int version);

    @GET("rest/user/favorites/add")
    Call<Map<String, Object>> addFavorite(@Query("productId") Long productId);

    @GET("rest/user/favorites/remove")
    Call<Map<String, Object>> removeProduct(@Query("productId") Long productId);

    /**
     * Each part is a prebuilt MultipartBody.Part carrying its own name and content type, which is
     * why the annotation has no name.
     */
    @Multipart
    @POST("/bild/upload")
    Call<HashMap<String, Object>> uploadImage(@Part MultipartBody.Part image);

    @Multipart
    @POST("/api/v1/ocr/food")
    Call<HashMap<String, Object>> sendOcrFoodData(@Part MultipartBody.Part front_image, @Part MultipartBody.Part metadata);

    @Multipart
    @POST("/api/v1/ocr/cosmetic")
    Call<HashMap<String, Object>> sendOcrCosmeticData(@Part MultipartBody.Part front_image, @Part MultipartBody.Part metadata);

    /**
     * POST with every value in the path; positive is an int, so the caller chooses the number
     * sent.
     */
    @POST("rest/comment/vote/{commentId}/{productId}/{isPositive}")
    Call<Map<String, Object>> vote(@Path("commentId") long commentId,
                                  @Path("productId") long productId,
                                  @Path("isPositive") int positive);

    @GET("/WebService/rest/auth/token-generate")
    Call<Map<String, Object>> generateToken(@Query("email") String email,
                                           @Query("newsletter") boolean receiveNewsLetter,
                                           @Query("lang") String language);

    @GET("/WebService/rest/config")
    Call<Map<String, Object>> getProperty(@Query("key") String email);

    @GET("/WebService/rest/auth/token-verification")
    Call<Map<String, Object>> validateToken(@Query("token") String token,
                                           @Query("email") String email,
                                           @Query("curr_email") String currEmail);

    @GET("rest/login/forgot")
    Call<Map<String, Object>> forgotPassword(@Query("email") String email);

    @GET("rest/session/pers/profile")
    Call<Map<String, Object>> updatePersonalizationProfileType(@Query("name") String goal);
}
