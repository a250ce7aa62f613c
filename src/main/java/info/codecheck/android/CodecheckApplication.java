/*
 * Serves as the process-wide application object: onCreate sets up image loading, fonts, cookies,
 * analytics, billing and ads, and the rest of the app calls this object for shared state. Most
 * members are thin accessors over the default SharedPreferences file, each reading or writing one
 * key with a fixed default. A lazily built Session carries cached preference flags and the stored
 * delivery location. The logging helpers all end in FirebaseAnalytics.logEvent, either with only
 * the caller's non-null pairs or on top of buildAnalyticsBundle's connection and language fields,
 * and none of them logs until initAnalytics has set the analytics field. Activity and process
 * lifecycle callbacks keep static flags about the last lifecycle event, and an in-memory map of
 * scan times backs isRecentlyChecked.
 */
package info.codecheck.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import info.codecheck.android.ui.AnalyticsTracker;
import app.ui.LocaleHelper;
import app.ui.ScanQuota;

import app.util2.SessionTracker;

import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Place;
import info.codecheck.android.model.Session;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.monetization.BillingManager;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.PersonalizationSync;
import info.codecheck.android.ui.SearchHistory;
import info.codecheck.android.ui.UsageHistory;
import info.codecheck.android.ui.newlogin.LoginMethod;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import info.codecheck.android.model.SessionManager;

/**
 * Registers itself as the activity lifecycle callback early in onCreate and as a process lifecycle
 * observer as the last step of onCreate. ComponentCallbacks2 supplies onTrimMemory, which reads
 * the state the activity callbacks leave behind.
 */
public class CodecheckApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, LifecycleEventObserver {
    /**
     * Static, so any class can read it without a reference to the application; onTrimMemory sets
     * it to true, and activity creation or destruction sets it back to false.
     */
    public static boolean appInBackground;
    /**
     * Holds the name of the most recent activity callback ("Create", "Start", "Resume", "Pause",
     * "Stop", "Destroy"); onTrimMemory compares it against "Stop".
     */
    public static String lifecycleState = "";
    public boolean trackingEnabled = false;
    private BillingManager billingManager;
    public long lastCheckTime = 0;
    /**
     * Dedicated monitor for the lazy executor creation, so that creation does not contend with the
     * synchronized getSession, which locks on this object.
     */
    private final Object executorLock = new Object();
    private ExecutorService singleThreadExecutor;
    public ScanQuota configLoader;
    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID; it stays empty until then.
     */
    public String androidId = "";
    private FirebaseAnalytics analytics;
    /**
     * Reported under the "connection" key by getConnectionParams; buildAnalyticsBundle measures
     * the connection itself and does not read this field.
     */
    String connectionType = "undefined";
    private Session session;
    private UsageHistory navigationHelper;
    private SearchHistory dialogHelper;
    private String uniqueId;
    private SessionTracker serviceConnector;
    /**
     * Raw map from a boxed long EAN to the Date it was last recorded. It stays null until the
     * first recordTimestamp, and resetTimestamps drops it again.
     */
    private Map lastSeenTimes;
    /**
     * Recomputed once per process start by updateAddFreeBannerStarts.
     */
    private boolean addFreeBannerShown;
    /**
     * Built in onCreate from the session; the purchase and network checks dereference it, so they
     * must not run before onCreate has assigned it.
     */
    private CodecheckService purchaseState;
    /**
     * Static copy of the application context, assigned partway through onCreate;
     * buildAnalyticsBundle reads it through getAppContext.
     */
    private static Context appContext;
    /**
     * Static, so it survives for the whole process and guarantees Picasso's singleton is installed
     * at most once.
     */
    private static boolean picassoReady;
    /**
     * Moment of the last resetTimestamps; any date at or before it counts as recently checked.
     */
    private Date cutoffDate;

    /**
     * Counts app starts in the "addfree_banner_starts" preference and sets the banner flag on
     * every third start, then restarts the count. Example: a stored 2 becomes 3, so the flag is
     * set to true and 0 is saved; a stored 0 becomes 1, so the flag is set to false and 1 is
     * saved.
     */
    private void updateAddFreeBannerStarts() {
        SharedPreferences prefs = getPreferences();
        int starts = prefs.getInt("addfree_banner_starts", 0) + 1;

        if (starts >= 3) {
            addFreeBannerShown = true;
            starts = 0;
        } else {
            addFreeBannerShown = false;
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("addfree_banner_starts", starts);
        edit.apply();
    }

    /**
     * Builds a Picasso instance whose downloads go through the session's OkHttp client, so image
     * requests share that client's setup. It reads the session field directly rather than calling
     * getSession, so the session must already exist. Picasso accepts setSingletonInstance only
     * once per process, which is why onCreate guards this call with picassoReady.
     */
    private void initPicasso() {
        Picasso pc = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(session.getHttpClient()))
                .build();
        pc.setLoggingEnabled(true);
        Picasso.setSingletonInstance(pc);
    }

    /**
     * Reads the field without getSession's lazy creation or its extra background task. The
     * runnable in getSession uses it so it sees the session as it stands when the task runs.
     */
    static Session getSessionOf(CodecheckApplication codecheckApplication) {
        return codecheckApplication.session;
    }

    /**
     * Returns null until onCreate has assigned the context, so callers that run earlier than that
     * must not rely on it.
     */
    public static Context getAppContext() {
        return appContext;
    }


    /**
     * Reads the stored LoginMethod name; when nothing is stored it falls back to the name of
     * LoginMethod.NONE, the same toString form setLoginMethod writes.
     */
    public String getLoginMethod(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("login_method", LoginMethod.NONE.toString());
    }

    public void setEmailOnTheWayCount(int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("is_email_on_the_way_count", value);
        edit.apply();
    }

    public  long getLoginProductId(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getLong("login_productID", 0);
    }

    /**
     * Writing the error flag also clears "get_is_email_on_the_way" in the same edit, so an error
     * and a pending e-mail are never both left set by this call.
     */
    public void setEmailOnTheWayError(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_email_on_the_way_error", value);
        edit.putBoolean("get_is_email_on_the_way", false);
        edit.apply();
    }

    public  String getLoginSource(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("login_source", "MainActivity");
    }

    public void setFavouritePressed(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_favourite_pressed", value);
        edit.apply();
    }

    public String getLoginSourceTrackingParameter(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("login_source_parameter_for_tracking", "null");
    }

    public void setOcrFlow(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_ocr_flow", value);
        edit.apply();
    }

    public boolean isMyProfileSectionVisible(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("my_profile_section_visibilty", true);
    }

    public void setLastViewedProductsCount(int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("last_viewed_products_count", value);
        edit.apply();
    }

    public boolean isNewsLetterSubscribed(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("news_letter_subscribed", false);
    }

    /**
     * The key here must match getLoginCategoryId's key exactly, spelling included, or stored
     * values would not be found.
     */
    public void setLoginCategoryId(long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("login_cateogory_id", value);
        edit.apply();
    }

    public  String getOcrProductCategory(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("ocr_product_category", "cosmetic");
    }

    /**
     * Stores loginMethod.toString(); a null argument throws before anything is written.
     */
    public void setLoginMethod(LoginMethod loginMethod){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("login_method", loginMethod.toString());
        edit.apply();
    }

    /**
     * Resolves to the same default preferences file as the accessors that pass
     * getApplicationContext(), so keys written here and there are shared.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void setLoginProductId(long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("login_productID", value);
        edit.apply();
    }

    public  long getProductNotFoundEan(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getLong("product_not_found_ean", 0);
    }

    public void setLoginSource(String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("login_source", value);
        edit.apply();
    }

    public int getProductRatingCount(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt("product_rating_count", 0);
    }

    public void setLoginSourceTrackingParameter(String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("login_source_parameter_for_tracking", value);
        edit.apply();
    }

    public  String getPurchasedSubscriptionDuration(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("purchased_subscription_duration", "none");
    }

    public void setMyProfileSectionVisible(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("my_profile_section_visibilty", value);
        edit.apply();
    }

    public boolean isPushNotificationEnabled(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("push_notification_on_off_settings", false);
    }

    public void setNewsLetterSubscribed(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("news_letter_subscribed", value);
        edit.apply();
    }

    /**
     * The remote-config switches stored in preferences default to false when absent, except the
     * rating switch below, which defaults to true.
     */
    public boolean isRemoteConfigLightLimitActive(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("FIREBASE_REMOTE_CONFIG_ING_LIGHT_LIMIT_ACTIVE_ANDROID", false);
    }

    public void setOcrProductCategory(String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ocr_product_category", value);
        edit.apply();
    }

    public boolean isRemoteConfigRatingActive(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("FIREBASE_REMOTE_CONFIG_RATING_ACTIVE_ANDROID", true);
    }

    /**
     * Replaces the whole stored set in one write; passing null removes the key, and the getter
     * then returns null again.
     */
    public void setOfflineFavouriteProductIds(Set<String> value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putStringSet("sp_offline_favourite_product_id", value);
        edit.apply();
    }

    public boolean isRemoteConfigScanLimitActive(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("FIREBASE_REMOTE_CONFIG_SCAN_LIMIT_ACTIVE_ANDROID", false);
    }

    /**
     * Passes every argument straight into a new PersonalizationSync and starts its upload at once;
     * nothing is kept on this object.
     */
    public void launchScanFlow(boolean value, boolean isSuccessCurrentScan, boolean isProductFound, int productRatingCount, int currentProductListCount, String ocrProductCategory, String loginSource){

        new PersonalizationSync(this, value, isSuccessCurrentScan, isProductFound, productRatingCount, currentProductListCount, ocrProductCategory, loginSource).upload();

    }

    public boolean isRemoteConfigPurchaselyActive(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("FIREBASE_REMOTE_CONFIG_PURCHASELY_FIREBASE_ACTIVE_ANDROID", false);
    }

    public  void setProductNotFoundEan(long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("product_not_found_ean", value);
        edit.apply();
    }

    public boolean isServerOverloaded(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("sp_server_overload", false);
    }

    public void setProductRatingCount(int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("product_rating_count", value);
        edit.apply();
    }

    public  boolean isScannerLightOn(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("scanner_light_on_off_setting", false);
    }

    public void setPushNotificationEnabled(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("push_notification_on_off_settings", value);
        edit.apply();
    }

    public boolean isScannerSoundOn(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("scanner_sound_on_off_setting", false);
    }

    public void setFeedbackSent(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("did_user_rates_or_sends_feedback_for_app", value);
        edit.apply();
    }

    public SearchHistory getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new SearchHistory(this);
        }

        return dialogHelper;
    }

    public void setServerOverloaded(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sp_server_overload", value);
        edit.apply();
    }

    /**
     * Synchronized so that two threads cannot each build a session. The first call creates the
     * Session and copies five stored flags onto it, where the paid-news flag defaults to true and
     * the others default to false. It also restores the delivery location, but only when a country
     * name has been stored; a stored country with missing other keys yields nulls and 0.0
     * coordinates.
     */
    public synchronized Session getSession() {
        if (session == null) {
            session = new Session(this);

            SharedPreferences pref = getPreferences();
            boolean noCows = pref.getBoolean("vegan_warning", false);
            boolean noCrabs = pref.getBoolean("gluten_warning", false);
            boolean noGreens = pref.getBoolean("laktose_warning", false);
            boolean showForgg = pref.getBoolean("veggie_warning", false);
            boolean displayPaidNews = pref.getBoolean("addfree_display_paid_news", true);
            session.setVeganWarning(noCows);
            session.setGlutenWarning(noCrabs);
            session.setLactoseWarning(noGreens);
            session.setVeggieWarning(showForgg);
            session.setDisplayPaidNews(displayPaidNews);

            String country = pref.getString("delivery_location_country", null);
            if (country != null) {
                Place loc = new Place();
                loc.countryName = country;
                loc.countryCode = pref.getString("delivery_location_country_code", null);
                loc.postalCode = pref.getString("delivery_location_postal_code", null);
                loc.cityName = pref.getString("delivery_location_city", null);
                // Coordinates are stored as the raw bit pattern of a double inside a long
                // preference; a missing key gives 0 bits, which decodes to 0.0.
                loc.latitude = Double.longBitsToDouble(pref.getLong("delivery_location_latitude", 0));
                loc.longitude = Double.longBitsToDouble(pref.getLong("delivery_location_longitude", 0));
                loc.placeId = pref.getString("delivery_location_place_id", null);
                session.setDeliveryLocation(loc);
            }
        }

        // Scheduled on every call, not only on the first one, so each getSession call queues one
        // more background hand-off of the current session to SessionManager.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Initialize Session Manager
                SessionManager.getInstance().setSession(getSessionOf(CodecheckApplication.this));
            }
        });

        return session;
    }

    public void setScannerLightOn(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("scanner_light_on_off_setting", value);
        edit.apply();
    }

    /**
     * Returns null, not an empty set, when nothing has been stored yet.
     */
    public Set<String> getOfflineFavouriteProductIds(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getStringSet("sp_offline_favourite_product_id", null);
    }

    public void setScannerSoundOn(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("scanner_sound_on_off_setting", value);
        edit.apply();
    }

    /**
     * Returns a cached id, else the stored one, else a freshly generated one that is then
     * persisted. The field caches the result, so the preferences are read at most once per process
     * once an id exists.
     */
    public String getUniqueId() {
        if (uniqueId != null) {
            return uniqueId;
        }

        SharedPreferences prefs = getPreferences();
        uniqueId = prefs.getString("uniqueId", null);
        if (uniqueId != null) {
            // strip trailing equal signs
            boolean isDirty = false;
            // Stored ids ending in "=" padding are trimmed and written back once. Example: "abc=="
            // loses two characters and becomes "abc", and isDirty triggers a single rewrite.
            while (uniqueId.endsWith("=")) {
                uniqueId = uniqueId.substring(0, uniqueId.length() - 1);
                isDirty = true;
            }

            if (isDirty) {
                SharedPreferences.Editor edit = getPreferences().edit();
                edit.putString("uniqueId", uniqueId);
                edit.apply();
            }

            return uniqueId;
        }

        // Generates 16 random bytes and encodes them as URL-safe Base64 without wrapping or
        // padding, which gives 22 characters and no "=" at the end, so ids made here never need
        // the trimming above.
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);

        uniqueId = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("uniqueId", uniqueId);
        edit.apply();

        return uniqueId;
    }

    public void setSocialLogin(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_social_login", value);
        edit.apply();
    }

    public UsageHistory getNavigationHelper() {
        if (navigationHelper == null) {
            navigationHelper = new UsageHistory(this);
        }

        return navigationHelper;
    }

    public void setUserEmailAddress( String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_email_address", value);
        edit.apply();
    }

    public  String getUserEmailAddress(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("user_email_address", null);
    }

    public void setUserName(String userName){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_name", userName);
        edit.apply();
    }

    /**
     * The cutoff test comes first: after resetTimestamps, any date at or before that moment counts
     * as checked whatever the map holds. Otherwise the answer is true only when this EAN was
     * recorded and the given date is not later than that record. Example: a record at 10:00 gives
     * true for 09:59 or 10:00 and false for 10:01. The date must not be null.
     */
    public boolean isRecentlyChecked(long ean, Date date) {
        if (cutoffDate != null && date.compareTo(cutoffDate) <= 0) {
            return true;
        }

        if (lastSeenTimes == null) {
            return false;
        }

        // The long is boxed to a Long, the same key type recordTimestamp stores, so lookups match.
        Date cutoff = (Date) lastSeenTimes.get(ean);
        if (cutoff == null) {
            // not found
            return false;
        }

        // recently checked unless the given date is after the cutoff
        return date.compareTo(cutoff) > 0 ? false : true;
    }

    /**
     * Clears both e-mail flags regardless of the argument, which is not read.
     */
    public void resetEmailOnTheWayFlags(LoginHash emailOnTheWayFlag){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_email_on_the_way_error", false);
        edit.putBoolean("get_is_email_on_the_way", false);
        edit.apply();
    }

    @Override
    protected void attachBaseContext(Context base) {

        // Keeps German when the device language is "de" in any case and picks English for every
        // other language before LocaleHelper wraps the context.
        Context context = LocaleHelper.applyLocaleWithDefault(base, !"de".equalsIgnoreCase(base.getResources().getConfiguration().locale.getLanguage())? "en" :"de");
        super.attachBaseContext(context);
        // MultiDex is installed after super.attachBaseContext, because the install needs the
        // attached base context.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Receives process-level lifecycle events from the ProcessLifecycleOwner registration at the
     * end of onCreate; only ON_RESUME is acted on.
     */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            SubscriptionManager.Companion.getInstance();
            // Remote flags are loaded only when both the analytics helper and a current activity
            // exist, since loadRemoteFlags takes that activity.
            if (CCFirebaseAnalitycs.Companion.getInstance() != null && BaseActivity.getCurrentActivity() != null)
                CCFirebaseAnalitycs.Companion.getInstance().loadRemoteFlags(BaseActivity.getCurrentActivity());
        }
    }

    /**
     * Returns exactly what purchaseState.isNetworkAvailable() returns, the same call behind
     * isNetworkAvailable, so the two methods always give the same answer.
     */
    public boolean hasPurchasedSubscription(){
        if (purchaseState.isNetworkAvailable())
            return true;
        else
            return false;
    }

    public void logEventWithOneParam(String event, String key1, String value1){

        logEventWithThreeParams(event, key1, value1, null, null, null, null);
    }

    /**
     * True only when SubscriptionManager reports no subscription and purchaseState's check is
     * false. When that check is true, this method and isSubscriptionUser both return false.
     */
    public boolean isFreeUser(){
        return !SubscriptionManager.Companion.getInstance().isSubscribed() && !purchaseState.isNetworkAvailable();
    }

    public void logEventWithTwoParams(String event, String key1, String value1, String key2, String value2){

        logEventWithThreeParams(event, key1, value1, key2, value2, null, null);
    }

    /**
     * True only when SubscriptionManager reports a subscription and purchaseState's check is
     * false.
     */
    public boolean isSubscriptionUser(){
        return SubscriptionManager.Companion.getInstance().isSubscribed() && !purchaseState.isNetworkAvailable();
    }

    /**
     * Shared sink for the one-, two- and long-parameter helpers and for logEvent. Each pair is
     * added only when its value is non-null, so passing null values sends an event with fewer
     * keys. Unlike the logConnectionEvent family, nothing from buildAnalyticsBundle is added.
     */
    public void logEventWithThreeParams(String event, String key1, String value1, String key2, String value2, String key3, String value3){

        if (analytics == null)
            return;

        Bundle bundle = new Bundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        if (value3 != null)
            bundle.putString(key3, value3);

        analytics.logEvent(event, bundle);
    }

    /**
     * Builds the common analytics fields: "connection" is wifi, mobile or offline, from the active
     * network's type, and "app_language" comes from LocaleHelper. It reads getAppContext, so it
     * must not run before onCreate assigns that context. Any other network type, such as ethernet,
     * is reported as offline.
     */
    public Bundle buildAnalyticsBundle() {
        SharedPreferences preferences = getPreferences();

        Bundle bundle = new Bundle();

        String language = getAppContext().getResources().getConfiguration().locale.getLanguage();
        
        // App language
        if (!"de".equalsIgnoreCase(language))
            language = "en";
        
        ConnectivityManager connectionManager = (ConnectivityManager) getAppContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            bundle.putString("connection", "wifi");
        } else if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            bundle.putString("connection", "mobile");
        } else {
            bundle.putString("connection", "offline");
        }

        bundle.putString("app_language", LocaleHelper.getSavedLanguage(getApplicationContext(), language));

        return bundle;
    }

    /**
     * Creates the map on first use, then records the current time for this EAN and overwrites any
     * earlier entry.
     */
    public void recordTimestamp(long ean) {
        if (lastSeenTimes == null) {
            lastSeenTimes = new HashMap();
        }

        lastSeenTimes.put(ean, new Date());
    }

    public void logAppLaunch() {

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        analytics.logEvent("app_launch", bundle);
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics. Example: 16
     * at a density of 2.0 gives 32.0.
     */
    public float dpToPixels(float resid) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resid, getResources().getDisplayMetrics());
    }

    /**
     * Forgets every per-EAN record and moves the cutoff to now, so isRecentlyChecked returns true
     * for any date up to this moment.
     */
    public void resetTimestamps() {
        lastSeenTimes = null;
        cutoffDate = new Date();
    }

    /**
     * Puts the long under Firebase's standard VALUE parameter as a string; it is never sent as a
     * number.
     */
    public void logEventWithLongParam(String event, String key1, String value1, long value2){
        logEventWithThreeParams(event, key1, value1, FirebaseAnalytics.Param.VALUE, String.valueOf(value2), null, null);
    }

    public void enableCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public void updateSessionState() {
        SessionManager.getInstance().setNeedsUpdate(true);
    }

    public void logConnectionEvent(String event){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        analytics.logEvent(event, bundle);
    }

    /**
     * Assigns the analytics field that every logging helper checks, so nothing is logged before
     * this runs. onCreate calls it only when the user has agreed to the terms.
     */
    public void initAnalytics() {

        analytics = FirebaseAnalytics.getInstance(this);
        if(analytics != null) {
            analytics.setAnalyticsCollectionEnabled(true);
            AnalyticsTracker.Companion.getInstance().init(CodecheckApplication.this);
            // Firebase only accepts this setting before the database instance is used for anything
            // else, which is why it sits in the analytics startup path.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        }
    }

    /**
     * Logs the rating event first, then opens the store page with an ACTION_VIEW intent.
     * startActivity throws ActivityNotFoundException when no app can handle the link.
     */
    public void openAppStoreRating(Activity activity) {
        logUserOpenedRate();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ch.ethz.im.codecheck"));
        activity.startActivity(browserIntent);
    }

    public void logConnectionEventWithOneParam(String event, String key1, String value1){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        analytics.logEvent(event, bundle);
    }

    /**
     * Uses commit, so the flag is written to disk before the method returns, unlike the apply
     * calls elsewhere that write in the background.
     */
    public void anonymiseAnalyticsIp() {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("analitics_anonymise_ip", true);
        edit.commit();
    }

    public void logReviewInternalClose() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_internal_close", bundle);
        }
    }

    /**
     * The logConnectionEvent family starts from buildAnalyticsBundle, then adds each caller pair
     * whose value is non-null; a caller key of "connection" or "app_language" overwrites the
     * common field.
     */
    public void logConnectionEventWithTwoParams(String event, String key1, String value1, String key2, String value2){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        analytics.logEvent(event, bundle);
    }

    public void logReviewInternalLater() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_internal_later", bundle);
        }
    }

    public void logConnectionEventWithThreeParams(String event, String key1, String value1, String key2, String value2, String key3, String value3){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        if (value3 != null)
            bundle.putString(key3, value3);
        analytics.logEvent(event, bundle);
    }

    public int getArticleClickCount(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt("article_click_count", 0);
    }

    public void logReviewInternalYes() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_internal_yes", bundle);
        }
    }

    public void logConnectionEventWithFourParams(String event, String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        if (value3 != null)
            bundle.putString(key3, value3);
        if (value4 != null)
            bundle.putString(key4, value4);
        analytics.logEvent(event, bundle);
    }

    public boolean isCo2FeatureActive(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("is_co2_feature_active", true);
    }

    public void logReviewLikeClose() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_like_close", bundle);
        }
    }

    public void logConnectionEventWithFiveParams(String event, String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4, String key5, String value5){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        if (value3 != null)
            bundle.putString(key3, value3);
        if (value4 != null)
            bundle.putString(key4, value4);
        if (value5 != null)
            bundle.putString(key5, value5);
        analytics.logEvent(event, bundle);
    }

    /**
     * Reads "cntryCode" from the session, creating it if needed, and falls back to "DE" when the
     * key is absent.
     */
    public String getCountryCode(){
        String code = getSession().getString("cntryCode");
        if (code == null)
            code = "DE";
        return code;
    }

    public void logReviewLikeNo() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_like_no", bundle);
        }
    }

    public void logConnectionEventWithSixParams(String event, String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4, String key5, String value5
                                                ,String key6, String value6){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (value1 != null)
            bundle.putString(key1, value1);
        if (value2 != null)
            bundle.putString(key2, value2);
        if (value3 != null)
            bundle.putString(key3, value3);
        if (value4 != null)
            bundle.putString(key4, value4);
        if (value5 != null)
            bundle.putString(key5, value5);
        if (value6 != null)
            bundle.putString(key6, value6);
        analytics.logEvent(event, bundle);
    }

    public long getEmailSentTime(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getLong("email_sent_time", 0);
    }

    public void logReviewLikeView() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_like_view", bundle);
        }
    }

    /**
     * Keys and values are cast to String, so a map holding any other type throws
     * ClassCastException. The caller's pairs are added after the common fields and can overwrite
     * them.
     */
    public void logEventWithMap(String event, HashMap params){

        if (analytics == null)
            return;

        Bundle bundle = buildAnalyticsBundle();
        if (params != null && !params.isEmpty()) {
            for (Object key : params.keySet())
                bundle.putString((String)key, (String)params.get(key));
        }

        analytics.logEvent(event, bundle);
    }

    /**
     * Creates the executor lazily under executorLock, so concurrent first callers share one
     * instance. With a single thread, submitted tasks run one at a time in the order they were
     * submitted.
     */
    public ExecutorService getSingleThreadExecutor() {
        synchronized (executorLock) {
            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }
            return singleThreadExecutor;
        }
    }

    public void logReviewLikeYes() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_like_yes", bundle);
        }
    }

    /**
     * Any RuntimeException is swallowed, so a bad map never reaches the caller. Nothing is logged
     * when the event name is null or empty, when params is null or empty, or when analytics is not
     * set.
     */
    public void logEventWithMapAndConnection(String event, HashMap params){

        try {
            if (event == null || event.isEmpty()) return;

            Bundle bundle = new Bundle();
            if (params != null && !params.isEmpty()) {
                Set<Map.Entry> entries = params.entrySet();
                for (Object entry : entries) {
                    Map.Entry p = (Map.Entry) entry;
                    // Values are turned into strings with toString, so non-String values are
                    // accepted; a null value is sent as an empty string.
                    bundle.putString((String) p.getKey(), p.getValue() != null ? p.getValue().toString() : "");
                }
                if (analytics != null) {
                    // The common fields are merged after the caller's pairs, so here
                    // buildAnalyticsBundle's "connection" and "app_language" win over caller keys
                    // with the same names, the reverse of logEventWithMap.
                    bundle.putAll(buildAnalyticsBundle());
                    analytics.logEvent(event, bundle);
                }
            }
        }catch (RuntimeException ignored){

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Creating or destroying an activity marks the app as not in the background; onTrimMemory
        // is what sets the flag.
        appInBackground = false;
        lifecycleState = "Create";
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        appInBackground = false;
        lifecycleState = "Destroy";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = "Pause";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lifecycleState = "Resume";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        lifecycleState = "Start";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = "Stop";
    }

    /**
     * Order matters here. Fresco is set up before anything can load images through it. The
     * lifecycle callbacks are registered before activities start. Analytics and Crashlytics start
     * only after terms consent. The session must exist before initPicasso reads it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Fresco.initialize(this);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        registerActivityLifecycleCallbacks(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Without the stored "user_agreed" flag, analytics stays null and Crashlytics collection
        // is not switched on, so every logging helper silently does nothing.
        boolean tcAgreed = pref.getBoolean("user_agreed", false);
        if (tcAgreed) {
            initAnalytics();
            enableCrashlytics();
        }

        configLoader = new ScanQuota(pref);
        // The quota object is built from the same preferences and checks its weekly reset once per
        // process start.
        configLoader.checkWeeklyReset();

        // Installs Calligraphy through ViewPump so inflated views get the default font from assets
        // unless they set their own through the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/FranklinGothic-Cd.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Installs a process-wide in-memory cookie store for java.net connections; cookies are not
        // kept across process restarts.
        CookieHandler.setDefault(new CookieManager());

        // update banner display
        updateAddFreeBannerStarts();

        appContext = getApplicationContext();

        // Asks SessionManager for the user on a background thread so that the first request does
        // not run on the main thread during startup.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Initialize Session Manager
                SessionManager.getInstance().getUser();
            }
        });

        // Initialize Service Connector
        serviceConnector = new SessionTracker(getApplicationContext());
        serviceConnector.recordSession();

        // Initialize Payment Connector
        SubscriptionManager.Companion.getInstance().initialize(getApplicationContext());

        // Get Current Purchase State
        purchaseState = new CodecheckService(getSession());

        // By this point getSession has run while building purchaseState, so the session field is
        // set and initPicasso can use its HTTP client.
        if (!picassoReady) {
            initPicasso();
            picassoReady = true;
        }

        // Initialize Google Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Registered last, so ON_RESUME handling in onStateChanged only starts once all startup
        // work above is done.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // The app is marked as in the background only when the trim arrives while the last
        // activity event was "Stop"; a trim at any other moment leaves the flag unchanged.
        if (lifecycleState.equals("Stop")) {
            appInBackground = true;
        }
        super.onTrimMemory(level);
    }

    public int getFavProductsCount(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt("fav_products_count", 0);
    }

    public void logReviewStoreClose() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_store_close", bundle);
        }
    }

    public void logUserOpenedRate(){

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("user_opened_rate", bundle);
        }
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public void logReviewStoreLater() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_store_later", bundle);
        }
    }

    public  String getUserProfilePhoto(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString("user_profile_photo", null);
    }

    public void logReviewStoreYes() {

        if (analytics != null){

            Bundle bundle = buildAnalyticsBundle();
            analytics.logEvent("review_store_yes", bundle);
        }
    }

    public boolean isEmailOnTheWay(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("get_is_email_on_the_way", false);
    }

    public void setAdFreeStartScreen(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("adfree_set_start_screen", value);
        edit.apply();
    }

    public int getEmailOnTheWayCount(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt("is_email_on_the_way_count", 0);
    }

    public void setArticleClickCount(int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("article_click_count", value);
        edit.apply();
    }

    public boolean isEmailOnTheWayError(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("is_email_on_the_way_error", false);
    }

    public void setCo2FeatureActive(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_co2_feature_active", value);
        edit.apply();
    }

    public boolean isOcrFlow(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("is_ocr_flow", false);
    }

    public void setEmailLogin(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_email_login", value);
        edit.apply();
    }

    /**
     * Evaluates to true only when SessionManager has a user and that user is not anonymous; a
     * missing user gives false.
     */
    public boolean isLoggedIn(){
        return SessionManager.getInstance().getUser() != null && (SessionManager.getInstance().getUser() == null || !SessionManager.getInstance().getUser().isAnonymous());
    }

    public void setEmailSentTime(long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("email_sent_time", value);
        edit.apply();
    }

    public int getLastViewedProductsCount(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt("last_viewed_products_count", 0);
    }

    public void setFavProductsCount(int value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("fav_products_count", value);
        edit.apply();
    }

    /**
     * Returns a new map on each call, so callers may add their own pairs without affecting later
     * calls.
     */
    public HashMap getConnectionParams(){

        HashMap params = new HashMap();
        params.put("connection", connectionType);

        return params;
    }

    public void setUserProfilePhoto( String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_profile_photo", value);
        edit.apply();
    }

    public  long getLoginCategoryId(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getLong("login_cateogory_id", 0);
    }

    /**
     * Mirror of setEmailOnTheWayError: setting the pending flag always clears the error flag in
     * the same edit.
     */
    public void setEmailOnTheWayFlags(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("get_is_email_on_the_way", value);
        edit.putBoolean("is_email_on_the_way_error", false);
        edit.apply();
    }

    /**
     * Whether a failed first load shows the reload screen. Defaults to true when nothing is stored.
     */
    public boolean isErrorViewEnabled(){
        return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean("error_view_enabled", true);
    }

    public void setAnonymousUser(boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("is_anonymous_user", value);
        edit.apply();
    }

    // The older screens' analytics calls, each one event.

    public void logEvent(String event){
        // Logs the event with an empty parameter bundle, since every value passed on is null.
        logEventWithThreeParams(event, null, null, null, null, null, null);
    }

    public void trackAction(String action){
        logEvent(action);
    }

    /**
     * The numeric value is not passed on; only the category, action and label reach the log.
     */
    public void trackEvent(String category, String action, String label, long value){
        logCategoryEvent(category, action, label);
    }

    /**
     * The category becomes the event name, and action and label become parameters; a null action
     * or label simply drops that key.
     */
    public void logCategoryEvent(String category, String action, String label){
        logEventWithTwoParams(category, "action", action, "label", label);
    }

    /**
     * The int is converted to a string, so it is never null and is always sent.
     */
    public void logErrorEvent(String event, String key1, String value1, String key2, int value2){
        logEventWithTwoParams(event, key1, value1, key2, String.valueOf(value2));
    }

    /**
     * Same delegation as hasPurchasedSubscription; it throws if called before onCreate has set
     * purchaseState.
     */
    public boolean isNetworkAvailable(){
        return purchaseState.isNetworkAvailable();
    }

    // The paywall's A/B variants of the pro feature list, as remote config's "test_variant" names them.
    public boolean isShortFeatureListVariant(){ return isTestVariant("short_feature_list"); }
    public boolean isReducedFeatureListVariant(){ return isTestVariant("reduced_feature_list"); }
    public boolean isMinimalFeatureListVariant(){ return isTestVariant("minimal_feature_list"); }

    /**
     * Compares the exact remote-config string "test_variant" against the given name; it returns
     * false when no remote config object is available, so at most one of the three variant checks
     * can be true at a time.
     */
    private boolean isTestVariant(String variant){
        com.google.firebase.remoteconfig.FirebaseRemoteConfig config = CCFirebaseAnalitycs.Companion.getInstance().getRemoteConfig();
        return config != null && variant.equals(config.getString("test_variant"));
    }

    /**
     * Created on first use and then reused for the rest of the process.
     */
    public BillingManager getBillingManager(){
        if (billingManager == null) billingManager = new BillingManager();
        return billingManager;
    }

    /** Keeps what the app remembers of a login: anonymous or not, and the e-mail address. A null login keeps nothing. */
    public void onLoginSuccess(LoginHash loginHash){
        if (loginHash == null) return;
        setAnonymousUser(loginHash.isAnonymous());
        if (loginHash.getEmail() != null) setUserEmailAddress(loginHash.getEmail());
    }

    /** Told when a banner changes its height, so the screen can keep its scroll position. */
    public interface ExtendedBannerListener {
        void onBannerExtended(View extendedBannerView, int heightDiffInPx, int newViewHeightInPx);
    }

    private info.codecheck.android.ui.GoogleAdController adController;

    /** The older ad system's controller, made on first use. */
    public info.codecheck.android.ui.GoogleAdController getAdController() {
        // Built on first use with this application as its context and then reused for the rest of
        // the process.
        if (adController == null) adController = new info.codecheck.android.ui.GoogleAdController(this);
        return adController;
    }

    /**
     * Receives banner results per ad unit id.
     */
    public interface AdEventListener {
        void onBannerLoaded(String placement, View view);

        void onBannerFailed(String placement);
    }

}
