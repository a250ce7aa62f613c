/*
 * Wraps the app's server calls in blocking methods that return model objects or throw a
 * ServiceException carrying an error code. JSON endpoints go through requestJson and doRequest
 * over HttpURLConnection; those calls are serialized on the Session, retried after a dropped
 * connection, and resent once after a token refresh on 401. The other endpoints go through the
 * session's Retrofit API via executeCall, which returns the answer body as a Map. Callers then
 * look for a "result" key and hand any other answer to throwServiceError or throwErrorFromJson.
 * The OCR uploads and the CO2 lookup are instead enqueued on their own Retrofit clients and report
 * to callbacks. Code 100 marks a missing network and 503 a server that did not answer.
 */
package info.codecheck.android.model;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.ocr.OcrCallback;
import app.ocr.OcrClient;

import app.ui.LocaleHelper;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.co2.CarbonFootPrintAPIClient;
import info.codecheck.android.co2.Co2DataListener;
import info.codecheck.android.co2.pojo.CarbonFootPrint;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.json.JsonBodies;
import info.codecheck.android.model.personalization.PersProfileType;
import info.codecheck.android.model.personalization.PersonalizationItem;
import info.codecheck.android.model.personalization.PersonalizationSection;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.ValueChangeListener;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class CodecheckService {
    public static final String TAG = "a";
    /**
     * Static, so it is shared by every instance. It is set only by updateLocale after the server
     * accepts the change, and nothing in this class resets it.
     */
    public static boolean sessionPersonalized = false;
    /**
     * Taken from the session at the start of each requestJson and read by doRequest only to log
     * the status code. getUserInfo and authenticate call doRequest directly, so they log only if
     * an earlier requestJson has already set it.
     */
    private CodecheckApplication application;
    private final Session session;

    public CodecheckService(Session session) {
        this.session = session;
    }

    /**
     * Always throws. The message comes from "error" and the code from "errorCode", parsed from its
     * string form. Example: {error: "Bad hash", errorCode: "42"} throws with code 42. A code such
     * as "x" is logged and replaced by -1, as is a missing one.
     */
    private static void throwServiceError(Map result) {
        String error = (String) result.get("error");
        int prevDay = -1;
        if (result.containsKey("errorCode")) {
            try {
                prevDay = Integer.parseInt(result.get("errorCode").toString());
            } catch (NumberFormatException ne) {
                Log.e(TAG, String.format("Received invalid prev day: %s", ne.getLocalizedMessage()));
            }
        }
        throw new ServiceException(error, prevDay);
    }

    /**
     * Used only for the CO2 lookup: a 2xx status with no body still counts as a failure.
     */
    private boolean isSuccessful(Response response) {
        return response.isSuccessful() && response.body() != null;
    }

    private void afterRequest(JSONObject response) {
    }

    /**
     * Copies the server's new vote counts onto the matching comment in place; only the first
     * comment whose id equals result.id changes. A missing key, an unparsable number or a null
     * comments array ends in the empty catch, leaving the product as it was, so a vote the server
     * accepted never fails here.
     */
    private void applyVoteResult(Product product, Map response) {
        try {
            Map voteResult = (Map) response.get("result");
            int commentId = Integer.parseInt(voteResult.get("id").toString());
            int yesCount = Integer.parseInt(voteResult.get("yesCount").toString());
            int noCount = Integer.parseInt(voteResult.get("noCount").toString());
            int voteDirection = Integer.parseInt(voteResult.get("voteDirection").toString());
            for (int i = 0; i < product.comments.length; i++) {
                Comment cmt = product.comments[i];
                if (cmt.id == commentId) {
                    cmt.yesCount = yesCount;
                    cmt.noCount = noCount;
                    cmt.userVoteDirection = voteDirection;
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * No body means doRequest never enables output, so HttpURLConnection keeps its default GET
     * method.
     */
    private JSONObject getJson(String url) {
        return requestJson(url, null);
    }

    /**
     * Entry point for session-authenticated JSON calls. It fails fast with code 100, before
     * opening any connection, when neither Wi-Fi nor cellular is up. A non-null body turns the
     * request into a POST with a JSON content type.
     */
    private JSONObject requestJson(String url, byte[] requestBody) {
        this.application = session.getApplication();

        if (!isNetworkAvailable()) {
            throw new ServiceException("", 100);
        }

        JSONObject response;
        // Holding the session's lock makes requests that share this session run one at a time, so
        // a 401 token refresh inside doRequest cannot interleave with another request that still
        // uses the old header. The header is read inside the lock, so it reflects a refresh made
        // by the request before.
        synchronized (session) {
            response = doRequest(url, requestBody, session.getAuthHeader(), true, 0);
        }
        afterRequest(response);
        return response;
    }

    /**
     * Performs one HTTP exchange and returns the parsed JSON of a 200 answer; every failure leaves
     * as a ServiceException. allowSessionRefresh permits one token refresh on 401, and attemptNo
     * counts EOF retries. The refresh retry and each EOF retry both recurse with
     * allowSessionRefresh false, so a request refreshes the token at most once.
     */
    private JSONObject doRequest(String url, byte[] requestBody, String auth, boolean allowSessionRefresh, int attemptNo) {
        HttpURLConnection connection = null;
        String authHeader = auth;
        // only an EOF while reading the response code is retried
        boolean allowRetry = false;

        try {
            // url is a path relative to the session's base URL and is appended as is, so callers
            // must already have URL-encoded any user text in it.
            URL url2 = new URL(session.getBaseUrl() + url);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());

            // Both limits are 20 seconds. Exceeding either raises SocketTimeoutException, which is
            // reported as 503.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Retries ask for the connection to be closed after the exchange, so the next attempt
            // does not reuse a kept-alive socket.
            if (attemptNo > 0) {
                connection.setRequestProperty("Connection", "close");
            }
            if (auth != null) {
                connection.setRequestProperty("Authorization", auth);
            }
            connection.setRequestProperty("User-Agent", session.getUserAgent());
            String.format("Url = %s, header values = %s", url2.toString(), connection.getRequestProperties().toString());
            // setDoOutput makes HttpURLConnection send a POST. Fixed-length streaming sends
            // requestBody.length as Content-Length and writes without buffering, so exactly that
            // many bytes must follow, which writing the whole array ensures.
            if (requestBody != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(requestBody.length);
                connection.getOutputStream().write(requestBody);
            }

            int responseCode;
            // The EOF is flagged and rethrown so the outer handler can tell a connection dropped
            // before any status from an EOF later on; only the first kind is retried.
            try {
                responseCode = connection.getResponseCode();
            } catch (EOFException eofe) {
                allowRetry = true;
                throw eofe;
            }
            CodecheckApplication app = application;
            if (app != null) {
                app.logConnectionEventWithTwoParams("connection",
                        "status_code",
                        String.valueOf(responseCode),
                        "call_name",
                        url2.toString());
            }
            // Only 200 counts as success. Other 2xx codes such as 201 fall into the last branch
            // and throw with that code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                JSONObject jsonObject = (JSONObject) JSONLoader.parseStream(inputStream);
                return jsonObject;
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (allowSessionRefresh) {
                    authHeader = session.refreshSessionToken();
                    if (authHeader != null) {
                        JSONObject jsonObject = doRequest(url, requestBody, authHeader, false, attemptNo);
                        return jsonObject;
                    }
                }
                throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.login_to_server_failed), 401);
            } else {
                throw new ServiceException(connection.getResponseMessage(), responseCode);
            }
        } catch (ServiceException se) {
            throw new ServiceException("", se.getErrorCode());
        } catch (SocketTimeoutException se) {
            throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.server_not_responding), 503);
        } catch (EOFException eofe) {
            // For EOF retries attemptNo runs from 0 to 6. An EOF at attempt 5 still retries as
            // attempt 6, and an EOF at 6 gives up, so at most seven connections are tried. The old
            // connection is closed and nulled first so the finally block does not disconnect it a
            // second time.
            if (allowRetry && attemptNo <= 5) {
                connection.disconnect();
                connection = null;

                return doRequest(url, requestBody, authHeader, false, attemptNo + 1);
            }
            // Once retries are used up, or for an EOF outside the status read, this separates a
            // lost network (100) from a server that stopped answering (503).
            if (!isNetworkAvailable()) {
                throw new ServiceException("", 100);
            }
            throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.server_not_responding), 503);
        } catch (UnknownHostException uhe) {
            throw new ServiceException("", 100);
        } catch (IOException ex) {
            if (!isNetworkAvailable()) {
                throw new ServiceException("", 100);
            }
            throw new ServiceException("", 503);
        } finally {
            // Runs on every exit, including the success return after the stream has been parsed,
            // so each connection is released once its answer is read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * JSON counterpart of throwServiceError. It always throws, using -1 when the answer has no
     * errorCode.
     */
    private static void throwErrorFromJson(JSONObject json) {
        String errorMessage = json.getString("error");
        int errorCode = json.hasKey("errorCode") ? json.getInt("errorCode") : -1;
        throw new ServiceException(errorMessage, errorCode);
    }

    /**
     * Only an active network with a Wi-Fi or cellular transport counts. An Ethernet-only network,
     * or any other transport, reports false and makes requestJson fail with code 100. The boxed
     * result is never null.
     */
    public Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) session.getApplication().getSystemService("connectivity");
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    /**
     * Turns the result map into a LoginHash for the current session and marks it non-anonymous. A
     * missing result throws through throwServiceError, so a null return can come only from
     * fromMap.
     */
    public LoginHash fetchLoginHash(String hash) {
        Map response = (Map) executeCall(this.session.getApi().loginWithHash(hash), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        LoginHash object = LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getCurrentSession());
        if (object != null) {
            object.setAnonymous(false);
        }
        return object;
    }

    /**
     * Unlike fetchLoginHash, this builds the login against SessionManager's previous session and
     * leaves the anonymous flag as fromMap sets it.
     */
    public LoginHash fetchLoginHashSecondary(String hash) {
        Map response = (Map) executeCall(this.session.getApi().loginWithSecondaryHash(hash), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        LoginHash object = LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getPreviousSession());
        return object;
    }

    /**
     * Returns nothing on success; an answer without result throws.
     */
    public void logout() {
        Map response = (Map) executeCall(this.session.getApi().logout(), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /**
     * Reads the login the server holds for this session. Anonymity is left as fromMap sets it.
     */
    public LoginHash fetchCurrentLoginHash() {
        Map response = (Map) executeCall(this.session.getApi().currentLogin(), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        LoginHash object = LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getCurrentSession());

        return object;
    }

    /**
     * The GTIN list is sent as a JSON array body, so this is a POST. One Product is built per
     * returned object, in the server's order, and an empty result gives an empty list.
     */
    public List<Product> refreshProducts(JSONArray gtins) {
        JSONObject response = requestJson(String.format("rest/prod/refresh/%d", 16777216L), JsonBodies.toArrayBody(gtins));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        JSONArray rawProducts = response.getJSONArray("result");
        final int numProducts = rawProducts.length();
        List<Product> products = new ArrayList<>(numProducts);
        for (int i = 0; i < numProducts; i++) {
            Product product = new Product();
            product.fill(rawProducts.getJSONObject(i), 17196646400L);
            products.add(product);
        }
        return products;
    }

    /**
     * Only the presence of result is checked; the answer's content is not used.
     */
    public void deleteItem(Long id) {
        Map response = (Map) executeCall(this.session.getApi().removeProduct(id), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /**
     * The argument named url is sent as the Authorization header in place of the session's own
     * header. This bypasses requestJson, so there is no network pre-check, no session lock and no
     * token refresh on 401.
     */
    JSONObject getUserInfo(String url) {
        JSONObject response = doRequest("rest/user/info", null, url, false, 0);
        afterRequest(response);
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }
        return response.getJSONObject("result");
    }

    /**
     * The terms are URL-encoded, so spaces become + and reserved characters %XX. One Category is
     * returned per result entry, each filled as page 1.
     */
    public Category[] searchCategories(String terms, long maxDetails) {
        String termsUtf8;
        try {
            termsUtf8 = URLEncoder.encode(terms, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
        JSONObject response = getJson(String.format("rest/prod/gsearch/%d/4/%s", maxDetails, termsUtf8));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        JSONArray rawList = response.getJSONArray("result");
        final int numCategories = rawList.length();
        Category[] categories = new Category[numCategories];
        for (int i = 0; i < numCategories; i++) {
            Category category = new Category();

            category.fill(rawList.getJSONObject(i), 1, maxDetails, 3);
            categories[i] = category;
        }
        return categories;
    }

    public Product[] getProductsByEan(Long ean, long maxDetails) {
        // The path puts the detail mask before the EAN; for example, maxDetails 5 and EAN 1234
        // give rest/prodlist/ean/5/1234. An empty result gives a zero-length array.
        JSONObject response = getJson(String.format("rest/prodlist/ean/%d/%d", maxDetails, ean));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        try {
            String s = response.toString();
            Log.e("CodecheckService", "********************************** " + s);
        } catch (Exception e) {
            Log.e("CodecheckService", "********************************** " + e.getMessage());
        }
        JSONArray rawList = response.getJSONArray("result");
        final int numProducts = rawList.length();
        Product[] products = new Product[numProducts];
        for (int i = 0; i < numProducts; i++) {
            Product product = new Product();

            product.fill(rawList.getJSONObject(i), maxDetails);
            products[i] = product;
        }
        return products;
    }

    /**
     * Asks for a fixed page size of 30. maxDetails, prevDetails and page go into the path in that
     * order, and each product is filled with prevDetails.
     */
    public Product[] searchProducts(String terms, long maxDetails, long prevDetails, int page) {
        String termsUtf8;
        try {
            termsUtf8 = URLEncoder.encode(terms, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
        JSONObject response = getJson(String.format("rest/prod/csearch/%d/%d/%d/30/%s", maxDetails, prevDetails, page, termsUtf8));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        JSONArray rawList = response.getJSONArray("result");
        final int numProducts = rawList.length();
        Product[] products = new Product[numProducts];
        for (int i = 0; i < numProducts; i++) {
            Product product = new Product();

            product.fill(rawList.getJSONObject(i), prevDetails);
            products[i] = product;
        }
        return products;
    }

    /**
     * Builds a device description, posts the message through requestJson with sourceDetail set to
     * rating or feedback, and returns the server's result object.
     */
    public JSONObject sendFeedback(String message, String email, boolean isRatingFeedback) {
        String phone = Build.MANUFACTURER + " " + Build.MODEL;
        // Avoids naming the maker twice when the model already starts with it. For maker X, model
        // "X 10" gives "X 10" and model "10" gives "X 10".
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            phone = Build.MODEL;
        }
        String deviceInfo = String.format("Android Codecheck %s (%d), Phone: %s, OS version: %s", "8.3.3", 942, phone, Build.VERSION.RELEASE);

        JSONObject args = new JSONObject();
        args.put("message", message);
        args.put("email", email);
        args.put("source", "app");
        args.put("sourceDetail", isRatingFeedback ? "rating" : "feedback");
        args.put("deviceInformation", deviceInfo);

        JSONObject response = requestJson("rest/feedback", JsonBodies.toObjectBody(args));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        return response.getJSONObject("result");
    }

    /**
     * Sends the photo and its OCR text as multipart parts named image and ocr to the separate OCR
     * client. The call is asynchronous, so the outcome arrives only through callback. refresh
     * allows one retry after a 401.
     */
    public void uploadCosmeticOcr(File image, String ocrText, OcrCallback callback, boolean refresh) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image"), image);
        RequestBody ocrBody = RequestBody.create(MediaType.parse("text/plain"), ocrText);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", image.getName(), requestFile);
        MultipartBody.Part ocr = MultipartBody.Part.createFormData("ocr", "", ocrBody);
        // Requires a current activity to reach the application context. If no service is produced,
        // nothing is sent and the callback is never called.
        ApiInterface service = OcrClient.getApiService(BaseActivity.getCurrentActivity().getApplicationContext()).create(ApiInterface.class);
        if (service != null) {

            Callback call = new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Without a callback the answer is ignored, and a 401 then triggers no
                    // re-upload.
                    if (callback == null) {
                        return;
                    }
                    // 201 means success, 409 calls onStart, and 422 maps the error body to a
                    // message. Any other status calls nothing on the callback.
                    if (response.code() == HttpURLConnection.HTTP_CREATED) {
                        callback.onFinish();
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Retrofit delivers this on Android's main thread by default, so the token
                        // refresh and the new upload run on AsyncTask's background executor. The
                        // retry passes refresh false, so a second 401 ends without any callback.
                        if (refresh && session != null) {
                            // refresh the session token and upload once more
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    session.refreshSessionToken();
                                    SessionManager.getInstance().setSession(session);
                                    uploadCosmeticOcr(image, ocrText, callback, false);
                                }
                            });
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        callback.onStart();
                    } else if (response.code() == 422) {
                        try {
                            // The error body decides the message. Text containing "Cannot parse
                            // ingredients." gets the cosmetic-ingredient message, any other text
                            // gets the generic 422 message, and a failed read also gets the
                            // generic one.
                            String error = response.errorBody().string();
                            if (error.contains("Cannot parse ingredients.")) {
                                callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_invalid_cosmetic_ingredient_msg));
                            } else {
                                callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_error_message));
                            }
                            Log.e(TAG, "********************** " + error);
                        } catch (IOException e) {
                            callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_error_message));
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // For transport failures with Wi-Fi or cellular up, the exception's own
                    // message is passed on. When offline, the no-internet text is sent only if an
                    // activity exists to resolve it; otherwise the callback hears nothing.
                    if (callback != null) {
                        if (isNetworkAvailable()) {
                            callback.onRequestFailed(t.getLocalizedMessage());
                        } else {
                            if (BaseActivity.getCurrentActivity() != null) {
                                callback.onRequestFailed(BaseActivity.getCurrentActivity().getResources().getString(R.string.no_internet));
                            }
                        }

                    }
                }
            };
            service.sendOcrCosmeticData(body, ocr).enqueue(call);

        }

    }

    /**
     * Same flow as uploadCosmeticOcr, sent to the food endpoint and using the food-specific
     * message for unparsable ingredients. The status handling and the single 401 retry are
     * identical.
     */
    public void uploadFoodOcr(File image, String ocrText, OcrCallback callback, boolean refresh) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image"), image);
        RequestBody ocrBody = RequestBody.create(MediaType.parse("text/plain"), ocrText);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", image.getName(), requestFile);
        MultipartBody.Part ocr = MultipartBody.Part.createFormData("ocr", "", ocrBody);
        ApiInterface service = OcrClient.getApiService(BaseActivity.getCurrentActivity().getApplicationContext()).create(ApiInterface.class);
        if (service != null) {

            Callback call = new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (callback == null) {
                        return;
                    }
                    if (response.code() == HttpURLConnection.HTTP_CREATED) {
                        callback.onFinish();
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Same background refresh as the cosmetic upload; refresh false on the
                        // retry stops a second one.
                        if (refresh && session != null) {
                            // refresh the session token and upload once more
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    session.refreshSessionToken();
                                    SessionManager.getInstance().setSession(session);
                                    uploadFoodOcr(image, ocrText, callback, false);
                                }
                            });
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_CONFLICT) {
                        callback.onStart();
                    } else if (response.code() == 422) {
                        try {
                            String error = response.errorBody().string();
                            if (error.contains("Cannot parse ingredients.")) {
                                callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_invalid_food_ingredient_msg));
                            } else {
                                callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_error_message));
                            }
                            Log.e(TAG, "********************** " + error);
                        } catch (IOException e) {
                            callback.onError(BaseActivity.getCurrentActivity().getResources().getString(R.string.ocr_422_error_message));
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    if (callback != null) {
                        if (isNetworkAvailable()) {
                            callback.onRequestFailed(t.getLocalizedMessage());
                        } else {
                            if (BaseActivity.getCurrentActivity() != null) {
                                callback.onRequestFailed(BaseActivity.getCurrentActivity().getResources().getString(R.string.no_internet));
                            }
                        }

                    }
                }
            };
            service.sendOcrFoodData(body, ocr).enqueue(call);

        }

    }

    /** Uploads a photo of the old OCR (JPEG, /bild/upload); returns the id the server gave the image. */
    public String uploadImage(File image) {
        // The part is named image, typed image/jpeg and carries the file's own name.
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", image.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), image));
        Map response = (Map) executeCall(this.session.getApi().uploadImage(part), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
        Object id = response.get("result");
        // A numeric id is printed through longValue, so a value decoded as 123.0 comes back as
        // "123". Anything else, such as a string id, goes through String.valueOf.
        return id instanceof Number ? String.valueOf(((Number) id).longValue()) : String.valueOf(id);
    }

    /**
     * These three setters attach an uploaded image id to the server's OCR session in different
     * roles. Each only checks that result is present.
     */
    public void setFrontPhotoId(Long imageId) {
        checkOcrResponse((Map) executeCall(this.session.getApi().setOCRFrontImageId(imageId), true, 0));
    }

    public void setIngredientsPhotoId(Long imageId) {
        checkOcrResponse((Map) executeCall(this.session.getApi().setOCRIngredientsImageId(imageId), true, 0));
    }

    public void setCroppedIngredientsPhotoId(Long imageId) {
        checkOcrResponse((Map) executeCall(this.session.getApi().setOCRIngredientsCropImageId(imageId), true, 0));
    }

    private static void checkOcrResponse(Map response) {
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /** The product the server decoded from the session's OCR photos: basic data, ingredients and allergies. */
    public Product getOcrProduct() {
        // The result object is filled with a fixed mask of four detail flags into a new Product,
        // so every field it holds comes from this one call.
        JSONObject response = getJson("rest/ocr/process");
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }
        Product product = new Product();
        product.fill(response.getJSONObject("result"), 0x1L | 0x4L | 0x2000000L | 0x400000000L);
        return product;
    }

    /**
     * Like the hash and e-mail-link logins, a password login marks the result non-anonymous.
     */
    public LoginHash loginWithPassword(String email, String password, String recaptchaResponse) {
        Map response = (Map) executeCall(session.getApi().loginWithCodecheck(email, password), true, 0);

        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        LoginHash object = LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getCurrentSession());
        if (object != null) {
            object.setAnonymous(false);
        }

        return object;
    }


    /** Signs up with e-mail and password (rest/signup); the new login is not anonymous. */
    public LoginHash signUp(String email, String password, boolean allowNews) {
        // loginResult throws when result is missing, so a null here can come only from fromMap.
        LoginHash object = loginResult(executeCall(session.getApi().signUp(email, password, allowNews), true, 0));
        if (object != null) {
            object.setAnonymous(false);
        }
        return object;
    }

    /** Logs in with a Google ID token (rest/login/google). */
    public LoginHash loginWithGoogle(String token) {
        return loginResult(executeCall(session.getApi().loginWithGoogle(token), true, 0));
    }

    /** Logs in as an anonymous user (rest/login/anonymous). */
    public LoginHash loginAnonymous() {
        return loginResult(executeCall(session.getApi().loginAnonymous(), true, 0));
    }

    /** The login in a login call's answer, as fromMap reads it; an answer without a result throws. */
    private LoginHash loginResult(Object answer) {
        // The call's body must be a map; the result is built against the current session, and
        // anonymity is left as fromMap sets it.
        Map response = (Map) answer;
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
        return LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getCurrentSession());
    }

    /** Stores the user's profile type on the server (rest/session/pers/profile). */
    public void setProfileType(PersProfileType profileType) {
        // Sends profileType.getType() as the value; the answer is only checked for result.
        Map response = (Map) executeCall(session.getApi().updatePersonalizationProfileType(profileType.getType()), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /** The survey offered to the user (rest/survey/link); null when there is none. */
    public Survey getSurvey() {
        Map response = (Map) executeCall(session.getApi().getSurveyLink(), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
        // A result that is not a map, or a map without url, means there is no survey. The url is
        // taken through toString, so a non-string value is converted to text.
        Object result = response.get("result");
        if (!(result instanceof Map) || ((Map) result).get("url") == null) {
            return null;
        }
        return new Survey(((Map) result).get("url").toString());
    }

    /** The offerwall's texts (rest/survey/texts): title, subtitle and button text. */
    public Map loadSurveyTexts() {
        // The result map is returned as received; a result key holding null returns null.
        Map response = (Map) executeCall(session.getApi().loadSurveyOfferwallTexts(), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
        return (Map) response.get("result");
    }

    public LoginHash validateEmailLinkToken(String token, String email, String currentEmail) {
        // The token is sent together with both the new e-mail and the account's current one.
        Map response = (Map) executeCall(session.getApi().validateToken(token, email, currentEmail), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        // An e-mail link login is not anonymous, like the password and hash logins.
        LoginHash object = LoginHash.fromMap((Map) response.get("result"), session.getPersonalizationConfig(), SessionManager.getInstance().getCurrentSession());
        if (object != null) {
            object.setAnonymous(false);
        }
        return object;
    }

    /**
     * Sends 1 for a yes vote and 0 for a no vote, then updates the matching comment of the given
     * product in place and returns the same instance.
     */
    public Product voteComment(Product product, Comment comment, boolean yes) {
        Map response = (Map) executeCall(this.session.getApi().vote(comment.id, product.id, yes ? 1 : 0), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }

        applyVoteResult(product, response);
        return product;
    }

    public void removeListEntry(Long productId) {
        Map response = (Map) executeCall(this.session.getApi().addFavorite(productId), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /**
     * Posts a rating with up to two comments. A comment is included only when both its text and
     * its sentiment are non-null, and the comments key is left out when neither qualifies.
     */
    public Product submitRating(Product product, float rating, boolean userTried, String comment1, Boolean isPositive1, String comment2, Boolean isPositive2) {
        JSONObject feedback = new JSONObject();
        feedback.put("productId", product.id);
        feedback.put("rating", rating);
        feedback.put("tried", userTried);

        JSONArray comments = new JSONArray();
        if ((comment1 != null) && (isPositive1 != null)) {
            JSONObject comment = new JSONObject();
            comment.put("sentiment", isPositive1.booleanValue());
            comment.put("text", comment1);
            comments.append(comment);
        }
        if ((comment2 != null) && (isPositive2 != null)) {
            JSONObject comment = new JSONObject();
            comment.put("sentiment", isPositive2.booleanValue());
            comment.put("text", comment2);
            comments.append(comment);
        }
        if (comments.length() > 0) {
            feedback.put("comments", comments);
        }

        try {
            String s = feedback.toString();
            Log.e("CodecheckService", "********************************** " + s);
        } catch (Exception e) {
            Log.e("CodecheckService", "********************************** " + e.getMessage());
        }

        JSONObject response = requestJson("rest/feedback/add", JsonBodies.toObjectBody(feedback));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        // Re-load product after feedback!
        long maxDetails = (product.details &= ~0x10000000L) | 0x10000000L;
        // The line above clears the flag in product.details, and maxDetails is that mask plus the
        // flag, so fetchProduct's maxDetails & ~product.details requests only 0x10000000. Example:
        // details 0x10000005 becomes 0x5, maxDetails becomes 0x10000005, and only 0x10000000 is
        // reloaded.
        return fetchProduct(product, maxDetails);
    }

    /**
     * Like submitRating but with no rating and no sentiment. The text is sent as a single comment
     * when non-null; with a null comment only productId and tried are sent. Nothing is reloaded
     * afterwards.
     */
    public void submitComment(Product product, boolean userTried, String comment) {
        JSONObject feedback = new JSONObject();
        feedback.put("productId", product.id);
        feedback.put("tried", userTried);

        JSONArray comments = new JSONArray();
        if (comment != null) {
            JSONObject cmt = new JSONObject();
            cmt.put("text", comment);
            comments.append(cmt);
        }
        if (comments.length() > 0) {
            feedback.put("comments", comments);
        }

        try {
            String s = feedback.toString();
            Log.e("CodecheckService", "********************************** " + s);
        } catch (Exception e) {
            Log.e("CodecheckService", "********************************** " + e.getMessage());
        }

        JSONObject response = requestJson("rest/feedback/add", JsonBodies.toObjectBody(feedback));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }
    }

    /**
     * Sends credentials with no Authorization header. Like getUserInfo, it skips the network
     * check, the session lock and the 401 refresh.
     */
    JSONObject authenticate(JSONObject credentials) {
        JSONObject response = doRequest("rest/session/auth", JsonBodies.toObjectBody(credentials), null, false, 0);
        afterRequest(response);
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }
        return response.getJSONObject("result");
    }

    public void updateLocale() {
        JSONObject args = new JSONObject();
        args.put("sendTargetingInfo", true);
        JSONObject objPersonalization = new JSONObject();
        // Sends the saved app language, falling back to "en" when none is saved.
        objPersonalization.put("locale", LocaleHelper.getSavedLanguage(CodecheckApplication.getAppContext(), "en"));
        args.put("personalization", objPersonalization);

        JSONObject response = requestJson("rest/session/chg", JsonBodies.toObjectBody(args));
        // throwErrorFromJson never returns, so the flag is set, and the token refresh below is
        // reached, only when the server answered with result.
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        } else {
            sessionPersonalized = true;
        }
        session.refreshSessionToken();
    }


    /**
     * Resends the session's four stored warning flags together with the given user info.
     */
    public void updateUserPreferences(JSONObject userInfo) {

        updatePersonalizationSettings(session.isGlutenWarning(),
                session.isLactoseWarning(),
                session.isVeganWarning(),
                session.isVeggieWarning(),
                userInfo);

    }

    /**
     * Builds the rest/session/chg body: the four warning flags plus a flat map from each
     * personalization item's type to its current value, across every section of the session's
     * config. A null userInfo leaves the user key out.
     */
    public void updatePersonalizationSettings(boolean showGlutenWarning,
                                              boolean showLactoseWarning,
                                              boolean showVeganWarning,
                                              boolean showVeggieWarning,
                                              JSONObject userInfo) {
        JSONObject args = new JSONObject();
        args.put("sendTargetingInfo", true);
        JSONObject objPersonalization = new JSONObject();
        objPersonalization.put("veganWarning", showVeganWarning);
        objPersonalization.put("veggieWarning", showVeggieWarning);
        objPersonalization.put("glutenWarning", showGlutenWarning);
        objPersonalization.put("lactoseWarning", showLactoseWarning);
        JSONObject objPersonalizationSettings = new JSONObject();
        for (PersonalizationSection section : session.getPersonalizationConfig().getSections()) {
            // Sections without items are skipped, so iterating them cannot fail on null.
            if (section.getItems() == null) continue;
            for (PersonalizationItem item : section.getItems()) {
                objPersonalizationSettings.put(item.getType(), item.getCurrentValue().getValue());
            }
        }
        objPersonalization.put("personalizationSettings", objPersonalizationSettings);
        if (userInfo != null) {
            args.put("user", userInfo);
        }
        args.put("personalization", objPersonalization);
        JSONObject response = requestJson("rest/session/chg", JsonBodies.toObjectBody(args));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }
    }

    public void fetchCo2Enabled(final CodecheckApplication application, ValueChangeListener listener) {
        // Reads the server property co2_active and reports it to the listener synchronously, on
        // the calling thread. Boolean.valueOf gives true only for "true" in any letter case; a
        // null result or any other text gives false.
        Map response = (Map) executeCall(this.session.getApi().getProperty("co2_active"), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
        Object value = response.get("result");
        Boolean enabled = value != null ? Boolean.valueOf(value.toString()) : Boolean.FALSE;
        listener.onValueChanged(enabled);
    }

    public boolean isSessionValid() {
        // Valid only if result is present. Otherwise throwServiceError throws, so false is never
        // actually returned and callers must handle the ServiceException.
        Map response = (Map) executeCall(this.session.getApi().checkSession(), true, 0);
        if (response.containsKey("result")) {
            return true;
        }
        throwServiceError(response);
        return false;
    }

    /**
     * Runs a Retrofit call synchronously and returns its body for 200. A maxRetries of 2 or more
     * fails at once with code 100; every call in this class passes 0, and the 401 retry passes the
     * value on unchanged. Any I/O error becomes code 100 with the no-internet text.
     */
    public Object executeCall(Call call, boolean retry, int maxRetries) {
        if (maxRetries >= 2) {
            throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.server_not_responding), 100);
        }

        try {
            Response response = call.execute();
            switch (response.code()) {
                case HttpURLConnection.HTTP_OK:
                    return response.body();

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // A Retrofit Call can be executed only once, so the retry runs a clone. The
                    // clone gets retry false, so a second 401, or a refresh that yields null,
                    // throws code 401.
                    if (retry && session.refreshSessionToken() != null) {
                        return executeCall(call.clone(), false, maxRetries);
                    }
                    throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.server_not_responding), HttpURLConnection.HTTP_UNAUTHORIZED);

                // Any other status, 2xx codes included, throws with the HTTP reason phrase and the
                // status code.
                default:
                    throw new ServiceException(response.message(), response.code());
            }
        } catch (IOException e) {
            throw new ServiceException(BaseActivity.getCurrentActivity().getResources().getString(R.string.no_internet), 100);
        } catch (ServiceException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ServiceException(BaseActivity.getCurrentActivity() != null ?
                    BaseActivity.getCurrentActivity().getResources().getString(R.string.no_internet) : e.getMessage(), 100);
        }
    }

    public void updateProfile(String email, boolean isAnonymous, String name) {
        // Sends the e-mail, the anonymity flag and the name; only the presence of result is
        // checked.
        Map response = (Map) executeCall(this.session.getApi().updateProfile(email, isAnonymous, name), true, 0);
        if (!response.containsKey("result")) {
            throwServiceError(response);
        }
    }

    /**
     * Like fetchProduct but for a sub-page: only the flags not yet in product.details are
     * requested and filled. Example: maxDetails 0b1110 with details 0b0110 requests 0b1000.
     */
    public Product fetchProductDetails(Product product, long maxDetails, int subPage) {
        long details = maxDetails & (~product.details);
        JSONObject response = getJson(String.format("rest/proda/id/%d/%d/%d", details, product.id, subPage));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        product.fill(response.getJSONObject("result"), details);
        return product;
    }

    public Category fetchCategory(Category category) {
        long maxDetails = 16777216L;
        // Uses a fixed detail mask; the category is filled as page 1 with the same final argument
        // as searchCategories.
        JSONObject response = getJson(String.format("rest/gcat/id/%d/%d/4", category.id, maxDetails));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        category.fill(response.getJSONObject("result"), 1, maxDetails, 3);
        return category;
    }


    public Category fetchCategoryProducts(Category category, int subPage, int filterAttrId, int filterValue, JSONArray geoRegions) {
        long maxDetails = 16777216L;
        // filterValue is sent plus one, so 0 becomes 1 in the path, while fill receives the
        // unshifted value. geoRegions goes as a JSON array body, which makes this a POST.
        JSONObject response = requestJson(String.format("rest/cat3/id/%d/%d/%d/%d/%d", category.id, subPage, maxDetails, filterAttrId, filterValue + 1), JsonBodies.toArrayBody(geoRegions));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        category.fill(response.getJSONObject("result"), subPage, maxDetails, filterValue);
        return category;
    }

    /**
     * Asynchronous CO2 lookup on its own Retrofit client; it requires a current activity for the
     * context. Each completed call runs one listener method: success for a non-empty 2xx body,
     * not-available for any other answer, and network-error on failure.
     */
    public void fetchCo2Data(final long gtim, final int listSize, final Co2DataListener listener) {
        ApiInterface service = CarbonFootPrintAPIClient.getRetrofitInstance(BaseActivity.getCurrentActivity().getApplicationContext()).create(ApiInterface.class);
        if (service != null) {
            service.getCO2Data(gtim, listSize).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    call.request().url().toString();
                    if (isSuccessful(response)) {
                        listener.onCo2DataReceivedSuccess((CarbonFootPrint) response.body());

                    } else {
                        listener.onCo2DataNotAvailable();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    listener.onCo2DataNetworkError();
                }
            });
        }
    }

    public List<Product> fetchFavorites(Long maxDetails) {
        // The detail mask goes as a query parameter. Results come back in the server's order, and
        // an empty result gives an empty list.
        JSONObject response = getJson(String.format("rest/user/favorites/list?details=%d", maxDetails));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        JSONArray rawProducts = response.getJSONArray("result");
        final int numProducts = rawProducts.length();
        List<Product> products = new ArrayList<>(numProducts);
        for (int i = 0; i < numProducts; i++) {
            Product product = new Product();

            product.fill(rawProducts.getJSONObject(i), 16777216L);
            products.add(product);
        }
        return products;
    }

    public NewsItem fetchNewsItem(long id, int lang) {
        // lang is used both in the path and when filling the item.
        JSONObject response = getJson(String.format("rest/news/id/%d/%d", id, lang));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        NewsItem item = new NewsItem();
        item.fill(response.getJSONObject("result"), lang);
        return item;
    }

    public NewsList fetchNewsList(int page, int lang, int itemsPerPage, int type) {
        JSONObject response;
        // Page 0 uses the path without a page segment; other pages put the page first, so page 2
        // gives rest/news/list/2/lang/itemsPerPage/type.
        if (page == 0) {
            response = getJson(String.format("rest/news/list/%d/%d/%d", lang, itemsPerPage, type));
        } else {
            response = getJson(String.format("rest/news/list/%d/%d/%d/%d", page, lang, itemsPerPage, type));
        }
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        NewsList newsList = new NewsList();
        newsList.fill(response.getJSONArray("result"), lang);
        return newsList;
    }

    /**
     * Requests only the flags in maxDetails that product.details lacks, then fills them into the
     * same instance. Example: maxDetails 0b1011 with details 0b0011 sends 0b1000. When everything
     * is already loaded the mask is 0, and a request is still made.
     */
    public Product fetchProduct(Product product, long maxDetails) {
        long details = maxDetails & (~product.details);

        JSONObject response = getJson(String.format("rest/prod/id/%d/%d", details, product.id));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        product.fill(response.getJSONObject("result"), details);
        return product;
    }

    public String[] fetchProductTerms(String terms, int numPossibleTerms) {
        String termsUtf8;
        try {
            // Terms are lower-cased with the default locale before encoding, so "Milk" and "milk"
            // produce the same path.
            termsUtf8 = URLEncoder.encode(terms.toLowerCase(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
        JSONObject response = getJson(String.format("rest/term/prod/%s/%d", termsUtf8, numPossibleTerms));
        if (!response.hasKey("result")) {
            throwErrorFromJson(response);
        }

        // Copies the terms in the server's order; the array is not trimmed to numPossibleTerms.
        JSONArray rawTerms = response.getJSONArray("result");
        final int numTerms = rawTerms.length();
        String[] termList = new String[numTerms];
        for (int i = 0; i < numTerms; i++) {
            termList[i] = rawTerms.getString(i);
        }
        return termList;
    }
}
