package info.codecheck.android.model;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;

import app.ui.LocaleHelper;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.json.JSONLoader;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.personalization.PersonalizationConfig;
import info.codecheck.android.model.personalization.PersonalizationItem;
import info.codecheck.android.model.personalization.PersonalizationSection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's session with the API host: its token (sent as "Bearer" header), the login hash, the
 * user and the personalization the server sent, and the diet-warning flags. Token, hash, user,
 * personalization and the last session answer are kept in the default preferences, so a restart
 * goes on with the same session.
 */
public class Session {
    private static final String PREF_TOKEN = "session_token";
    private static final String PREF_HASH = "session_hash";
    private static final String PREF_USER = "session_user";
    private static final String PREF_INFO = "session_info";
    private static final String PREF_PERSONALIZATION = "session_personalization";

    private final CodecheckApplication application;
    private final String baseUrl;
    /** Guards the lazy client and API, apart from the session's own lock, which requests hold. */
    private final Object clientLock = new Object();
    private volatile String userAgent;
    private OkHttpClient httpClient;
    private ApiInterface api;

    private volatile String token;
    private volatile String hash;
    private volatile User user;
    /** The last answer of rest/session/auth or rest/user/info. */
    private volatile JSONObject info;
    private volatile PersonalizationConfig personalizationConfig;

    private boolean veganWarning;
    private boolean glutenWarning;
    private boolean lactoseWarning;
    private boolean veggieWarning;
    private boolean displayPaidNews;
    private Place deliveryLocation;

    public Session(CodecheckApplication application) {
        this.application = application;
        this.baseUrl = System.getProperty("codecheck.api.url", "https://www.productguide.example/WebService/");

        SharedPreferences prefs = application.getPreferences();
        Gson gson = new Gson();
        token = prefs.getString(PREF_TOKEN, null);
        hash = prefs.getString(PREF_HASH, null);
        String userJson = prefs.getString(PREF_USER, null);
        if (userJson != null) {
            user = gson.fromJson(userJson, User.class);
        }
        String infoJson = prefs.getString(PREF_INFO, null);
        if (infoJson != null) {
            info = JSONLoader.parseObjectText(infoJson);
        }
        String personalizationJson = prefs.getString(PREF_PERSONALIZATION, null);
        if (personalizationJson != null) {
            personalizationConfig = gson.fromJson(personalizationJson, PersonalizationConfig.class);
        }
    }

    public CodecheckApplication getApplication() {
        return application;
    }

    /** The API host, ending in "/"; request paths such as "rest/prod/id/..." follow it. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUserAgent() {
        if (userAgent == null) {
            String version;
            try {
                version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "X.X";
            }
            userAgent = String.format("ProductScanner/%s (Android/%s)", version, Build.VERSION.RELEASE);
        }
        return userAgent;
    }

    /**
     * The Authorization header of the session. Without a token the session is opened first (a
     * blocking request), so this must not run on the main thread then. Null when that fails.
     */
    public String getAuthHeader() {
        if (token == null) {
            return refreshSessionToken();
        }
        return "Bearer " + token;
    }

    /**
     * Opens the session again with POST rest/session/auth: with the old token (the server keeps
     * its user), else with the login hash, else as a new anonymous user. Returns the new
     * Authorization header, or null when the server refuses or cannot be reached.
     */
    public synchronized String refreshSessionToken() {
        JSONObject credentials = new JSONObject();
        if (token != null) {
            credentials.put("token", token);
        } else if (hash != null) {
            credentials.put("hash", hash);
        }
        credentials.put("locale", LocaleHelper.getSavedLanguage(application, "en"));
        try {
            applyInfo(new CodecheckService(this).authenticate(credentials));
        } catch (ServiceException e) {
            return null;
        }
        return token == null ? null : "Bearer " + token;
    }

    /**
     * Takes over a session answer: token, login hash, user and personalization, each only when
     * present. The personalization's "personalizationSettings" select the current values of the
     * config's items.
     */
    synchronized void applyInfo(JSONObject result) {
        if (result.opt("token") != null) {
            token = result.getString("token");
        }
        if (result.opt("hash") != null) {
            hash = result.getString("hash");
        }
        Gson gson = new Gson();
        JSONObject userJson = result.optJSONObject("user", null);
        if (userJson != null) {
            user = gson.fromJson(userJson.toString(), User.class);
        }
        JSONObject personalization = result.optJSONObject("personalization", null);
        if (personalization != null) {
            PersonalizationConfig config = gson.fromJson(personalization.toString(), PersonalizationConfig.class);
            JSONObject settings = personalization.optJSONObject("personalizationSettings", null);
            if (settings != null) {
                Map<String, Integer> values = new HashMap<>();
                for (String key : settings.getKeys()) {
                    if (settings.opt(key) instanceof Number) {
                        values.put(key, ((Number) settings.opt(key)).intValue());
                    }
                }
                config.updateSelectedValuesFromMap(values);
            }
            personalizationConfig = config;
        }
        info = result;
        save();
    }

    /** Takes over a login: the token it is bound to (when sent), the login hash and the user. */
    synchronized void setLogin(String token, String hash, User user) {
        if (token != null) {
            this.token = token;
        }
        this.hash = hash;
        this.user = user;
        save();
    }

    /** Forgets the logged-in user and its hash; the token stays, as the server keeps the session. */
    synchronized void logout() {
        hash = null;
        user = null;
        save();
    }

    /** Writes token, hash, user, personalization and the last session answer to the preferences. */
    public synchronized void save() {
        Gson gson = new Gson();
        SharedPreferences.Editor edit = application.getPreferences().edit();
        edit.putString(PREF_TOKEN, token);
        edit.putString(PREF_HASH, hash);
        edit.putString(PREF_USER, user == null ? null : gson.toJson(user));
        edit.putString(PREF_INFO, info == null ? null : info.toString());
        edit.putString(PREF_PERSONALIZATION, personalizationConfig == null ? null : gson.toJson(personalizationConfig));
        edit.apply();
    }

    /** Drops the session and everything stored for it; the next request opens a new one. */
    public synchronized void clear() {
        token = null;
        hash = null;
        user = null;
        info = null;
        personalizationConfig = null;
        SharedPreferences.Editor edit = application.getPreferences().edit();
        edit.remove(PREF_TOKEN);
        edit.remove(PREF_HASH);
        edit.remove(PREF_USER);
        edit.remove(PREF_INFO);
        edit.remove(PREF_PERSONALIZATION);
        edit.apply();
    }

    /**
     * The HTTP client of the API calls, also used by Picasso. Requests to the API host get the
     * session's Authorization header (unless they carry one), and all get the user agent.
     */
    public OkHttpClient getHttpClient() {
        synchronized (clientLock) {
            if (httpClient != null) {
                return httpClient;
            }
            final String apiHost = HttpUrl.get(baseUrl).host();
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            Request.Builder builder = request.newBuilder().header("User-Agent", getUserAgent());
                            if (request.header("Authorization") == null && apiHost.equals(request.url().host())) {
                                String auth = getAuthHeader();
                                if (auth != null) {
                                    builder.header("Authorization", auth);
                                }
                            }
                            return chain.proceed(builder.build());
                        }
                    })
                    .build();
            return httpClient;
        }
    }

    /** The Retrofit endpoints of the API host, on getHttpClient(). */
    public ApiInterface getApi() {
        synchronized (clientLock) {
            if (api == null) {
                api = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create(new Gson()))
                        .client(getHttpClient())
                        .build()
                        .create(ApiInterface.class);
            }
            return api;
        }
    }

    /** The login hash of the session's user. */
    public String getHash() {
        return hash;
    }

    public User getUser() {
        return user;
    }

    /** True without a user or with an anonymous one. */
    public boolean isAnonymous() {
        User current = user;
        return current == null || current.isAnonymous();
    }

    /** A value of the last session answer as text, e.g. "cntryCode"; null when it has none. */
    public String getString(String key) {
        JSONObject current = info;
        if (current == null || current.opt(key) == null) {
            return null;
        }
        return current.opt(key).toString();
    }

    /** The Plista publisher key the session answer carries; null when it has none. */
    public String getPlistaPublicKey() {
        return getString("plistaPublicKey");
    }

    /** Null until the server has sent the session's personalization. */
    public PersonalizationConfig getPersonalizationConfig() {
        return personalizationConfig;
    }

    // Image and web addresses

    public String getImageUrl(long imageId, int size) {
        return baseUrl + String.format("rest/img/id/%d/%d", imageId, size);
    }

    public String getNewsImageUrl(long imageId, int size) {
        return baseUrl + String.format("rest/news/img/%d/%d", imageId, size);
    }

    /**
     * An icon or image the server names by a partial path, in the scale of the screen density
     * (1x to 3x). A full URL is returned as it is.
     */
    public String getImageUrl(float density, String partialUrl) {
        if (partialUrl.startsWith("http://") || partialUrl.startsWith("https://")) {
            return partialUrl;
        }
        int scale = Math.max(1, Math.min(3, Math.round(density)));
        return baseUrl + String.format("rest/img/icon/%dx/%s", scale, partialUrl);
    }

    /** An image the server names by a partial path; a full URL is returned as it is. */
    public String getImageUrl(String partialUrl) {
        if (partialUrl.startsWith("http://") || partialUrl.startsWith("https://")) {
            return partialUrl;
        }
        return baseUrl + "rest/img/" + partialUrl;
    }

    /** The web page on which a product unknown to the database can be entered. */
    public String getCaptureUrl(long ean) {
        return getWebUrl() + "produkt/erfassen/" + ean;
    }

    /** The web page on which a product's data can be corrected. */
    public String getProductEditUrl(long productId) {
        return getWebUrl() + "produkt/bearbeiten/" + productId;
    }

    /** The web site: the root of the API host. */
    private String getWebUrl() {
        return HttpUrl.get(baseUrl).resolve("/").toString();
    }

    // Diet warnings

    public boolean isVeganWarning() {
        return veganWarning;
    }

    public void setVeganWarning(boolean veganWarning) {
        this.veganWarning = veganWarning;
    }

    public boolean isGlutenWarning() {
        return glutenWarning;
    }

    public void setGlutenWarning(boolean glutenWarning) {
        this.glutenWarning = glutenWarning;
    }

    public boolean isLactoseWarning() {
        return lactoseWarning;
    }

    public void setLactoseWarning(boolean lactoseWarning) {
        this.lactoseWarning = lactoseWarning;
    }

    public boolean isVeggieWarning() {
        return veggieWarning;
    }

    public void setVeggieWarning(boolean veggieWarning) {
        this.veggieWarning = veggieWarning;
    }

    /** Turns all four diet warnings off. */
    public void resetWarnings() {
        veganWarning = false;
        glutenWarning = false;
        lactoseWarning = false;
        veggieWarning = false;
    }

    public void setDisplayPaidNews(boolean displayPaidNews) {
        this.displayPaidNews = displayPaidNews;
    }

    public void setDeliveryLocation(Place deliveryLocation) {
        this.deliveryLocation = deliveryLocation;
    }

    // Profile

    /** True when any of the four diet warnings is on. */
    public boolean needsPersonalizedDiets() {
        return glutenWarning || lactoseWarning || veganWarning || veggieWarning;
    }

    /** True when the server marks the user as personalized. */
    public boolean hasPersonalizedProfile() {
        User current = user;
        return current != null && current.isPersonalized();
    }

    /** True when an item outside the nutrition section has a value above zero. */
    public boolean hasSpecifiedProfile() {
        return hasSelectedItem(false);
    }

    /** True when an item of the nutrition section has a value above zero. */
    public boolean hasNutrientTarget() {
        return hasSelectedItem(true);
    }

    private boolean hasSelectedItem(boolean nutrition) {
        PersonalizationConfig config = personalizationConfig;
        if (config == null || config.getSections() == null) {
            return false;
        }
        for (PersonalizationSection section : config.getSections()) {
            if (section.getItems() == null
                    || "id_section_nutrition".equalsIgnoreCase(section.getIdentifier()) != nutrition) {
                continue;
            }
            for (PersonalizationItem item : section.getItems()) {
                if (item.getCurrentValue() != null && item.getCurrentValue().getValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
