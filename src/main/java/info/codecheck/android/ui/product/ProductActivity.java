/*
 * Shows one product's detail screen. It starts from a Product passed in the launching Intent, or
 * from an empty one that carries only an id from a deep link, and draws a header from it.
 * loadProduct then fetches the full record on an Rx io thread, and its observer hands the result
 * to applyProduct on the main thread, which fills ingredients, nutrition traffic lights,
 * personalization warnings, alternatives, offers and, for food products, a CO2 section. The
 * mutable product field is shared across the handlers and is replaced on each successful load, but
 * its local favorite and outdated flags are kept. A single subscription field serves both product
 * loads and comment votes, so a pending one makes a vote wait or is cancelled by a new load.
 * Favorites are kept on the server through AsyncTasks and user lists in a local Room database,
 * while lifecycle callbacks register the delivery receiver, refresh ads and log analytics, with
 * onPause measuring the dwell time that onStop reports.
 */
package info.codecheck.android.ui.product;

import login.GoogleLoginListener;
import login.LoginDialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import textutil.HtmlSanitizer;
import info.codecheck.android.model.SessionManager;
import ads.AdLoader;

import app.news2.ListWithProducts;
import app.news2.ProductBasicInfo;
import app.news2.ProductListCrossRef;
import app.ui.ColorMath;
import app.ui.FontManager;
import app.ui.IngredientColors;
import app.ui.RatingUtils;
import app.util2.UrlEncoder;

import tabs.AlternativesAdapter;
import tabs.ProductTabListener;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.co2.CarbonFootPrintDataNotAvailableDetailActivity;
import info.codecheck.android.co2.CarbonFootPrintDetailActivity;
import info.codecheck.android.co2.CarbonFootPrintIngredientData;
import info.codecheck.android.co2.Co2DataListener;
import info.codecheck.android.co2.pojo.CarbonFootPrint;
import info.codecheck.android.co2.pojo.Name;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Allergy;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Comment;
import info.codecheck.android.model.Ingredient;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Offer;
import info.codecheck.android.model.OfferList;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.BaseActivityEx2;
import info.codecheck.android.ui.LabelDetailActivity;
import info.codecheck.android.ui.PersonalizationSettingsActivity;
import info.codecheck.android.ui.ProductDetailActivity;
import info.codecheck.android.ui.ProductFeedbackActivity;
import info.codecheck.android.ui.ShareHelper;
import info.codecheck.android.ui.WarningsActivity;
import info.codecheck.android.ui.banners.AdSlot;
import info.codecheck.android.ui.ingredients.list.IngredientsActivity;
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase;
import info.codecheck.android.ui.offers.ShopFinderActivity;
import info.codecheck.android.ui.util.FreezableScrollView;
import info.codecheck.android.view.DonutView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Activity that shows product details. */
public class ProductActivity extends BaseActivityEx2
        implements FreezableScrollView.ScrollListener, GoogleLoginListener, ProductTabListener {

    /**
     * Tag passed to the Log calls in the sign-in failure path and in the vote observer's error
     * handler.
     */
    public static final String TAG = "ProductActivity";
    /**
     * Screen density and width in pixels, read once from the default display's metrics in
     * onCreate.
     */
    private float screenDensity;
    private int screenWidth;
    private Uri webUri;
    private Uri androidAppUri;
    /**
     * Ad loaders for the three ad slots, created in onCreate; getAdLoader re-creates any that is
     * null, mapping index 0 to top, 1 to middle and any other index to bottom.
     */
    AdLoader topAdLoader;
    AdLoader middleAdLoader;
    ViewGroup alternativesContainer;
    ViewGroup bottomAdContainer;
    /**
     * Set to true by onScrolled as soon as the scroll view reports movement.
     */
    boolean scrolled;
    Snackbar snackbar;
    ViewGroup topAdContainer;
    ViewGroup middleAdContainer;
    AdLoader bottomAdLoader;
    private FreezableScrollView scrollView;
    private ViewGroup mainContainer;
    private ImageView shareButton, favoriteButton;
    private TextView ratingCountText;
    private RatingBar ratingBar;
    private Handler uiHandler;
    /**
     * Callback that cancelPendingRunnable removes from uiHandler on scroll and before each product
     * load; it is only removed when non-null.
     */
    private Runnable pendingRunnable;
    private RelativeLayout loadingLayout;
    /**
     * The product on screen. It starts as the intent product, is replaced by applyProduct after
     * each successful load, and by onActivityResult when request code 1100 returns a
     * "product_contents" extra.
     */
    private Product product;
    private DonutView donutView;
    /**
     * Service client built in onCreate from the app session; it is used for network checks, the
     * CO2 fetch and the login-hash fetch, while product loads, votes and favorite calls build
     * their own client.
     */
    private CodecheckService apiClient;
    private LinearLayout ingredientsContainer;
    private ViewGroup ingredientsTitleContainer;
    private LinearLayout warningHeadContainer;
    private ViewGroup personalizationContainer;
    private ViewGroup ratingContainer;
    private TextView pricesText;
    private ViewGroup buyButton;
    private TextView buyShopNameText, buyShopSponsoredText;
    private ViewGroup sponsoredPriceContainer;
    private ViewGroup warningContainer;
    private LinearLayout offlineModeLayout;
    /**
     * Outdated flag captured in onStart before a load, so applyProduct can put it back on the
     * freshly fetched product instead of the server's value.
     */
    private boolean wasBadProduct;
    /**
     * Both flags are set to true when the background favorite request starts and to false if it
     * throws; doInBackground returns the flag.
     */
    private boolean addingFavorite;
    private boolean removingFavorite;
    /**
     * Null until showAlternatives runs, so the rating container's click does nothing before the
     * first load has been applied.
     */
    private AlternativesAdapter alternativesAdapter;
    /**
     * Local Room database opened in onCreate and closed in onDestroy; main-thread queries are
     * allowed, which isInAnyGroup and the group dialog depend on because they query on the UI
     * thread.
     */
    private CoreDatabase database;
    /**
     * Number of comments in the array last passed to showCommentList.
     */
    private int commentCount;
    /**
     * True between onPause/onStop and the next onStart.
     */
    private boolean paused;
    /**
     * Product ids as strings; toggleFavorite reads it from the app's offline favorites, adds or
     * removes the current id and writes it back.
     */
    private Set favoriteIds;
    /**
     * ean and id joined by an underscore, e.g. ean 123 and id 45 give "123_45". It stays null
     * until a load succeeds or the rating dialog's no button is pressed, and analytics calls
     * receive it as it is.
     */
    private String productEanId = null;
    /**
     * Read from the "offlineProductId" intent extra, 0 when absent.
     */
    private long offlineProductId;
    /**
     * The last login dialog opened from personalization or the profile tab; an open one is
     * dismissed before a new one replaces it.
     */
    private LoginDialog loginDialog;
    /**
     * Ad views keyed by an int; removeAdViews detaches each non-null value from mainContainer and
     * then clears the array, and does nothing while this is null.
     */
    private SparseArray adViews;
    private BottomNavigationView bottomNavigation;
    private TextView activateText;
    private LinearLayout yesButtonLayout;
    private LinearLayout noButtonLayout;
    private Resources resources;
    private FragmentManager fragmentManager;
    private InputMethodManager inputMethodManager;
    /**
     * Set to true by the global layout listener when the input method reports it is accepting
     * text.
     */
    private boolean keyboardVisible;
    /**
     * Makes the product-view and OCR events fire once per activity instance, on the first
     * successful load.
     */
    private boolean productTracked = false;
    /**
     * Read from the intent only when a product extra is present; 0 makes the load use
     * fetchProduct, any other value fetchProductDetails with this kind id.
     */
    private int alternativeKindId;
    private LinearLayout activateLayout;
    private ViewGroup prosConsContainer;
    private TextView persMessageText;
    private LinearLayout personalizeMsgLayout;
    private LinearLayout personalizeFiltersLayout;
    private ImageView productCloudImage;
    private ViewGroup carbonFootContainer;
    /**
     * Category the screen was opened from; 0 (the extra's default) turns sendRefreshBroadcast into
     * a no-op.
     */
    private long categoryId;
    private FrameLayout cornerCaseLayout;
    private TextView co2VoteButton;
    private TextView cfSeeAllText;
    private TextView cfLearnMoreText;
    private TextView cfDataNotAvailableText;
    private TextView cfVoteThanksText;
    private ImageView cfCloudImage;
    private ShareHelper shareHelper;

    /**
     * Cleared when a product load fails with service error code 100.
     */
    private boolean co2Pending;
    /**
     * Product eans, as strings, for which the user has voted for missing CO2 data; refreshed from
     * preferences in showCo2NotAvailable before markCo2Voted copies and extends it.
     */
    private Set votedCo2Eans;
    private LinearLayout seeAllLayout;
    private View seeAllUnderline;
    private LinearLayout rateProductLayout;

    private TextView rateProductText;
    private TextView seeAllText;
    private LinearLayout cfNetworkErrorLayout;
    /**
     * Time the activity was created or the last load succeeded; onStart passes it to
     * isRecentlyChecked.
     */
    private Date viewedAt;
    /**
     * Receiver for delivery-location changes, non-null only between onResume and onPause.
     */
    private BroadcastReceiver deliveryReceiver;
    /**
     * True after onSaveInstanceState and reset in onStart and onResume.
     */
    private boolean instanceStateSaved;
    /**
     * Review dialog, dismissed and cleared in onStop when it is showing.
     */
    private AlertDialog reviewDialog;
    private ImageView productImage;
    /**
     * The one in-flight Rx subscription, shared by product loads and comment votes;
     * unsubscribeProduct cancels it and sets it back to null.
     */
    private Subscription subscription;
    private TextView productNameText;
    /**
     * Ingredient totals per rating band, summed from each summary entry's count and recomputed on
     * every showIngredients call; addIngredientSummaryRows defines the score ranges behind each
     * band.
     */
    private int totalIngredientCount = 0;
    private int redIngredientCount = 0;
    private int orangeIngredientCount = 0;
    private int darkRedIngredientCount = 0;
    private int greenIngredientCount = 0;
    private int darkGreenIngredientCount = 0;
    private int lightGreenIngredientCount = 0;
    private int greyIngredientCount = 0;
    /**
     * The "please wait" toast plus the handler and runnable that clear all three fields 3.6
     * seconds after it is shown; a non-null toast blocks a second one.
     */
    private Toast toast;
    private Runnable toastRunnable;
    private Handler toastHandler;
    /**
     * True when the intent carries "from_ocr_product"; gates the OCR completion event.
     */
    private boolean fromOcr;
    private boolean resumed;
    /**
     * startMillis is taken in onStart; onPause stores the elapsed milliseconds in dwellMillis,
     * which onStop logs again because onPause always runs before onStop.
     */
    private long startMillis;
    private long dwellMillis;
    /**
     * Copied from the product in onCreate and again on each applyProduct.
     */
    private boolean productEditable;
    /**
     * Container for the more-info rows; showMoreInfo must set it before addDivider, addDetailView
     * or createDetailItem run.
     */
    private LinearLayout detailsList;
    private LinearLayout qualityFeedbackLayout;

    /**
     * Maps a CO2 rating letter to its badge: A is green, B orange, C to F pink, and anything else,
     * such as "G" or an empty string, grey. A null value throws NullPointerException, as switching
     * on a null String does. Both the section image and the header cloud icon use this.
     */
    private Drawable co2RatingDrawable(String value) {
        switch (value) {
            case "A":
                return getResources().getDrawable(R.drawable.green);

            case "B":
                return getResources().getDrawable(R.drawable.orange);

            case "C":
            case "D":
            case "E":
            case "F":
                return getResources().getDrawable(R.drawable.pink);

            default:
                return getResources().getDrawable(R.drawable.grey);
        }
    }

    /**
     * Returns the label for a CO2 rating letter and colors the given TextView to match: A very
     * good, B good, C to F critical. Any other letter is returned unchanged as the label and
     * leaves the text color untouched.
     */
    private String co2RatingText(String value, TextView textView) {
        switch (value) {
            case "A":
                textView.setTextColor(Color.parseColor("#32D382"));
                return getResources().getString(R.string.cf_rating_very_good);

            case "B":
                textView.setTextColor(Color.parseColor("#FF9142"));
                return getResources().getString(R.string.cf_rating_good);

            case "C":
            case "D":
            case "E":
            case "F":
                textView.setTextColor(Color.parseColor("#FF6666"));
                return getResources()
                        .getString(R.string.cf_rating_critical);

            default:
                return value;
        }
    }

    /** Compute the warning score from the badge and warnings. */
    private int computeWarningScore(Product product) {
        // The score is the largest of every warnings entry and the four badge scores. For example
        // warnings {a: 300, b: 500} with a veganScore of 400 give 500. Without a badge the result
        // stays 0 even when warnings exist, and a missing badge key counts as 0.
        int score = 0;
        if (product.badge != null) {
            JSONObject warnings = product.warnings;
            int allergyScore = 0;
            // An empty warnings object leaves allergyScore at 0, so only the badge scores decide
            // the result.
            if (warnings != null && warnings.length() > 0) {
                for (String key : product.warnings.getKeys()) {
                    allergyScore = Math.max(allergyScore, product.warnings.getInt(key));
                }
            }
            int veganScore = product.badge.optInt("veganScore", 0);
            int glutenScore = product.badge.optInt("glutenScore", 0);
            int lactoseScore = product.badge.optInt("lactoseScore", 0);
            int veggieScore = product.badge.optInt("veggieScore", 0);
            score = Math.max(allergyScore, Math.max(veggieScore,
                    Math.max(veganScore, Math.max(glutenScore, lactoseScore))));
        }

        return score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_product);

        // Set action bar as our action bar
        setSupportActionBar((Toolbar) findViewById(R.id.product_toolbar));

        // Must follow setSupportActionBar, because setCustomActionBar reads getSupportActionBar
        // and does nothing when it is null.
        setCustomActionBar(R.layout.prod_main_custom_action_bar);
        // Built once from the current session; if the session changes later, this client keeps the
        // one it was created with.
        apiClient = new CodecheckService(codecheckApp.getSession());
        resources = getResources();
        fragmentManager = getSupportFragmentManager();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        prosConsContainer = findViewById(R.id.pros_cons_container);
        productImage = findViewById(R.id.product_image);
        productNameText = findViewById(R.id.product_name);
        donutView = findViewById(R.id.product_donut);

        offlineModeLayout = findViewById(R.id.offline_mode_layout);

        carbonFootContainer = findViewById(R.id.carbon_foot_container);
        cfSeeAllText = findViewById(R.id.cf_see_all_tv);
        cfLearnMoreText = findViewById(R.id.cf_learn_more_tv);

        // The bold Poppins face is loaded through FontManager's shared instance with the asset
        // manager; the same pattern styles most headings in this class.
        cfSeeAllText.setTypeface(
                FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf",
                        getAssets()), Typeface.BOLD);
        cfLearnMoreText
                .setTypeface(FontManager.Companion.getInstance()
                        .getTypeface("fonts/poppins_regular.otf", getAssets()),
                        Typeface.BOLD);

        // Created here so onResume can attach them through showAdInGroup; getAdLoader rebuilds any
        // that becomes null.
        topAdLoader = new AdLoader(this, AdSlot.ProductTop);
        middleAdLoader = new AdLoader(this, AdSlot.ProductMiddle);
        bottomAdLoader = new AdLoader(this, AdSlot.ProductBottom);

        // allowMainThreadQueries lets isInAnyGroup, updateFavoriteIcon and the group dialog read
        // lists synchronously on the UI thread.
        database = Room.databaseBuilder(this, CoreDatabase.class, "CoreDatabase").allowMainThreadQueries()
                .build();

        votedCo2Eans = new HashSet<>();
        // Clicks on the donut go to onPlaceholderClick, which has an empty body.
        donutView.setOnClickListener(this::onPlaceholderClick);

        shareButton = findViewById(R.id.btn_share);
        warningContainer = findViewById(R.id.warning_container);
        mainContainer = findViewById(R.id.main_container);
        scrollView = findViewById(R.id.product_detail_container);
        ratingContainer = findViewById(R.id.rating_container);
        pricesText = findViewById(R.id.product_prices);
        buyButton = findViewById(R.id.buy_button);
        loadingLayout = findViewById(R.id.view_loading);
        ratingBar = findViewById(R.id.rating_bar);
        ratingCountText = findViewById(R.id.rating_count);
        // Adds the underline flag while keeping the existing paint flags.
        ratingCountText.setPaintFlags(ratingCountText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Density and pixel width come from the default display's metrics at creation time and are
        // not updated later.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;
        screenWidth = metrics.widthPixels;

        favoriteButton = findViewById(R.id.favorites);

        // The reload button re-runs the full load, which shows the loading overlay and cancels any
        // pending subscription.
        findViewById(R.id.reload_btn).setOnClickListener(v -> loadProduct());

        // Retrieve the intent depending on the way we reach this activity.
        if (getIntent() != null) {
            // Only this extra is guarded by the null check; the lines below call getIntent()
            // without one.
            fromOcr = getIntent().getBooleanExtra("from_ocr_product", false);
        }

        // Every later step reads product, so it must be set before the header, share button and
        // listeners are built.
        product = getProductFromIntent();

        // Both URIs use product.id as it is here, which is 0 when neither the intent nor a deep
        // link supplied one.
        androidAppUri = Uri
                .parse("android-app://scanner.example/scanner/product/" + product.id);
        webUri = Uri.parse("http://www.scanner.example/produkt/id/" + product.id);

        // categoryId gates sendRefreshBroadcast; offlineProductId defaults to 0 when the extra is
        // absent.
        categoryId = getIntent().getLongExtra("categoryId", 0L);
        offlineProductId = getIntent().getLongExtra("offlineProductId", 0L);

        // Starting time for the isRecentlyChecked test in onStart; each successful load sets it
        // again.
        viewedAt = new Date();
        // The header and share button are drawn first from the intent product, so something shows
        // before the network load completes.
        setupShareButton();
        showProductHeader();

        shareHelper = new ShareHelper(this, "product");

        // Subscription users lose the share button and see the offline-mode layout; everyone else
        // has that layout hidden.
        if (codecheckApp.isSubscriptionUser()) {
            shareButton.setVisibility(View.GONE);
            offlineModeLayout.setVisibility(View.VISIBLE);
        } else {
            offlineModeLayout.setVisibility(View.GONE);
        }

        // The overload flag is set on error codes 503 and 4104 and cleared by a successful load or
        // code 100.
        if (codecheckApp.isServerOverloaded()) {
            shareButton.setVisibility(View.GONE);
        }

        setupCommonElements();

        updateFavoriteIcon();
        // The outdated flag from the intent product decides the donut's look until applyProduct
        // runs.
        donutView.setBadProduct(product.isBadProduct);

        ratingBar.setRating(product.starRating);
        // Uses the abbreviating formatter, so 1500 ratings show as "1k".
        ratingCountText.setText(formatCount(product.starRatingCount));

        scrollView.setOnScrollListener(this);

        // Touches the session manager when the app has no session yet; the result is not used
        // here.
        if (codecheckApp.getSession() == null) {
            SessionManager.getInstance().getSession();
        }

        productEditable = product.productEditable;

        View rootView = findViewById(R.id.rootView);

        // Runs on every layout pass and only ever sets keyboardVisible to true when the input
        // method is accepting text.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        if (inputMethodManager.isAcceptingText()) {
                            keyboardVisible = true;
                        }

                    }
                });

        // Prepares Google sign-in before any tap can call onGoogleLoginRequested.
        initializeGoogleLogin();

        // These CO2 views are looked up inside carbonFootContainer and must exist before
        // loadCo2Section's callbacks use them after the first load.
        cornerCaseLayout = carbonFootContainer.findViewById(R.id.corner_case_layout);
        co2VoteButton = carbonFootContainer.findViewById(R.id.voteBtn);
        cfDataNotAvailableText = carbonFootContainer.findViewById(R.id.cf_data_not_available);
        cfVoteThanksText = carbonFootContainer.findViewById(R.id.cf_vote_thanks_msg);
        cfCloudImage = carbonFootContainer.findViewById(R.id.cloudImg);
        cfNetworkErrorLayout = carbonFootContainer.findViewById(R.id.cf_network_error_layout);
        productCloudImage = findViewById(R.id.product_cloud);

        // Has to run before restoreLoginState, which passes bottomNavigation to
        // setupTabProfileIcon.
        setupBottomNavigation();

        // When the intent says the user just logged in and the product is a favorite, the favorite
        // is sent to the server again.
        restoreLoginState();
        setupImproveFeedback();
        // These containers are first read by showIngredients, showTrafficLights and
        // showWarningHeader, which only run after a load, and by the listeners set just below.
        ingredientsContainer = findViewById(R.id.ingredients_container);
        ingredientsTitleContainer = findViewById(R.id.ingredients_title_container);
        warningHeadContainer = findViewById(R.id.warning_head_container);
        personalizationContainer = findViewById(R.id.personalization_container);
        qualityFeedbackLayout = findViewById(R.id.quality_feedback_layout);

        // The cloud icon scrolls to the CO2 section's top, without allowing for the action bar.
        productCloudImage.setOnClickListener(
                (View v) -> scrollToView(carbonFootContainer));

        warningHeadContainer.setOnClickListener(
                (View v) -> scrollToViewBelowActionBar(personalizationContainer));

        // The rating header jumps to the alternatives only when there are ratings and the adapter
        // exists, then selects its ratings view.
        ratingContainer.setOnClickListener(
                (v) -> {
                    if ((product.starRatingCount > 0) && (alternativesAdapter != null)) {
                        scrollToViewBelowActionBar(alternativesContainer);
                        alternativesAdapter.setRatingsSelected(true);
                    }
                });
        // Reads qualityFeedbackLayout, so it must come after that field is looked up.
        setupRatingButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with registerDeliveryReceiver in onResume, so location changes reload the product
        // only while the screen is resumed.
        unregisterDeliveryReceiver();
        paused = true;

        // The dwell time measured here is also what onStop logs, since onStop reads dwellMillis
        // without measuring again.
        dwellMillis = System.currentTimeMillis() - startMillis;
        // The three branches differ only in product_status: "outdated" for a bad product,
        // "ausgelistet" for status 1, "current" otherwise. The duration is split into hours, the
        // remaining minutes and the remaining seconds, e.g. 3,725,000 ms gives 1 h, 62 - 60 = 2 m
        // and 3725 - 3720 = 5 s, printed as "01h:02m:05s".
        if (product.isBadProduct) {
            codecheckApp.logConnectionEventWithFiveParams("prod_main_leave",
                    "product_ean_id", productEanId, "category_id",
                    String.valueOf(product.categoryId), "category_name",
                    product.categoryName, "product_status", "outdated", "dwell_time",
                    String.format("%02dh:%02dm:%02ds",
                            TimeUnit.MILLISECONDS.toHours(dwellMillis),
                            TimeUnit.MILLISECONDS.toMinutes(dwellMillis) - TimeUnit.HOURS
                                    .toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(dwellMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(dwellMillis) - TimeUnit.MINUTES
                                    .toSeconds(
                                            TimeUnit.MILLISECONDS
                                                    .toMinutes(dwellMillis))));
        } else if (product.status == 1) {
            codecheckApp.logConnectionEventWithFiveParams("prod_main_leave",
                    "product_ean_id", productEanId, "category_id",
                    String.valueOf(product.categoryId), "category_name",
                    product.categoryName, "product_status", "ausgelistet", "dwell_time",
                    String.format("%02dh:%02dm:%02ds",
                            TimeUnit.MILLISECONDS.toHours(dwellMillis),
                            TimeUnit.MILLISECONDS.toMinutes(dwellMillis) - TimeUnit.HOURS
                                    .toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(dwellMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(dwellMillis) - TimeUnit.MINUTES
                                    .toSeconds(
                                            TimeUnit.MILLISECONDS
                                                    .toMinutes(dwellMillis))));

        } else {
            codecheckApp.logConnectionEventWithFiveParams("prod_main_leave",
                    "product_ean_id", productEanId, "category_id",
                    String.valueOf(product.categoryId), "category_name",
                    product.categoryName, "product_status", "current", "dwell_time",
                    String.format("%02dh:%02dm:%02ds",
                            TimeUnit.MILLISECONDS.toHours(dwellMillis),
                            TimeUnit.MILLISECONDS.toMinutes(dwellMillis) - TimeUnit.HOURS
                                    .toMinutes(
                                            TimeUnit.MILLISECONDS.toHours(dwellMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(dwellMillis) - TimeUnit.MINUTES
                                    .toSeconds(
                                            TimeUnit.MILLISECONDS
                                                    .toMinutes(dwellMillis))));
        }

    }

    // Called when the user clicks the "Improve" button.
    public void onProductEdit(View view) {
        // Sends an edit event with the product's status and editability, then opens the session's
        // edit URL for this product in a browser view intent.
        String productShouldEditable = product.productEditable ? "yes" : "no";
        String source;
        if (product.isBadProduct) {
            source = "outdated";
        } else if (product.status == 1) {
            source = "ausgelistet";
        } else {
            source = "current";
        }
        // Starts from the app's shared connection parameters and adds the product fields under the
        // event's own keys.
        HashMap params = getCodecheckApp().getConnectionParams();
        params.put("product_ean", String.valueOf(product.ean));
        params.put("product_id", String.valueOf(product.id));
        params.put("category_name", String.valueOf(product.categoryName));
        // extractCategory returns null only for a null root category, in which case an empty
        // string is sent.
        params.put("category_main", extractCategory(product.rootCatName) != null
                ? extractCategory(product.rootCatName) : "");
        params.put("product_status", source);
        params.put("shop_finder", productShouldEditable);
        params.put("share_medium", " ");
        getCodecheckApp().logEventWithMapAndConnection("prod_edit", params);
        // Records the product id on the app, which the recently-checked test in onStart can use
        // after the user returns from editing.
        codecheckApp.lastCheckTime = product.id;

        String editUrl = codecheckApp.getSession().getProductEditUrl(product.id);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(editUrl));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Resume re-registers the delivery receiver and lays the three ad slots out again on each
        // return to the screen.
        super.onResume();

        // Unsaved personalization changes close this screen and clear the flag; the rest of
        // onResume still executes in the same call.
        if (PersonalizationSettingsActivity.isUnsavedChanges()) {
            PersonalizationSettingsActivity.setUnsavedChanges(false);
            finish();
        }

        instanceStateSaved = false;
        resumed = true;
        toggleFullscreenWebView(true);
        // Unregistered again in onPause, so at most one receiver is live at a time.
        registerDeliveryReceiver();

        // Each slot is first attached and sized by showAdInGroup, then showAdWithLoader requests
        // an ad or removes it for subscribers; the indices 0, 1 and 2 select the loaders in
        // getAdLoader.
        topAdContainer = findViewById(R.id.top_ad_container);
        showAdInGroup(topAdContainer, 0, AdSlot.ProductTop);

        middleAdContainer = findViewById(R.id.middle_ad_container);
        showAdInGroup(middleAdContainer, 1, AdSlot.ProductMiddle);

        bottomAdContainer = findViewById(R.id.bottom_ad_container);
        showAdInGroup(bottomAdContainer, 2, AdSlot.ProductBottom);

        showAdWithLoader(topAdLoader, topAdContainer, AdSlot.ProductTop, 0);

        showAdWithLoader(middleAdLoader, middleAdContainer, AdSlot.ProductMiddle, 1);

        showAdWithLoader(bottomAdLoader, bottomAdContainer, AdSlot.ProductBottom, 2);

        // The share handler disables the button while sharing, so resume restores its icon and
        // makes it clickable again.
        shareButton.setImageDrawable(getDrawable(R.drawable.share_new_icon));
        shareButton.setClickable(true);
        setupTabProfileIcon(bottomNavigation);
        // Item index 2 of the bottom menu is marked as the current tab, matching selectScanTab.
        bottomNavigation.getMenu().getItem(2).setChecked(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records that state was saved; onStart and onResume reset it.
        instanceStateSaved = true;
    }

    @Override
    protected void onDestroy() {
        // The Room database is closed before the superclass teardown, after which the list queries
        // can no longer run.
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        instanceStateSaved = false;
        // Start of the dwell-time window that onPause closes.
        startMillis = System.currentTimeMillis();

        // Saved before any load, so applyProduct can restore the outdated flag on the fresh
        // product.
        wasBadProduct = product.isBadProduct;
        // Non-subscribers toggle the favorite directly and notify the category screen; subscribers
        // get the dialog that also manages their own product lists.
        favoriteButton.setOnClickListener(
                (view) -> {
                    if (!SubscriptionManager.Companion.getInstance().isSubscribed()) {
                        toggleFavorite(view);
                        sendRefreshBroadcast();
                    } else {
                        showAddToGroupDialog();
                    }
                });

        // For a product checked recently relative to viewedAt, the badge and details are cleared
        // and the category screen is told to refresh before the details check below.
        if (codecheckApp.isRecentlyChecked(product.id, viewedAt)) {
            product.badge = null;
            product.details = 0L;
            sendRefreshBroadcast();
        }

        // Loads only when the product lacks the details for the same constant the load requests,
        // so returning to an already loaded screen does not fetch again.
        if (!product.hasDetails(73951929605L)) {
            loadProduct();
        }

        paused = false;

        displayReviewIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any pending product load or vote so its result cannot reach this screen while it
        // is stopped.
        unsubscribeProduct();
        paused = true;
        removeAdViews();
        if ((reviewDialog != null) && reviewDialog.isShowing()) {
            reviewDialog.dismiss();
            reviewDialog = null;
        }

        // Leave event with category, login method and subscription duration; dwell_time is
        // formatted the same way as in onPause.
        HashMap Params = getCodecheckApp().getConnectionParams();
        Params.put("product_ean", String.valueOf(product.ean));
        Params.put("product_id", String.valueOf(product.id));
        Params.put("category_main", product.rootCatName);
        Params.put("category_name", String.valueOf(product.categoryName));
        Params.put("category_id", String.valueOf(product.categoryId));
        Params.put("login_method", String.valueOf(codecheckApp.getLoginMethod()));
        Params.put("subscription_status", String.valueOf(codecheckApp.getPurchasedSubscriptionDuration()));
        Params.put("dwell_time", String.format("%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toHours(dwellMillis),
                TimeUnit.MILLISECONDS.toMinutes(dwellMillis) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(dwellMillis)),
                TimeUnit.MILLISECONDS.toSeconds(dwellMillis) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(dwellMillis))));
        // A RuntimeException thrown while logging is swallowed, so onStop always completes.
        try {
            getCodecheckApp().logEventWithMapAndConnection("prod_main_leave", Params);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Detaches every stored ad view from the main container and empties the array; with no array
     * yet it returns at once.
     */
    private void removeAdViews() {
        if (adViews == null) {
            return;
        }
        for (int i = 0; i < adViews.size(); i++) {
            adViews.keyAt(i);
            View adView = (View) adViews.valueAt(i);
            if (adView != null) {
                mainContainer.removeView(adView);
            }
        }
        adViews.clear();
    }

    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
        return CCFirebaseAnalitycs.CodecheckAppScreen.product;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch-down outside a visible snackbar's hit rectangle the snackbar is dismissed;
        // the event is passed on to the superclass in every case.
        Rect rect = new Rect();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.getView().getHitRect(rect);
                // Dismiss the snackbar when the user touches outside of it.
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                    dismissSnackbar();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets a dark transparent background on the snackbar view before dismissing it.
     */
    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.getView().setBackgroundColor(getResources()
                    .getColor(R.color.screen_background_dark_transparent));
            snackbar.dismiss();
        }
    }

    @Override
    protected void scrollToBottom() {
        // Scrolls to the last reachable offset: content height minus viewport height, e.g. 3000 -
        // 1800 = 1200. The max with 0 keeps short content, where the difference is negative, at
        // the top.
        scrollView.smoothScrollTo(0, Math.max(mainContainer.getHeight() - scrollView.getHeight(), 0));
    }

    @Override
    public void showMoreInfoTab() {
        // Tab callbacks from ProductTabListener, each drawing its page from the current product.
        showMoreInfo(product);
    }

    @Override
    public void showLabelsTab() {
        showLabelsSection(product);
    }

    @Override
    public void onTabReselected() {
    }

    @Override
    public void showUserCommentsTab() {
        // The comments header views must be looked up before showCommentList shows or hides them;
        // with no comments the empty-state layout is made visible instead.
        View commentsPage = findViewById(R.id.tabs_user_comments_page);
        setupCommentsHeader(commentsPage);
        if (product.comments == null) {
            LinearLayout noCommentsSection = commentsPage.findViewById(R.id.no_user_comments_layout);
            noCommentsSection.setVisibility(View.VISIBLE);
        } else {
            showCommentsSection(product, false);
        }
    }

    @Override
    public void onGoogleLoginRequested() {
        // Needs both a network and Play services: with both it signs out first so the account
        // chooser appears, without Play services it shows the login problem dialog, otherwise the
        // no-internet dialog.
        boolean playServicesAvailable = checkPlayServices();
        if (apiClient.isNetworkAvailable() && playServicesAvailable) {
            logoutGoogle();
            googleSignIn();
        } else if (!playServicesAvailable) {
            loginProblemDialog();
        } else {
            noInternetConnectionDialog();
        }
    }

    /**
     * A result of 0 is ConnectionResult.SUCCESS; any other code shows Play services' own error
     * dialog with request code 1 and returns false.
     */
    private boolean checkPlayServices() {
        int availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity());
        if (availability == 0) {
            return true;
        }
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), availability, 1).show();
        return false;
    }

    /**
     * Subscribers never request an ad: the loader's view is removed and the slot re-laid out at
     * once. Others get a new ad view whose listener removes it on failure or shows it on success,
     * re-laying out the slot in both cases.
     */
    public void showAdWithLoader(AdLoader adLoader, ViewGroup adContainer,
            AdSlot adSlot, Integer adIndex) {
        if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
            adLoader.removeAdView();
            showAdInGroup(adContainer, adIndex, adSlot);
            return;
        }
        final AdManagerAdView adView = adLoader.createAdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adLoader.removeAdView();
                showAdInGroup(adContainer, adIndex, adSlot);
            }

            @Override
            public void onAdLoaded() {
                adLoader.showAdView(adView);
                showAdInGroup(adContainer, adIndex, adSlot);
            }
        });
    }

    /**
     * A serialized "product" extra is used as it is, and only then is alternativeKindId read.
     * Otherwise an empty product with blank name and subtitle is built, taking its id from the
     * deep-link scheme, first from the intent and then without it; a result that is not positive
     * leaves the default id.
     */
    protected Product getProductFromIntent() {
        Product intentProduct = (Product) getIntent().getSerializableExtra("product");
        if (intentProduct != null) {
            alternativeKindId = getIntent().getIntExtra("alternativeKindId", 0);
            return intentProduct;
        }
        Product newProduct = new Product();
        newProduct.name = "";
        newProduct.subtitle = "";
        long directSchemeOpenId = getDirectSchemeOpenId("product", getIntent());
        if (directSchemeOpenId == 0L) {
            directSchemeOpenId = getDirectSchemeOpenId("product");
        }
        if (directSchemeOpenId > 0L) {
            newProduct.id = directSchemeOpenId;
        }
        return newProduct;
    }

    /**
     * After a login handoff the favorite is pushed to the server again; the profile tab icon is
     * refreshed in either case.
     */
    private void restoreLoginState() {
        if (getIntent().getBooleanExtra("logged_in", false)) {
            if (product.isFavorite) {
                addFavorite(product.id);
            }
        }
        setupTabProfileIcon(bottomNavigation);
    }

    /**
     * The share tap disables the button until onResume re-enables it, shares the product's public
     * page with its id and ean, and logs a share event. The ean is passed as null when it is 0.
     */
    private void setupShareButton() {
        productNameText.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        shareButton.setOnClickListener(
                (View v) -> {
                    shareButton.setClickable(false);
                    shareButton.setImageDrawable(getDrawable(R.drawable.share_new_icon));
                    String status = product.isBadProduct ? "outdated"
                            : product.status == 1 ? "ausgelistet" : "current";
                    String editable = product.productEditable ? "yes" : "no";
                    shareHelper.shareForType(product.name,
                            "https://www.scanner.example/produkt/id/" + product.id,
                            "product", String.valueOf(product.id),
                            product.ean > 0L ? String.valueOf(product.ean) : null);
                    HashMap params = getCodecheckApp().getConnectionParams();
                    params.put("product_ean", String.valueOf(product.ean));
                    params.put("product_id", String.valueOf(product.id));
                    params.put("category_name", String.valueOf(product.categoryName));
                    String catPath;
                    if (extractCategory(product.rootCatName) != null) {
                        catPath = extractCategory(product.rootCatName);
                    } else {
                        catPath = "";
                    }
                    params.put("category_main", catPath);
                    params.put("product_status", status);
                    params.put("category_id", String.valueOf(product.categoryId));
                    // The editability flag is put as a Boolean here, while "shop_finder" carries
                    // the same fact as "yes" or "no".
                    params.put("OCR_editable", product.productEditable);
                    params.put("shop_finder", editable);
                    getCodecheckApp().logEventWithMapAndConnection("prod_share", params);
                });
    }

    private void onPlaceholderClick(View view) {
        // Tapping the donut has no action.
    }

    /**
     * Marks the scan item as selected and routes each bottom tab to its screen; every selection
     * returns true, so the tapped item becomes checked.
     */
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.navi_tabs);
        changeScanNavigationItem(bottomNavigation);
        bottomNavigation.getMenu().findItem(R.id.navigation_scan).setChecked(true);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.navigation_category:
                                openRootCategoryActivity();
                                break;
                            case R.id.navigation_menu:
                                openMoreActivity();
                                break;
                            case R.id.navigation_newsfeed:
                                openMainActivity();
                                break;
                            case R.id.navigation_profile:
                                openProfileTab();
                                break;
                            case R.id.navigation_scan:
                                openScanActivity();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
    }

    /**
     * Show the header of a product: name, donut and image.
     */
    private void showProductHeader() {
        // A null or empty name is shown as a single space.
        String text = (product.name != null && !product.name.equals("")) ? product.name : " ";
        setTitle(text);
        productNameText.setText(text);

        // A "donut" value in the badge is drawn as it is; a badge with only "emptyDonut" gets
        // 1000.0; with neither key the donut keeps its previous value.
        if ((product.badge != null) && product.badge.hasKey("donut")) {
            Double donutValue = product.badge.getDouble("donut");
            donutView.setValue(donutValue);
        } else if ((product.badge != null) && product.badge.hasKey("emptyDonut")) {
            donutView.setValue(1000.0);
        }

        // An imageId takes precedence over a raw imageUrl. With an imageId the image is loaded
        // here with fit() and again below with the placeholder, because imageUrl is set in both
        // branches.
        String imageUrl = null;
        if (product.imageId != 0) {
            imageUrl = codecheckApp.getSession().getImageUrl(product.imageId, 1);
            Picasso.get().load(imageUrl).fit().into(productImage);
        } else if (product.imageUrl != null && !product.imageUrl.isEmpty()) {
            imageUrl = UrlEncoder.encode(product.imageUrl);
        }
        final int placeholderImage;
        if (product.isFoodProduct) {
            placeholderImage = R.drawable.prod_food;
        } else {
            placeholderImage = R.drawable.prod_cosmetic;
        }

        if (imageUrl != null) {
            final Uri rawUri = Uri.parse(imageUrl);
            Picasso.get().load(rawUri.toString()).placeholder(placeholderImage)
                    .into(productImage);
            // Tapping the image opens a zoomable PhotoView dialog on a transparent window, closed
            // by its button or by cancel.
            productImage.setOnClickListener(
                    (View v) -> {

                        Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.product_image_overlay);

                        PhotoView photoView = dialog.findViewById(R.id.image_overlay);
                        Picasso.get().load(rawUri.toString()).into(photoView);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        dialog.setCancelable(true);

                        ImageView closeButton = dialog.findViewById(R.id.close_green_btn);
                        closeButton.setOnClickListener(view -> dialog.dismiss());

                        dialog.show();
                    });
        } else {
            Picasso.get().load(placeholderImage).into(productImage);
        }

        LinearLayout notForSaleLaout = findViewById(R.id.not_for_sale);

        // Status 0 hides the not-for-sale banner; any other status shows it with a bold heading.
        if (product.status == 0) {
            notForSaleLaout.setVisibility(View.GONE);
        } else {
            notForSaleLaout.setVisibility(View.VISIBLE);
            TextView notForSaleText = findViewById(R.id.not_for_sale_text);
            notForSaleText.setTypeface(
                    FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf",
                            getAssets()), Typeface.BOLD);

        }

    }

    /**
     * Fill the ingredient summary lists of a product, grouped by rating. @param product - the
     * product requested. @return the ingredient container, or null if there is no summary.
     */
    private ViewGroup showIngredients(Product product) {

        //Container for all lists
        ViewGroup ingredientItemListContainer = findViewById(R.id.inside_ingredient_container);
        //Lists that holds the summary of the ingredients
        ViewGroup notRecommendedViewList = findViewById(R.id.ingredients_not_recommended_list);
        ViewGroup recommendableViewList = findViewById(R.id.ingredients_recommendable_list);
        ViewGroup analyzableViewList = findViewById(R.id.ingredients_assessment_list);
        //Imageviews that shows the arrows "up/down" to expand/collapse the ingredients
        //list
        ImageView expandNotRecommendableViewButton = findViewById(R.id.not_recommended_updown);
        ImageView expandRecommendableViewListButton = findViewById(R.id.recommendable_updown);
        ImageView expandanalyzableViewListButton = findViewById(R.id.assessment_updown);
        //TextView that holds the numbers of ingredients going to each list
        TextView notRecommendedIngrCount = findViewById(R.id.not_recommended_count);
        TextView recommendableIngrCount = findViewById(R.id.recommendable_count);
        TextView analyzableIngrCount = findViewById(R.id.assessment_count);
        //ImageView that holds the icon to represent each list.
        ImageView notRecommendedIngrRatingIcon = findViewById(R.id.not_recommended_ingr_rating_icon);
        ImageView recommendedIngrRatingIcon = findViewById(R.id.recommended_ingr_rating_icon);
        ImageView analyzableIngrRatingIcon = findViewById(R.id.assessment_ingr_rating_icon);
        //TextView that describe each list. (not recommended, recommendable and analyzable)
        TextView notRecommendedTv = findViewById(R.id.not_reommended_title);
        TextView recommendableTv = findViewById(R.id.reommended_title);
        TextView analyzableTv = findViewById(R.id.assessment_title);

        LinearLayout ingr_see_all_layout = findViewById(R.id.see_all_container);
        TextView ingredient_summary_heading = findViewById(R.id.ingredient_title);
        TextView ingredient_summary_see_all_txt = findViewById(R.id.ingr_see_all_tv);

        ingredient_summary_heading.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);
        ingredient_summary_see_all_txt.setTypeface(
                FontManager.Companion.getInstance()
                        .getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);

        notRecommendedTv.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);
        recommendableTv.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);
        analyzableTv.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);

        notRecommendedIngrCount.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);
        recommendableIngrCount.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);
        analyzableIngrCount.setTypeface(FontManager.Companion.getInstance().getTypeface(
                        "fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);

        View ingr_not_rated_container = findViewById(R.id.ingredients_not_rated_container);
        View not_enough_rated_ingredient_container = findViewById(R.id.not_enough_rated_ingredient_container);

        // The summary path needs at least one summary entry; the else branch chooses between the
        // outdated notice, hiding everything when traffic-light data exists, and the not-rated
        // notice.
        if (product.ingredientSummary().length > 0) {

            ArrayList<Ingredient> ingredientList = new ArrayList<>();

            ingredientItemListContainer.setVisibility(View.VISIBLE);
            ingr_not_rated_container.setVisibility(View.GONE);
            ingredientsTitleContainer.setVisibility(View.VISIBLE);

            // The total is the sum of every entry's count, not the number of entries, e.g. entries
            // counting 3, 2 and 5 give 10.
            totalIngredientCount = 0;
            for (Ingredient Ingredient_Type : product.ingredientSummary()) {
                totalIngredientCount += Ingredient_Type.count;
            }

            // The list is sorted before it is split, so each band's rows appear in RatingUtils'
            // order.
            ingredientList.addAll(Arrays.asList(product.ingredientSummary()));
            // Sort the ingredient summary before splitting it into lists.
            RatingUtils.sortIngredients(ingredientList);
            addIngredientSummaryRows(ingredientList, notRecommendedViewList,
                    recommendableViewList, analyzableViewList,
                    expandNotRecommendableViewButton, expandRecommendableViewListButton,
                    expandanalyzableViewListButton);

            // Wires the "see all" row to the full ingredient list; it must run after the band
            // counts are filled in.
            setIngredientsClick(ingr_see_all_layout, IngredientsActivity.class, totalIngredientCount,
                    redIngredientCount, darkGreenIngredientCount, greyIngredientCount);

            // When the not-recommended band has no score 600 but does have 400 or 500, its header
            // shows the orange count in orange; otherwise it shows the band total. E.g. orange 2
            // and dark red 0 show "2" in orange.
            if ((darkRedIngredientCount == 0) && (orangeIngredientCount > 0)) {
                notRecommendedIngrCount.setText(String.valueOf(orangeIngredientCount));
                notRecommendedIngrCount.setTextColor(ContextCompat.getColor(this, R.color.ingredient_orange));
                notRecommendedIngrRatingIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ingr_rating_orange));
            } else {
                notRecommendedIngrCount.setText(String.valueOf(redIngredientCount));
            }
            // Same rule for the recommendable band: no score 100 but some 200 or 300 shows the
            // light-green count in light green; otherwise the band total in green.
            if ((darkGreenIngredientCount == 0) && (lightGreenIngredientCount > 0)) {
                recommendableIngrCount.setText(String.valueOf(lightGreenIngredientCount));
                recommendableIngrCount.setTextColor(ContextCompat.getColor(this, R.color.ingredient_light_green));
                recommendedIngrRatingIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ingr_rating_light_green));
            } else {
                recommendableIngrCount.setText(String.valueOf(greenIngredientCount));
                recommendableIngrCount.setTextColor(ContextCompat.getColor(this, R.color.ingredient_green));
                recommendedIngrRatingIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ingr_rating_green));
            }
            analyzableIngrCount.setText(String.valueOf(greyIngredientCount));

            // Only the first non-empty list starts expanded.
            boolean expanded1;
            boolean expanded2;
            boolean expanded3;
            // Only the first of not-recommended, dark-green and grey bands that has entries starts
            // expanded; with none of them all three start collapsed.
            if (redIngredientCount > 0) {
                expanded1 = true;
                expanded2 = false;
                expanded3 = false;
            } else if (darkGreenIngredientCount > 0) {
                expanded1 = false;
                expanded2 = true;
                expanded3 = false;
            } else if (greyIngredientCount > 0) {
                expanded1 = false;
                expanded2 = false;
                expanded3 = true;
            } else {
                expanded1 = false;
                expanded2 = false;
                expanded3 = false;
            }

            LinearLayout not_recommended_layout = findViewById(R.id.not_recommended_layout);
            LinearLayout recommenable_layout = findViewById(R.id.recommendable_layout);
            LinearLayout analyzable_layout = findViewById(R.id.assessment_layout);

            // A band that does not start expanded hides its whole layout when it has no entries; a
            // non-empty collapsed band keeps its header.
            if (expanded1) {
                notRecommendedViewList.setVisibility(View.VISIBLE);
                expandNotRecommendableViewButton.setImageDrawable(getDrawable(R.drawable.green_arrow_up));
            } else if (redIngredientCount < 1) {
                //If there are no ingredients in that set, then hide the hole layout
                not_recommended_layout.setVisibility(View.GONE);
            }

            if (expanded2) {
                recommendableViewList.setVisibility(View.VISIBLE);
                expandRecommendableViewListButton.setImageDrawable(getDrawable(R.drawable.green_arrow_up));

            } else if (greenIngredientCount < 1) {
                //If there are no ingredients in that set, then hide the hole layout
                recommenable_layout.setVisibility(View.GONE);

            }
            if (expanded3) {
                analyzableViewList.setVisibility(View.VISIBLE);
                expandanalyzableViewListButton.setImageDrawable(getDrawable(R.drawable.green_arrow_up));
            } else if (greyIngredientCount < 1) {
                //If there are no ingredients in that set, then hide the hole layout
                analyzable_layout.setVisibility(View.GONE);
            }

            // Each toggle keeps its own expanded flag, seeded from the initial state, so the first
            // tap collapses a band that started expanded.
            expandNotRecommendableViewButton.setOnClickListener(
                    new View.OnClickListener() {
                        boolean expanded = expanded1;

                        @Override
                        public void onClick(View v) {
                            if (expanded) {
                                notRecommendedViewList.setVisibility(View.GONE);
                                expandNotRecommendableViewButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_down));
                            } else {
                                notRecommendedViewList.setVisibility(View.VISIBLE);
                                expandNotRecommendableViewButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_up));
                            }
                            expanded = !expanded;
                        }
                    });

            expandRecommendableViewListButton.setOnClickListener(
                    new View.OnClickListener() {
                        boolean expanded = expanded2;

                        @Override
                        public void onClick(View v) {
                            if (expanded) {
                                recommendableViewList.setVisibility(View.GONE);
                                expandRecommendableViewListButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_down));
                            } else {
                                recommendableViewList.setVisibility(View.VISIBLE);
                                expandRecommendableViewListButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_up));
                            }
                            expanded = !expanded;
                        }
                    });

            expandanalyzableViewListButton.setOnClickListener(
                    new View.OnClickListener() {
                        boolean expanded = expanded3;

                        @Override
                        public void onClick(View v) {
                            if (expanded) {
                                analyzableViewList.setVisibility(View.GONE);
                                expandanalyzableViewListButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_down));
                            } else {
                                analyzableViewList.setVisibility(View.VISIBLE);
                                expandanalyzableViewListButton.setImageDrawable(
                                        getDrawable(R.drawable.green_arrow_up));
                            }
                            expanded = !expanded;
                        }
                    });

            // For an outdated product the summary stays but adds the not-enough-rated notice, and
            // the list container is shown only when the ingredient list has entries.
            if (this.product.isBadProduct) {
                ingredientsTitleContainer.setVisibility(View.VISIBLE);
                ingredientItemListContainer.setVisibility(
                        product.ingredientsList.length > 0 ? View.VISIBLE : View.GONE);
                ingr_not_rated_container.setVisibility(View.GONE);
                not_enough_rated_ingredient_container.setVisibility(View.VISIBLE);
            } else {
                ingredientsTitleContainer.setVisibility(View.VISIBLE);
                ingr_not_rated_container.setVisibility(View.GONE);
                not_enough_rated_ingredient_container.setVisibility(View.GONE);
                ingredientItemListContainer.setVisibility(View.VISIBLE);
            }

            // The returned container is what applyProduct discards; callers only learn whether a
            // summary exists by the null check.
            return ingredientItemListContainer;

        } else {
            if (this.product.isBadProduct) {
                ingredientsTitleContainer.setVisibility(View.VISIBLE);
                ingredientItemListContainer.setVisibility(View.GONE);
                ingr_not_rated_container.setVisibility(View.GONE);
                not_enough_rated_ingredient_container.setVisibility(View.VISIBLE);
            } else if (this.product.trafficLight != null) {
                ingr_not_rated_container.setVisibility(View.GONE);
                ingredientItemListContainer.setVisibility(View.GONE);
                ingredientsTitleContainer.setVisibility(View.GONE);
                not_enough_rated_ingredient_container.setVisibility(View.GONE);
            } else {
                ingr_not_rated_container.setVisibility(View.VISIBLE);
                ingredientItemListContainer.setVisibility(View.GONE);
                ingredientsTitleContainer.setVisibility(View.GONE);
                not_enough_rated_ingredient_container.setVisibility(View.GONE);
            }

            return null;
        }

    }

    // Distributes the summary ingredients by rating score into the three lists and counts them.
    private void addIngredientSummaryRows(List<Ingredient> ingredientList,
            ViewGroup notRecommendedViewList, ViewGroup recommendableViewList,
            ViewGroup analyzableViewList, ImageView notRecommendedArrow,
            ImageView recommendableArrow, ImageView analyzableArrow) {
        // Lists, arrows and all seven counters are reset first, so a repeated load does not add to
        // the previous totals.
        notRecommendedViewList.removeAllViews();
        recommendableViewList.removeAllViews();
        analyzableViewList.removeAllViews();
        notRecommendedArrow.setVisibility(View.INVISIBLE);
        recommendableArrow.setVisibility(View.INVISIBLE);
        analyzableArrow.setVisibility(View.INVISIBLE);
        redIngredientCount = 0;
        orangeIngredientCount = 0;
        darkRedIngredientCount = 0;
        greenIngredientCount = 0;
        darkGreenIngredientCount = 0;
        lightGreenIngredientCount = 0;
        greyIngredientCount = 0;
        // Bands by score: 100 to 300 recommendable (100 dark green, 200 or 300 light green), 301
        // to 600 not recommended (400 or 500 orange, 600 dark red), 601 to 900 needs assessment.
        // Scores outside 100 to 900 are skipped, and a score such as 150 only adds to the band
        // total.
        for (Ingredient ingredient : ingredientList) {
            int score = ingredient.ratingScore.intValue();
            // Counts are ingredient counts, e.g. a score-200 entry with count 4 adds 4 to both
            // lightGreen and green.
            if (score >= 100 && score <= 300) {
                if (score == 200 || score == 300) {
                    lightGreenIngredientCount += ingredient.count.intValue();
                } else if (score == 100) {
                    darkGreenIngredientCount += ingredient.count.intValue();
                }
                greenIngredientCount += ingredient.count.intValue();
                recommendableViewList.addView(
                        createIngredientSummaryItem(ingredient, recommendableViewList));
                // A band's arrow is shown only once it receives a row.
                recommendableArrow.setVisibility(View.VISIBLE);
                continue;
            }
            if (score > 300 && score <= 600) {
                if (score == 400 || score == 500) {
                    orangeIngredientCount += ingredient.count.intValue();
                } else if (score == 600) {
                    darkRedIngredientCount += ingredient.count.intValue();
                }
                redIngredientCount += ingredient.count.intValue();
                notRecommendedViewList.addView(
                        createIngredientSummaryItem(ingredient, notRecommendedViewList));
                notRecommendedArrow.setVisibility(View.VISIBLE);
                continue;
            }
            // The grey band has no sub-colors; every entry in range adds to one counter.
            if (score > 600 && score <= 900) {
                greyIngredientCount += ingredient.count.intValue();
                analyzableViewList.addView(
                        createIngredientSummaryItem(ingredient, analyzableViewList));
                analyzableArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A zero count leaves the count text empty and uncolored; otherwise it is printed and colored
     * by the entry's rating score.
     */
    private View createIngredientSummaryItem(Ingredient ingredient, ViewGroup parent) {
        View itemView = getLayoutInflater().inflate(R.layout.ingredient_summary_item, parent, false);
        TextView countText = itemView.findViewById(R.id.text_count);
        if (ingredient.count.intValue() == 0) {
            countText.setText("");
        } else {
            countText.setText(String.format("%d", ingredient.count));
            countText.setTextColor(
                    RatingUtils.getRatingColor(ingredient.ratingScore.intValue(), codecheckApp));
        }
        TextView titleText = itemView.findViewById(R.id.text_title);
        titleText.setText(ingredient.rateText);
        return itemView;
    }

    /**
     * RedIngrCount and GreenIngrCount are read from the fields at click time, while TotalIngrCount
     * and GreyIngrCount come from the arguments captured when the listener was set. A duplicate of
     * the product is sent.
     */
    private void setIngredientsClick(LinearLayout layout, Class activityClass, int totalCount,
            int redCount, int darkGreenCount, int greyCount) {
        layout.setOnClickListener(
                (View v) -> {
                    Intent intent = new Intent(ProductActivity.this, activityClass);
                    intent.putExtra("product", product.duplicate());
                    intent.putExtra("TotalIngrCount", totalCount);
                    intent.putExtra("RedIngrCount", redIngredientCount);
                    intent.putExtra("GreenIngrCount", greenIngredientCount);
                    intent.putExtra("GreyIngrCount", greyCount);
                    startActivity(intent);
                });
    }

    private ViewGroup showTrafficLights(Product product) {
        ViewGroup trafficLightContainer = ingredientsContainer.findViewById(R.id.traffic_light_container);
        ViewGroup uiList = trafficLightContainer.findViewById(R.id.ui_list);
        ViewGroup noNutritionContainer = trafficLightContainer.findViewById(R.id.no_nutrition_container);
        // Old rows are removed first, so a repeated load does not add a second set.
        uiList.removeAllViews();
        ImageView upDownButton = findViewById(R.id.traffic_light_up_down);
        View divider = findViewById(R.id.divider);
        TextView nutritionTitle = findViewById(R.id.nutrition_title);
        nutritionTitle.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        TextView fsaText = findViewById(R.id.fsa);
        fsaText.setMovementMethod(LinkMovementMethod.getInstance());
        // The toggle hides or shows the nutrient list, divider and source line together; its flag
        // starts false whatever is shown.
        upDownButton.setOnClickListener(
                new View.OnClickListener() {
                    boolean expanded = false;

                    @Override
                    public void onClick(View v) {
                        if (expanded) {
                            uiList.setVisibility(View.GONE);
                            upDownButton.setImageDrawable(getDrawable(R.drawable.green_arrow_down));
                            divider.setVisibility(View.GONE);
                            fsaText.setVisibility(View.GONE);
                        } else {
                            uiList.setVisibility(View.VISIBLE);
                            upDownButton.setImageDrawable(getDrawable(R.drawable.green_arrow_up));
                            divider.setVisibility(View.VISIBLE);
                            fsaText.setVisibility(View.VISIBLE);
                        }
                        expanded = !expanded;
                    }
                });
        // With traffic-light data all four nutrients are added and the container is returned;
        // without it, food products show the no-nutrition notice and other products hide the
        // section.
        if (product.trafficLight != null) {
            trafficLightContainer.setVisibility(View.VISIBLE);
            ingredientsTitleContainer.setVisibility(View.VISIBLE);
            uiList.setVisibility(View.VISIBLE);
            upDownButton.setImageDrawable(getDrawable(R.drawable.green_arrow_up));
            divider.setVisibility(View.VISIBLE);
            fsaText.setVisibility(View.VISIBLE);
            addTrafficLightItem(product, uiList, "fat", getString(R.string.product_fat));
            addTrafficLightItem(product, uiList, "saturatedFat", getString(R.string.product_saturated_fat));
            addTrafficLightItem(product, uiList, "sugar", getString(R.string.product_sugar));
            addTrafficLightItem(product, uiList, "salt", getString(R.string.product_salt));
            return trafficLightContainer;
        }
        if (product.isFoodProduct) {
            noNutritionContainer.setVisibility(View.VISIBLE);
        } else {
            noNutritionContainer.setVisibility(View.GONE);
            trafficLightContainer.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * A missing nutrient key or missing "desc" shows the "missing" text with the grey icon. A
     * "desc" matching none of the low, medium or high strings (compared ignoring case) keeps
     * iconRes at 0.
     */
    private void addTrafficLightItem(Product product, ViewGroup uiList, String key, String label) {
        View itemView = getLayoutInflater().inflate(R.layout.traffic_light_item, uiList, false);
        JSONObject nutrient;
        if (product.trafficLight.hasKey(key)) {
            nutrient = product.trafficLight.getJSONObject(key);
        } else {
            nutrient = null;
        }
        ImageView icon = itemView.findViewById(R.id.icon);
        int iconRes = 0;
        String description;
        if (nutrient != null && nutrient.hasKey("desc")) {
            description = nutrient.getString("desc");
            if (description.equalsIgnoreCase(getString(R.string.nutrition_desc_low))) {
                iconRes = R.drawable.ingr_rating_green;
            } else if (description.equalsIgnoreCase(getString(R.string.nutrition_desc_medium))) {
                iconRes = R.drawable.ingr_rating_orange;
            } else if (description.equalsIgnoreCase(getString(R.string.nutrition_desc_high))) {
                iconRes = R.drawable.ingr_rating_red;
            }
        } else {
            description = getString(R.string.missing);
            iconRes = R.drawable.ingr_rating_grey;
        }
        icon.setImageResource(iconRes);
        ((TextView) itemView.findViewById(R.id.text1)).setText(description);
        ((TextView) itemView.findViewById(R.id.text2)).setText(label);
        String amount;
        if (nutrient != null && nutrient.hasKey("value")) {
            double value = nutrient.getDouble("value");
            // Amounts below 0.05 show "0 g", below 9.5 one decimal, otherwise none, all in the
            // default locale: 0.03 gives "0 g", 3.14 gives "3.1 g", 12.6 gives "13 g".
            amount = value < 0.05 ? "0 g"
                    : value < 9.5 ? String.format("%.1f g", value)
                    : String.format("%.0f g", value);
        } else {
            amount = "? g";
        }
        TextView valueText = itemView.findViewById(R.id.value);
        valueText.setText(amount);
        // The value's color comes from the description text, so a missing nutrient gets whatever
        // color nutritionColor gives the "missing" string.
        valueText.setTextColor(IngredientColors.nutritionColor(this, description));
        uiList.addView(itemView);
    }

    /**
     * Only logged-in users see the warning header. The text, icon and background come from
     * RatingUtils for the combined warning score; a null text hides the header.
     */
    private void showWarningHeader(Product product) {
        if (codecheckApp.isLoggedIn()) {
            warningHeadContainer.setVisibility(View.VISIBLE);
            ImageView warningIcon = findViewById(R.id.warning_icon);
            TextView warningText = findViewById(R.id.warning_text);
            TextView warningWhy = findViewById(R.id.warning_why);
            warningWhy.setPaintFlags(warningWhy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            warningText.setTypeface(FontManager.Companion.getInstance()
                    .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
            warningWhy.setTypeface(FontManager.Companion.getInstance()
                    .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
            // The same score drives the text, icon and background below.
            int warningScore = computeWarningScore(product);
            String text = RatingUtils.getWarningHeadText(warningScore, resources);
            if (text != null) {
                warningText.setText(text);
            } else {
                warningHeadContainer.setVisibility(View.GONE);
            }
            int iconRes = RatingUtils.getWarningIcon(warningScore);
            // Scores 400 and 500 hide the icon; other scores set it only when RatingUtils returns
            // a non-zero resource.
            if (warningScore != 400 && warningScore != 500) {
                if (iconRes != 0) {
                    warningIcon.setImageResource(iconRes);
                }
            } else {
                warningIcon.setVisibility(View.GONE);
            }
            int background = RatingUtils.getWarningBackground(warningScore, resources);
            if (background != 0) {
                warningHeadContainer.setBackground(ContextCompat.getDrawable(this, background));
            }
        } else {
            warningHeadContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the more-info rows from scratch for each call. Each present field adds a row
     * followed by a divider, and the subtitle adds a divider before its row as well.
     */
    private void showMoreInfo(Product product) {
        View moreInfoPage = findViewById(R.id.tabs_more_info);
        TextView userRoleInfo = moreInfoPage.findViewById(R.id.user_role_info);
        detailsList = moreInfoPage.findViewById(R.id.details_list);
        detailsList.removeAllViews();
        TextView moreInfoTitle = moreInfoPage.findViewById(R.id.more_info_text_view);
        moreInfoTitle.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        LinearLayout seeAll = moreInfoPage.findViewById(R.id.see_all_layout);
        TextView seeAllTitle = moreInfoPage.findViewById(R.id.see_all);
        seeAllTitle.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        if (product != null) {
            ((TextView) moreInfoPage.findViewById(R.id.text_title)).setText(product.name);
            if (product.subtitle != null) {
                addDivider();
                addDetailView(createDetailItem(resources.getString(R.string.product_description),
                        product.subtitle));
                addDivider();
            }
            if (product.categoryName != null) {
                addDetailView(createDetailItem(resources.getString(R.string.title_category),
                        product.categoryName));
                addDivider();
            }
            if (product.quantitySize != null) {
                addDetailView(createDetailItem(resources.getString(R.string.product_amount),
                        product.quantitySize));
                addDivider();
            }
            if (product.ean != 0L) {
                addDetailView(createDetailItem(resources.getString(R.string.product_barcode_number),
                        Long.toString(product.ean)));
                addDivider();
            }
            // The ingredient row needs both the ingredients and their description parts, which
            // buildIngredientsDescription reads.
            if (product.ingredients != null && product.ingredientsDescription != null) {
                addDetailView(createDetailItem(resources.getString(R.string.title_ingredients),
                        buildIngredientsDescription()));
                addDivider();
            }
            // Data source roles map to three texts: manufacturer or API data, mixed sources for
            // scraper, affiliate, "1 WS" and admin, and user data for any other role or no role.
            String userRoles = product.userRoles;
            if (userRoles != null) {
                String roleText;
                switch (userRoles) {
                    case "Manufacturer":
                    case "API":
                        roleText = getResources().getString(R.string.manufacture_data1_prod_detail);
                        break;
                    case "Scraper":
                    case "Affiliate":
                    case "1 WS":
                    case "Admin":
                        roleText = getResources().getString(R.string.manu_and_user_data_prod_detail);
                        break;
                    default:
                        roleText = getResources().getString(R.string.user_data_prod_detail);
                        break;
                }
                userRoleInfo.setText(roleText);
            } else {
                userRoleInfo.setText(getResources().getString(R.string.user_data_prod_detail));
            }
            // The see-all row sends the full product itself, not a duplicate.
            seeAll.setOnClickListener(
                    (View v) -> {
                        Intent intent = new Intent(ProductActivity.this, ProductDetailActivity.class);
                        intent.putExtra("product", product);
                        startActivity(intent);
                    });
        }
    }

    /**
     * Dividers are inflated against detailsList for layout parameters, then added to it.
     */
    private void addDivider() {
        View divider = getLayoutInflater().inflate(R.layout.divider, detailsList, false);
        detailsList.addView(divider);
    }

    private void addDetailView(View view) {
        if (view != null) {
            detailsList.addView(view);
        }
    }

    /**
     * A null title or text hides that view instead of showing an empty line.
     */
    private View createDetailItem(String title, CharSequence text) {
        View itemView = getLayoutInflater().inflate(R.layout.prod_more_info_common_item, detailsList, false);
        TextView titleView = itemView.findViewById(R.id.detail_title);
        titleView.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView textView = itemView.findViewById(R.id.detail_text);
        textView.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()));
        if (text != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
        return itemView;
    }

    // Builds the ingredient text, coloring the rated ingredients by their score.
    private CharSequence buildIngredientsDescription() {
        // Each part's text is HTML-escaped; parts with a "type" are wrapped in a font tag colored
        // from their score (0 when absent), others are appended plain. Two line breaks come just
        // before the last part, e.g. with three parts before the third, and with one part before
        // the only one.
        StringBuilder builder = new StringBuilder();
        int length = product.ingredientsDescription.length();
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                builder.append("<br><br>");
            }
            JSONObject part = product.ingredientsDescription.getJSONObject(i);
            String text = TextUtils.htmlEncode(part.getString("text"));
            if (part.hasKey("type")) {
                // The alpha of 229 is dropped again by the 0xffffff mask, which leaves only the
                // RGB for the six-digit hex color.
                builder.append(String.format("<font color=\"#%06x\">",
                        ColorMath.withAlpha(RatingUtils.getRatingColor(part.optInt("score", 0), codecheckApp),
                                229) & 0xffffff));
                builder.append(text);
                builder.append("</font>");
            } else {
                builder.append(text);
            }
        }
        return Html.fromHtml(builder.toString());
    }

    /**
     * Load products info coming from the service.
     */
    private Observable<Product> createProductObservable(Product product, int alternativeKindId) {
        // The fetch runs synchronously when subscribed, on the scheduler chosen in loadProduct,
        // and emits one product then completes. An exception thrown by the fetch reaches the
        // observer's onError.
        return Observable.create(
                new Observable.OnSubscribe<Product>() {
                    @Override
                    public void call(Subscriber<? super Product> subscriber) {
                        CodecheckService apiClient = new CodecheckService(
                                codecheckApp.getSession());
                        Product loadedProduct;
                        // alternativeKindId 0 loads the plain product; any other value requests
                        // details for that alternative kind with the same constant.
                        if (alternativeKindId == 0) {
                            loadedProduct = apiClient.fetchProduct(product, 73951929605L);
                        } else {
                            loadedProduct = apiClient.fetchProductDetails(product,
                                    73951929605L, alternativeKindId);
                        }
                        subscriber.onNext(loadedProduct);
                        subscriber.onCompleted();
                    }
                });
    }

    // Show the product from the successfully loaded products.
    private void applyProduct(final Product freshProduct) {
        // The fresh product takes over everything except the favorite and outdated flags, which
        // are carried over from local state.
        final Boolean isFavorite = product.isFavorite;
        product = freshProduct;
        product.isBadProduct = wasBadProduct;
        product.isFavorite = isFavorite;
        productEditable = product.productEditable;
        // Records the visit with the app's navigation helper before the sections are rebuilt.
        codecheckApp.getNavigationHelper().addVisit(product);
        updateFavoriteIcon();
        showProductHeader();
        // Sections are rebuilt top to bottom, with each ad slot re-laid out between them: header,
        // ingredients, top ad, ratings, nutrition, personalization, warning, middle ad,
        // alternatives, bottom ad.
        showIngredients(freshProduct);
        topAdContainer = findViewById(R.id.top_ad_container);
        showAdInGroup(topAdContainer, 0, AdSlot.ProductBottom);
        ratingCountText.setText(formatCount(product.starRatingCount));
        ratingBar.setRating(product.starRating);
        showTrafficLights(freshProduct);
        setupPersonalizationView();
        showWarningHeader(freshProduct);
        middleAdContainer = findViewById(R.id.middle_ad_container);
        showAdInGroup(middleAdContainer, 1, AdSlot.ProductMiddle);
        showAlternatives(freshProduct);
        bottomAdContainer = findViewById(R.id.bottom_ad_container);
        showAdInGroup(bottomAdContainer, 2, AdSlot.ProductBottom);
        // Bit 1 means the user enabled the warning, bit 2 that the product triggers it; e.g. both
        // set gives 3. Nothing is logged for 0, and vegan, veggie and lactose follow the same
        // scheme.
        int glutenFlags = ((codecheckApp.getSession().isGlutenWarning() ? 1 : 0)
                | (product.containsGluten() ? 2 : 0));
        if (glutenFlags > 0) {
            codecheckApp.logEventWithLongParam("product", "gluten",
                    String.format("%d", glutenFlags), -1L);
        }
        int lactoseFlags = ((codecheckApp.getSession().isLactoseWarning() ? 1 : 0)
                | (product.containsLactose() ? 2 : 0));
        if (lactoseFlags > 0) {
            codecheckApp.logEventWithLongParam("product", "lactose",
                    String.format("%d", lactoseFlags), -1L);
        }

        int veganFlags = ((codecheckApp.getSession().isVeganWarning() ? 1 : 0)
                | (product.notVegan() ? 2 : 0));
        if (veganFlags > 0) {
            codecheckApp.logEventWithLongParam("product", "vegan",
                    String.format("%d", veganFlags), -1L);
        }
        int veggieFlags = ((codecheckApp.getSession().isVeggieWarning() ? 1 : 0)
                | (product.notVeggie() ? 2 : 0));
        if (veggieFlags > 0) {
            codecheckApp.logEventWithLongParam("product", "veggie",
                    String.format("%d", veggieFlags), -1L);
        }
    }

    /**
     * Counts below 1000 print as is. Thousands and millions are truncated by integer division,
     * e.g. 1500 gives "1k" and 2,500,000 gives "2M".
     */
    private String formatCount(int count) {
        if (count < 1000) {
            return "" + count;
        }

        char unit;
        if (count < 1000000) {
            count /= 1000;
            unit = "kMB".charAt(0);
        } else if (count < 1000000000) {
            count /= 1000000;
            unit = "kMB".charAt(1);
        } else {
            unit = "kMB".charAt(2);
        }

        return String.format("%d%c", count, unit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1008 re-sends the favorite, 1100 with RESULT_OK (-1) swaps in the returned
        // product, and 1200 reloads only when details are still missing.
        if (requestCode == 1008) {
            addFavorite(product.id);
        } else if (requestCode == 1100) {
            if (resultCode == -1) {
                final Product product2 = (Product) data.getSerializableExtra("product_contents");
                if (product2 != null) {
                    this.product = product2;
                }
            }
        } else if (requestCode == 1200 && !product.hasDetails(73951929605L)) {
            loadProduct();
        }
        new StringBuilder().append("onActivityResult:").append(requestCode).append(":")
                .append(resultCode).append(":").append(data);
        // The sign-in result for request 9001 is parsed from the returned intent; a null or failed
        // result surfaces as ApiException in handleGoogleSignIn.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn
                    .getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
    }

    // Initializes and retrieves a user's google account profile.
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when sign-in failed, which leads straight to the problem
        // dialog. On success the ID token is exchanged for a login hash in the background.
        try {

            GoogleSignInAccount account = completedTask
                    .getResult(ApiException.class);

            AsyncTask<String, Void, LoginHash> loginTask = new AsyncTask<String, Void, LoginHash>() {

                @Override
                protected LoginHash doInBackground(String... args) {
                    try {
                        // A service failure is turned into a null hash, which onPostExecute treats
                        // as a failed login.
                        return apiClient.fetchLoginHash(args[0]);
                    } catch (ServiceException loginException) {
                        loginException.getMessage();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(LoginHash loginHash) {
                    try {
                        // The hash is stored and the email flags reset before the null check, so a
                        // failed exchange also stores null.
                        SessionManager.getInstance().setLoginHash(loginHash);
                        codecheckApp.resetEmailOnTheWayFlags(loginHash);
                        if (loginHash != null) {
                            saveGoogleLoginSuccessParameter(account, loginHash);
                            codecheckApp.logConnectionEventWithThreeParams("Login_method",
                                    "screen_name", "Product_Page", "login_method",
                                    codecheckApp.getLoginMethod(), "login_source",
                                    codecheckApp.getLoginSourceTrackingParameter());
                            // After login a pending favorite is sent, details are cleared so the
                            // whole product reloads, and the slide-out transition is set;
                            // finishWithSlideTransition does not call finish.
                            if (product.isFavorite) {
                                addFavorite(product.id);
                            }
                            product.details = 0L;
                            loadProduct();
                            finishWithSlideTransition();

                        } else {
                            loginProblemDialog();
                        }
                    } catch (ServiceException loginException) {
                        loginProblemDialog();
                    }
                }
            };
            // The login hash is fetched on the thread pool and handled on the main thread in
            // onPostExecute.
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getIdToken());
        } catch (ApiException error) {

            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + error.getStatusCode());
            loginProblemDialog();
        }
    }

    /**
     * CO2 Section methods.
     */
    private void loadCo2Section() {
        // The CO2 heading is shown in every case; with the feature off the whole section is
        // hidden.
        TextView cf_title = findViewById(R.id.cf_title);
        cf_title.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf",
                getAssets()), Typeface.BOLD);
        cf_title.setVisibility(View.VISIBLE);
        // The listener splits three outcomes: data, which shows the rating or the not-available
        // view when the result is null, no data, and a network error, which shows a reload hint
        // and logs a failure event.
        if (codecheckApp.isCo2FeatureActive()) {
            fetchCo2Data(product.ean,
                    product.version, new Co2DataListener() {

                        @Override
                        public void onCo2DataReceivedSuccess(CarbonFootPrint carbonFootPrint) {
                            if (carbonFootPrint != null) {
                                cfNetworkErrorLayout.setVisibility(View.GONE);
                                showCo2Result(product, carbonFootPrint, carbonFootContainer);
                            } else {
                                cfNetworkErrorLayout.setVisibility(View.GONE);

                                showCo2NotAvailable(product, carbonFootContainer, cornerCaseLayout,
                                        co2VoteButton, cfDataNotAvailableText, cfVoteThanksText, cfCloudImage);
                            }
                        }

                        @Override
                        public void onCo2DataNotAvailable() {
                            cfNetworkErrorLayout.setVisibility(View.GONE);
                            showCo2NotAvailable(product, carbonFootContainer, cornerCaseLayout,
                                    co2VoteButton, cfDataNotAvailableText, cfVoteThanksText, cfCloudImage);
                        }

                        @Override
                        public void onCo2DataNetworkError() {
                            cfSeeAllText.setVisibility(View.GONE);
                            co2VoteButton.setText(R.string.no_internet_reload);
                            co2VoteButton.setVisibility(View.VISIBLE);
                            cfNetworkErrorLayout.setVisibility(View.VISIBLE);
                            HashMap params = new HashMap<>();

                            params.put("product_id", String.valueOf(product.id));
                            params.put("product_ean", String.valueOf(product.ean));
                            params.put("product_version", String.valueOf(product.version));
                            getCodecheckApp().logEventWithMapAndConnection("climate_score_failed", params);

                        }
                    });
        } else {
            carbonFootContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The request runs on AsyncTask's serial executor; only the ServiceException path is moved to
     * the UI thread here, while the success and not-available callbacks come from fetchCo2Data
     * itself.
     */
    private void fetchCo2Data(long productEanId, int productVersion, Co2DataListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (apiClient != null) {
                        apiClient.fetchCo2Data(productEanId,
                                productVersion, listener);
                    }
                } catch (ServiceException ignored) {
                    runOnUiThread(listener::onCo2DataNetworkError);
                }
            }
        });
    }

    /**
     * Rating text, value and badge are set only when the result holds a CO2 value; the header
     * cloud shares the section's badge.
     */
    private void showCo2Result(Product product, CarbonFootPrint carbonFootPrint,
            final ViewGroup cf_layout) {
        LinearLayout regularCaseLayout = carbonFootContainer.findViewById(R.id.regular_case_layout);
        TextView cf_rating_txt = carbonFootContainer.findViewById(R.id.cf_rating_txt);
        TextView cf_rating_value = carbonFootContainer.findViewById(R.id.cf_rating_Value);
        ImageView cf_rating_img = carbonFootContainer.findViewById(R.id.cf_rating_img);
        regularCaseLayout.setVisibility(View.VISIBLE);

        if (carbonFootPrint.getCo2Result() != null) {
            long co2Value = carbonFootPrint.getCo2Result().getCo2Value();
            // The value is printed in grams followed by the CO₂e unit, e.g. 250 gives "250g CO₂e".
            cf_rating_value.setText(String.valueOf(co2Value) + "g CO₂e");
            String cf_rating_txt_value = co2RatingText(carbonFootPrint.getCo2Result().getRating(),
                    cf_rating_txt);
            cf_rating_txt.setText(cf_rating_txt_value);
            cf_rating_img.setImageDrawable(
                    co2RatingDrawable(carbonFootPrint.getCo2Result().getRating()));
            productCloudImage.setImageDrawable(co2RatingDrawable(carbonFootPrint.getCo2Result().getRating()));
            setCo2DetailsClick(product, cf_layout, CarbonFootPrintDetailActivity.class, co2Value, cf_rating_txt_value,
                    buildCo2Ingredients(carbonFootPrint.getCo2Result().getIngredients()),
                    carbonFootPrint.getCo2Result().isVerified());
        }
    }

    /**
     * Shows the not-available view. Users who already voted for this ean see the thanks message
     * instead of the vote button.
     */
    private void showCo2NotAvailable(Product product, ViewGroup cf_layout, FrameLayout cfCornerCaseLayout,
            TextView vote_btn, TextView cf_data_not_available, TextView cf_vote_thanks_msg,
            ImageView cloudImg) {
        cfCornerCaseLayout.setVisibility(View.VISIBLE);
        cloudImg.setVisibility(View.VISIBLE);
        cf_data_not_available.setVisibility(View.VISIBLE);
        vote_btn.setVisibility(View.VISIBLE);
        vote_btn.setPaintFlags(vote_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Reloading the voted set from preferences here keeps markCo2Voted from overwriting votes
        // made on other products.
        votedCo2Eans = getVotedCo2Set();
        if (votedCo2Eans.contains(String.valueOf(product.ean))) {
            cf_data_not_available.setVisibility(View.INVISIBLE);
            cf_vote_thanks_msg.setVisibility(View.VISIBLE);
            vote_btn.setVisibility(View.GONE);
        } else {
            cf_data_not_available.setVisibility(View.VISIBLE);
            cf_vote_thanks_msg.setVisibility(View.GONE);
            vote_btn.setVisibility(View.VISIBLE);
        }

        // A vote updates the view at once, stores the ean, and logs the event with the category
        // path or, when the root category is null, the category id.
        vote_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf_data_not_available.setVisibility(View.VISIBLE);
                cf_vote_thanks_msg.setVisibility(View.VISIBLE);
                vote_btn.setVisibility(View.GONE);
                markCo2Voted(product.ean);
                HashMap params = codecheckApp.getConnectionParams();
                params.put("product_ean", product.ean);
                params.put("product_id", product.id);
                final String catPath = extractCategory(product.rootCatName);
                if (catPath != null) {
                    params.put("product_category_full", catPath);
                } else {
                    params.put("product_category_full", product.categoryId);
                }
                codecheckApp.logEventWithMapAndConnection("climate_score_vote", params);
                codecheckApp.logConnectionEventWithTwoParams(
                        "carbonFeatureVoted", "product_ean_id", productEanId,
                        "category_id", String.valueOf(product.categoryId));
            }
        });
        // The whole section then opens the data-not-available explanation screen.
        setNavigateOnClick(cf_layout, CarbonFootPrintDataNotAvailableDetailActivity.class);
    }

    /**
     * Opens the given activity class without extras.
     */
    private void setNavigateOnClick(ViewGroup cfContainer,
            final Class carbonFootPrintDetailActivityClass) {
        cfContainer.setOnClickListener(
                (View v) -> {

                    Intent i = new Intent(ProductActivity.this,
                            carbonFootPrintDetailActivityClass);
                    startActivity(i);

                });

    }

    /**
     * The tap logs the details event, then opens the given screen with the CO2 value, rating text,
     * verified flag and the parcelable ingredient list.
     */
    private void setCo2DetailsClick(Product product, ViewGroup cf_layout,
            final Class carbonFootPrintDetailActivityClass, final long cf_value, final String cf_rating_txt_value, final ArrayList ingredientsData, final boolean co2_data_verified) {
        cf_layout.setOnClickListener(
                (View v) -> {

                    HashMap params = codecheckApp.getConnectionParams();
                    params.put("product_ean", product.ean);
                    params.put("product_id", product.id);
                    final String catPath = extractCategory(product.rootCatName);
                    if (catPath != null) {
                        params.put("product_category_full", catPath);
                    } else {
                        params.put("product_category_full", product.categoryId);
                    }
                    codecheckApp.logEventWithMapAndConnection("climate_score_details", params);
                    codecheckApp.logConnectionEventWithTwoParams(
                            "carbonDetailsOpened", "product_ean_id", productEanId,
                            "category_id", String.valueOf(product.categoryId));
                    Intent i = new Intent(ProductActivity.this, carbonFootPrintDetailActivityClass);
                    i.putExtra("CO2_value", cf_value);
                    i.putExtra("CO2_value_text", cf_rating_txt_value);
                    i.putExtra("is_co2_data_verified", co2_data_verified);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("INGREDIENT_LIST", ingredientsData);
                    i.putExtras(bundle);
                    startActivity(i);
                });
    }

    /**
     * Takes the first entry's value; an empty names list throws IndexOutOfBoundsException.
     */
    private String getFirstName(List names) {
        return ((Name) names.get(0)).getValue();
    }

    /**
     * Converts each CO2 ingredient, in order, into the parcelable form the details screen reads,
     * keeping only its first name, amount and CO2 value.
     */
    private ArrayList buildCo2Ingredients(List ingredients) {
        int size = ingredients.size();
        ArrayList result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            info.codecheck.android.co2.pojo.Ingredient ingredient =
                    (info.codecheck.android.co2.pojo.Ingredient) ingredients.get(i);
            CarbonFootPrintIngredientData data = new CarbonFootPrintIngredientData();
            data.setIngredientName(getFirstName(ingredient.getNames()));
            data.setAmount(ingredient.getAmount());
            data.setCo2Value(ingredient.getCo2Value());
            result.add(i, data);
        }
        return result;
    }

    /**
     * Returns the segment after the first slash, up to the next slash if there is one:
     * "Food/Drinks/Juice" gives "Drinks", "Food/Drinks" gives "Drinks", "/Food" gives "Food", and
     * a name without a slash is returned as it is. Null gives null.
     */
    private String extractCategory(String rootCatName) {
        if (rootCatName == null) {
            return null;
        } else {
            int beginIndex = rootCatName.indexOf("/");
            if (beginIndex == -1) {
                return rootCatName;
            } else {
                int endIndex = rootCatName.indexOf("/", beginIndex + 1);
                if (endIndex == -1) {
                    return rootCatName.substring(beginIndex + 1, rootCatName.length());
                } else {
                    return rootCatName.substring(beginIndex + 1, endIndex);
                }
            }
        }
    }

    /**
     * Missing preference yields an empty HashSet.
     */
    public Set getVotedCo2Set() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        return prefs.getStringSet("is_co2_feature_voted", new HashSet<>());
    }

    /**
     * Relies on votedCo2Eans having just been loaded by getVotedCo2Set.
     */
    public void markCo2Voted(long ean) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Copying first avoids changing the set instance getStringSet returned, which the
        // SharedPreferences contract says must not be modified.
        votedCo2Eans = new HashSet<>(votedCo2Eans);
        votedCo2Eans.add(String.valueOf(ean));
        editor.putStringSet("is_co2_feature_voted", votedCo2Eans);
        editor.apply();
    }

    //Inflate Custom ActionBar
    protected void setCustomActionBar(int layout) {
        // Inflated without a parent; setCustomView then places it in the action bar, after which
        // its title and back button can be found from the activity.
        View custom_actionBar = getLayoutInflater().inflate(layout, null);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setCustomView(custom_actionBar);
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            TextView custom_actionBar_title = findViewById(R.id.action_bar_title);
            setTitlesFontsInActionBar(custom_actionBar_title, null);

            LinearLayout backBtn = findViewById(R.id.action_bar_back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The custom back button behaves like the system back button.
                    onBackPressed();
                }
            });

        }
    }

    @Override
    public void onScrolled(int x, int y, int oldX, int oldY) {
        // Any scroll cancels the pending runnable.
        scrolled = true;
        cancelPendingRunnable();
    }

    /**
     * Removes the runnable from uiHandler and forgets it; with none pending nothing happens.
     */
    private void cancelPendingRunnable() {
        if (pendingRunnable != null) {
            uiHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * Posting waits until the scroll view has laid out, so the target's top is measured.
     */
    private void scrollToView(ViewGroup target) {
        scrollView.post(() -> scrollView.smoothScrollTo(0, target.getTop()));
    }

    private void scrollToViewBelowActionBar(ViewGroup target) {
        scrollView.post(() -> {
            ActionBar supportActionBar = getSupportActionBar();
            // Scrolls only when the support action bar exists and the value read from it is
            // positive. That value is subtracted from the target's top.
            if (supportActionBar != null && supportActionBar.getHeight() > 0) {
                // Leaves room for the action bar, e.g. a target at 1400 with a 168-pixel bar
                // scrolls to 1232.
                scrollView.smoothScrollTo(0, target.getTop() - supportActionBar.getHeight());
            }
        });
    }

    /** Update the favorite icon to match the actual state. */
    private void updateFavoriteIcon() {
        // The selected icon shows for favorites and for products in any local list.
        if (!product.isFavorite && !isInAnyGroup()) {
            favoriteButton.setImageResource(R.drawable.fav_green);
        } else {
            favoriteButton.setImageResource(R.drawable.fav_green_selected);
        }
    }

    /**
     * Scans every local list's products for the current id; it stops at the first list that
     * contains it and returns false when there are no lists.
     */
    private Boolean isInAnyGroup() {
        boolean isMember = false;
        List<ListWithProducts> listWithProducts = database.productListDao().getAllListsWithProducts();

        Set<ProductBasicInfo> listProds;
        for (ListWithProducts listWithProduct : listWithProducts) {
            listProds = listWithProduct.getProducts();
            boolean isIncluded = false;
            for (ProductBasicInfo prod : listProds) {
                if (prod.getProductId() == product.id) {
                    isIncluded = true;
                    break;
                }
            }
            if (isIncluded) {
                isMember = true;
                break;
            }
        }
        return isMember;
    }

    /**
     * Lets subscribers set favorite status and membership in up to five local lists in one dialog;
     * changes apply only when the save button is pressed.
     */
    public void showAddToGroupDialog() {

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_to_group);
        ConstraintLayout layout = dialog.findViewById(R.id.groupAddProductLayout);
        layout.setClipToOutline(false);
        TextView groupPADDialogTitle = dialog.findViewById(R.id.groupPADDialogTitle);
        groupPADDialogTitle.setTypeface(
                FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf",
                        this.getActivity().getAssets()), Typeface.BOLD);
        groupPADDialogTitle.setText(R.string.Group_Selection_Title);

        CheckBox favorites = dialog.findViewById(R.id.checkBoxFavorites);
        favorites.setChecked(product.isFavorite);
        favorites.setText(R.string.favorites);

        List<ListWithProducts> listWithProductsList = database.productListDao().getAllListsWithProducts();

        // The five checkboxes map by index to the first five lists the DAO returns; extra lists
        // are not shown and unused boxes are made invisible.
        final CheckBox[] chBoxes = new CheckBox[]{
                (CheckBox) dialog.findViewById(R.id.checkBoxGroup1),
                (CheckBox) dialog.findViewById(R.id.checkBoxGroup2),
                (CheckBox) dialog.findViewById(R.id.checkBoxGroup3),
                (CheckBox) dialog.findViewById(R.id.checkBoxGroup4),
                (CheckBox) dialog.findViewById(R.id.checkBoxGroup5)};
        final List<CheckBox> chBoxesList = Arrays.asList(chBoxes);

        // Each visible box is labeled with its list name, tagged with the list id, and checked
        // when the product is already in that list.
        for (Integer idCB = 0; idCB < chBoxesList.size(); ++idCB) {
            CheckBox chBox = chBoxesList.get(idCB);
            //check if you come across a list, if not hide and continue
            if (listWithProductsList.size() <= idCB) {
                chBox.setVisibility(View.INVISIBLE);
                continue;
            }
            ListWithProducts listProducts = listWithProductsList.get(idCB);

            Set<ProductBasicInfo> prodBasicInfoList = listProducts.getProducts();
            //check if the product is included in the list using a default Boolean false
            Boolean isIncluded = false;
            for (ProductBasicInfo prodBasicInfo : prodBasicInfoList) {
                //if product found then set the Boolean to true so check box is checked
                if (prodBasicInfo.getProductId() == product.id) {
                    isIncluded = true;
                }
            }
            chBox.setVisibility(View.VISIBLE);
            chBox.setText(listProducts.getProductList().getName());
            chBox.setTag(listProducts.getProductList().getListId());
            chBox.setChecked(isIncluded);
        }

        Button closeButton = (Button) dialog.findViewById(R.id.groupNameDialogCloseBtn);
        Button addButton = (Button) dialog.findViewById(R.id.groupNameDialogAddBtn);
        addButton.setText(R.string.filters_save);
        //Setup close button
        closeButton.setOnClickListener(
                (View v) -> dialog.dismiss());

        //Setup ok button
        addButton.setOnClickListener(
                (View v) -> {
                    // On save each box is compared with the list's current contents again, and
                    // only differences are written.
                    Integer idCB = 0;
                    while (idCB < chBoxesList.size()) {
                        CheckBox aux = chBoxesList.get(idCB);
                        if (listWithProductsList.size() > idCB) {
                            ListWithProducts listProducts = listWithProductsList.get(idCB);
                            Boolean isChecked = aux.isChecked();

                            Set<ProductBasicInfo> prodBasicInfoList = listProducts.getProducts();
                            //check if the product is included in the list using a default Boolean false
                            Boolean isIncluded = false;
                            for (ProductBasicInfo prodBasicInfo : prodBasicInfoList) {
                                if (prodBasicInfo.getProductId() == product.id) {
                                    isIncluded = true;
                                }
                            }

                            // Both Booleans come from autoboxing, which yields the cached
                            // Boolean.TRUE and FALSE instances, so != compares their values here.
                            if (isChecked != isIncluded) {
                                ProductBasicInfo localProduct = database.productListDao()
                                        .getProduct(product.id);
                                // A product not yet stored locally is inserted before the
                                // cross-reference that links it to the list.
                                if (localProduct == null) {
                                    //Insert the new product if it's not stored locally
                                    localProduct = product.toProdBasicInfo();
                                    database.productListDao().insertProducts(localProduct);
                                }

                                if (!isIncluded) {
                                    showToast(getString(R.string.ProductAdded));
                                    database.productListDao().insertCrossRefs(
                                            new ProductListCrossRef(
                                                    listProducts.getProductList().getListId(),
                                                    localProduct.getProductId()));
                                } else {
                                    showToast(getString(R.string.ProductRemoved));
                                    database.productListDao().deleteCrossRefs(
                                            new ProductListCrossRef(
                                                    listProducts.getProductList().getListId(),
                                                    localProduct.getProductId()));
                                }
                            }

                        }
                        ++idCB;
                    }

                    // The favorite checkbox goes through toggleFavorite only when it changed;
                    // otherwise the icon is just refreshed for the list changes.
                    if (favorites.isChecked() != product.isFavorite) {
                        toggleFavorite(v);
                        sendRefreshBroadcast();
                    } else {
                        updateFavoriteIcon();
                    }

                    dialog.dismiss();

                });

        dialog.show();
    }

    /**
     * Opens the warnings screen with a duplicate of the product and no transition animation.
     */
    private void openWarningsActivity() {
        Intent i = new Intent(getActivity(), WarningsActivity.class);
        i.putExtra("fromPersonalization", true);
        i.putExtra("product", product.duplicate());
        startActivity(i);
        overridePendingTransition(R.animator.no_change, R.animator.no_change);
    }

    // Toggle a product between favorite and non favorite
    private void toggleFavorite(View menuItem) {
        // The pressed flag is set before the null guard, so it changes even when there is no
        // product.
        codecheckApp.setFavouritePressed(true);
        if (product == null) {
            return;
        }
        // Details are cleared so a later hasDetails check in onStart triggers a reload.
        product.details = 0L;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A login dialog is shown on each toggle, then the favorite state flips.
        LoginDialog loginDialog = new LoginDialog(getActivity(), "Product_Page",
                product.id, "fav_product");
        loginDialog.show(fragmentManager,
                getActivity().getResources().getString(R.string.more_app_login));

        // Removal tells the server, clears the local flag, takes the id out of the offline
        // favorites and logs the removal.
        if (product.isFavorite) {
            removeFavorite(product.id);
            product.isFavorite = false;

            favoriteIds = codecheckApp.getOfflineFavouriteProductIds();
            if (favoriteIds != null) {
                if (favoriteIds.contains(String.valueOf(product.id))) {
                    favoriteIds.remove(String.valueOf(product.id));
                    codecheckApp.setOfflineFavouriteProductIds(favoriteIds);
                }
            }

            HashMap params = getCodecheckApp().getConnectionParams();
            params.put("product_ean", String.valueOf(product.ean));
            params.put("product_id", String.valueOf(product.id));
            params.put("category_main", product.rootCatName);
            params.put("category_name", String.valueOf(product.categoryName));
            params.put("category_id", String.valueOf(product.categoryId));
            params.put("login_method", String.valueOf(codecheckApp.getLoginMethod()));
            params.put("subscription_status", String.valueOf(codecheckApp.getPurchasedSubscriptionDuration()));
            getCodecheckApp().logEventWithMapAndConnection("prod_fav_remove", params);
        } else {
            HashMap params = getCodecheckApp().getConnectionParams();
            params.put("product_ean", String.valueOf(product.ean));
            params.put("product_id", String.valueOf(product.id));
            params.put("category_main", product.rootCatName);
            params.put("category_name", String.valueOf(product.categoryName));
            params.put("category_id", String.valueOf(product.categoryId));
            params.put("login_method", String.valueOf(codecheckApp.getLoginMethod()));
            params.put("subscription_status", String.valueOf(codecheckApp.getPurchasedSubscriptionDuration()));
            getCodecheckApp().logEventWithMapAndConnection("prod_fav_add", params);

            product.isFavorite = true;
            addFavorite(product.id);

            // Adding creates the offline favorites set when none exists yet.
            favoriteIds = codecheckApp.getOfflineFavouriteProductIds();
            if (favoriteIds == null) {
                favoriteIds = new HashSet<>();
                favoriteIds.add(String.valueOf(product.id));
                codecheckApp.setOfflineFavouriteProductIds(favoriteIds);
            } else {
                favoriteIds.add(String.valueOf(product.id));
                codecheckApp.setOfflineFavouriteProductIds(favoriteIds);
            }

            codecheckApp.logConnectionEventWithThreeParams("prod_fav_add",
                    "product_ean_id", productEanId, "category_id",
                    String.valueOf(product.categoryId), "category_name",
                    product.categoryName);
        }

        updateFavoriteIcon();
    }

    /** Mark a product as favorite on the server. */
    private void addFavorite(Long productId) {
        // Runs on AsyncTask's default executor; a service error other than an invalid session is
        // shown in a dialog on the current activity's UI thread.
        new AsyncTask<Long, Void, Boolean>() {
            protected Boolean doInBackground(final Long... path) {
                addingFavorite = true;

                CodecheckService service = new CodecheckService(
                        codecheckApp.getSession());

                try {
                    service.removeListEntry(productId);
                } catch (final ServiceException e) {
                    addingFavorite = false;

                    final String message = e.getMessage();
                    // Errors whose message contains "session is invalid", in any case, are not
                    // shown.
                    if (!message.toLowerCase().contains("session is invalid")) {
                        getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                        getCurrentActivity());
                                alertBuilder.setMessage(message);
                                alertBuilder.setNegativeButton(R.string.title_cancel_btn,
                                        null);
                                alertBuilder.create().show();
                            }
                        });
                    }
                }

                return addingFavorite;
            }
        }.execute(product.id);
    }

    /**
     * Same structure as addFavorite, calling deleteItem and reporting errors the same way.
     */
    private void removeFavorite(final Long productId) {
        new AsyncTask<Long, Void, Boolean>() {
            protected Boolean doInBackground(Long... path) {
                removingFavorite = true;

                CodecheckService service = new CodecheckService(
                        codecheckApp.getSession());

                try {
                    service.deleteItem(productId);
                } catch (final ServiceException e) {
                    removingFavorite = false;

                    final String message = e.getMessage();
                    if (!message.toLowerCase().contains("session is invalid")) {
                        getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                        getCurrentActivity());
                                alertBuilder.setMessage(message);
                                alertBuilder.setNegativeButton(R.string.title_cancel_btn,
                                        null);
                                alertBuilder.create().show();
                            }
                        });
                    }
                }

                return removingFavorite;
            }
        }.execute(product.id);
    }

    /**
     * Only one toast at a time: a live toast blocks new ones until the delayed runnable clears the
     * fields 3.6 seconds later or dismissToast runs.
     */
    private void showPleaseWaitToast() {
        if (toast != null) {
            return;
        }

        toast = Toast.makeText(this, R.string.toast_please_wait, Toast.LENGTH_SHORT);
        toast.show();

        toastRunnable = new Runnable() {
            public void run() {
                toast = null;
                toastHandler = null;
                toastRunnable = null;
            }
        };

        toastHandler = new Handler();
        toastHandler.postDelayed(toastRunnable, 3600L);
    }

    /**
     * Cancels the toast and its pending clean-up, so the next wait toast can appear at once.
     */
    private void dismissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;

            toastHandler.removeCallbacks(toastRunnable);

            toastHandler = null;
            toastRunnable = null;
        }
    }

    /**
     * The switch-off icon logs an event and opens the paywall at its default placement.
     */
    private void showAdInGroup(ViewGroup adContainer, int index, AdSlot forSlot) {
        final View adTopLine = adContainer.findViewById(R.id.ad_top_line);

        final View adSwitchOffIcon = adContainer.findViewById(R.id.ad_switch_off);
        adSwitchOffIcon.setOnClickListener(
                (View v) -> {
                    HashMap params = getCodecheckApp().getConnectionParams();
                    params.put("app_screen", "ProductScreen");
                    getCodecheckApp().logEventWithMapAndConnection("switch_off_ads", params);
                    if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
                        Intent intent = PaywallPurchasley.createIntent(getActivity(),
                                PaywallPurchasley.defaultPlacement);
                        startActivity(intent);
                    } else {

                        Intent intent = PaywallPurchasley.createIntent(getActivity(),
                                PaywallPurchasley.defaultPlacement);
                        startActivity(intent);
                    }
                });

        final ViewGroup adBanner = adContainer.findViewById(R.id.ad_top_banner);
        final AdLoader adLoader = getAdLoader(index);

        // The banner and its top line follow the loader's decision whether an ad should show.
        int visibility = adLoader.shouldShowAd() ? View.VISIBLE : View.GONE;
        adBanner.setVisibility(visibility);
        adTopLine.setVisibility(visibility);

        // The loader is added only while it has no parent, since adding a view that already has
        // one throws IllegalStateException.
        if (adLoader.getParent() == null) {
            final ViewGroup adLoaderContainer = adContainer
                    .findViewById(R.id.view_ad_container);
            adLoaderContainer.addView(adLoader);
        }

    }

    /**
     * Index 0 is top, 1 middle, any other value bottom; a null loader is created on demand.
     */
    public AdLoader getAdLoader(Integer adIndex) {

        if (adIndex == 0) {
            if (topAdLoader == null) {
                topAdLoader = new AdLoader(this, AdSlot.ProductTop);
            }
            return topAdLoader;
        } else if (adIndex == 1) {
            if (middleAdLoader == null) {
                middleAdLoader = new AdLoader(this, AdSlot.ProductMiddle);
            }
            return middleAdLoader;
        } else {
            if (bottomAdLoader == null) {
                bottomAdLoader = new AdLoader(this, AdSlot.ProductBottom);
            }
            return bottomAdLoader;
        }
    }

    /**
     * Logs the OCR completion event only for products opened from OCR, including brand, label and
     * name.
     */
    private void trackOcrComplete(String catPath) {
        if (fromOcr) {
            HashMap params = getCodecheckApp().getConnectionParams();
            params.put("category_main", catPath);
            params.put("category_name", String.valueOf(product.categoryName));
            params.put("category_id", String.valueOf(product.categoryId));
            params.put("product_ean", String.valueOf(product.ean));
            params.put("product_id", String.valueOf(product.id));
            params.put("ocr_prod_brand", String.valueOf(product.brand));
            params.put("ocr_prod_label", String.valueOf(product.label));
            params.put("ocr_prod_name", String.valueOf(product.name));
            getCodecheckApp().logEventWithMapAndConnection("ocr_complete", params);
        }
    }

    /**
     * Logs the main product view event with the same status rules used elsewhere in this class.
     */
    private void trackProductView(String catPath) {
        String status;
        if (product.isBadProduct) {
            status = "outdated";
        } else if (product.status == 1) {
            status = "ausgelistet";
        } else {
            status = "current";
        }
        HashMap params = getCodecheckApp().getConnectionParams();
        params.put("product_ean", String.valueOf(product.ean));
        params.put("product_id", String.valueOf(product.id));
        params.put("category_main", product.rootCatName);
        params.put("category_name", String.valueOf(product.categoryName));
        params.put("category_id", String.valueOf(product.categoryId));
        params.put("login_method", String.valueOf(codecheckApp.getLoginMethod()));
        params.put("product_status", status);
        getCodecheckApp().logEventWithMapAndConnection("prod_main_view", params);
    }

    /**
     * A new adapter is created for each load and refreshed at once.
     */
    private void showAlternatives(Product product) {
        alternativesContainer = findViewById(R.id.alternatives_other_container);
        alternativesContainer.setVisibility(View.VISIBLE);
        alternativesAdapter = new AlternativesAdapter(this, product.alternativeProducts,
                this);
        alternativesAdapter.refresh();
    }

    /**
     * The ean is added in parentheses when non-zero; the report template takes the report label,
     * product name and ean text.
     */
    private void sendFeedback() {
        String eanInfo = product.ean == 0 ? "" : "(" + product.ean + ")";

        Intent emailIntent = new Intent(this, ProductFeedbackActivity.class);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                String.format(
                        resources.getString(R.string.product_feedback_report),
                        getResources().getString(R.string.product_report),
                        product.name, eanInfo));
        emailIntent.putExtra("product_name_for_feedback", product.name);
        startActivity(emailIntent);

    }

    /**
     * Wires the improve row to onProductEdit and the feedback row to sendFeedback.
     */
    private void setupImproveFeedback() {
        TextView improveView = findViewById(R.id.improve);
        TextView feedbackView = findViewById(R.id.feedback);

        improveView.setTypeface(
                FontManager.Companion.getInstance()
                        .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        feedbackView.setTypeface(
                FontManager.Companion.getInstance()
                        .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);

        LinearLayout mProductImprove = findViewById(R.id.product_improve_layout);
        LinearLayout mProductFeedback = findViewById(R.id.product_feedback_layout);
        mProductImprove.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProductEdit(v);
                    }
                });

        mProductFeedback.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFeedback();
                    }
                });

    }

    /**
     * The labels page shows one row per label summary entry; without entries only the no-labels
     * layout is made visible.
     */
    private void showLabelsSection(Product product) {
        View labelsPage = findViewById(R.id.tabs_labels_page);

        TextView labelsTitle = labelsPage.findViewById(R.id.label_title);
        labelsTitle.setTypeface(
                FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()),
                Typeface.BOLD);

        ViewGroup uiList = labelsPage.findViewById(R.id.ui_list);

        LinearLayout no_labels_layout = labelsPage.findViewById(R.id.no_labels_layout);

        if ((product.labelSummary != null) && (product.labelSummary.length > 0)) {
            labelsPage.setVisibility(View.VISIBLE);
            ArrayList<Label> labelList = new ArrayList<>();
            labelList.addAll(Arrays.asList(product.labelSummary));
            addLabelItems(R.layout.label_summary_item, labelList, uiList);
        } else {
            no_labels_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Existing rows are removed first; each row opens the label detail screen with the product and
     * its index.
     */
    private void addLabelItems(int item, List<Label> labelList, ViewGroup uiList) {
        uiList.removeAllViews();

        for (int i = 0; i < labelList.size(); i++) {
            Label label = labelList.get(i);

            View labelView = getLayoutInflater().inflate(item, uiList, false);

            ImageView labelIcon = labelView.findViewById(R.id.icon);
            TextView labelText = labelView.findViewById(R.id.text_title);
            labelText.setText(label.name);

            // A final copy of the loop index is captured so each row opens its own label.
            final int labelIndex = i;
            labelView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ProductActivity.this,
                                    LabelDetailActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("labelIndex", labelIndex);
                            startActivity(intent);
                        }
                    });

            uiList.addView(labelView);

        }
    }

    /**
     * Needs a non-null offerList. A direct-buy offer with a link shows the buy button; without a
     * link the button and sponsored price are hidden. Offers are compared only when a direct-buy
     * offer exists.
     */
    private void showBuyButtonSection() {
        Offer amazon = product.offerList.directBuy;

        ConstraintLayout buttonDetails = (ConstraintLayout) buyButton.findViewById(
                R.id.buy_button);

        LinearLayout pricesComparisonLayout = (LinearLayout) findViewById(
                R.id.product_prices_comparison_layout);
        buyShopNameText = (TextView) findViewById(R.id.buy_button_shop_name);
        buyShopSponsoredText = (TextView) findViewById(R.id.buy_button_shop_sponsored);
        sponsoredPriceContainer = (ViewGroup) findViewById(R.id.product_sponsored_price);

        if (amazon != null) {

            if (amazon.link != null) {

                showDirectBuy(amazon, buttonDetails);
            } else {
                buyButton.setVisibility(View.GONE);
                sponsoredPriceContainer.setVisibility(View.GONE);
            }

            showOffers(amazon, pricesComparisonLayout);
        }
    }

    /**
     * The button logs the merchant and opens the offer link; the rows show merchant, delivery
     * cost, unit price and formatted price, while the sponsored parts stay hidden.
     */
    private void showDirectBuy(Offer directBuyInfo, ConstraintLayout linkInfo) {
        buyButton.setVisibility(View.VISIBLE);

        buyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        codecheckApp.logEventWithLongParam("shop", "link",
                                directBuyInfo.merchantName, -1L);
                        Intent i = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(directBuyInfo.link)
                        );
                        startActivity(i);
                    }
                }
        );

        linkInfo.setVisibility(View.VISIBLE);

        TextView none_amazon_button_price = findViewById(R.id.non_amazon_buy_button_price);
        TextView deliveryText = findViewById(R.id.deliveryText);
        TextView quantityText = findViewById(R.id.quanity);

        buyShopNameText.setText(directBuyInfo.merchantName);
        buyShopNameText.setTypeface(
                FontManager.Companion.getInstance()
                        .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        //don't display sponsored text
        sponsoredPriceContainer.setVisibility(View.GONE);
        buyShopSponsoredText.setVisibility(View.GONE);

        String deliveryCostText = directBuyInfo.getResolvedDeliveryCost();

        deliveryText.setText(deliveryCostText);
        quantityText.setText(directBuyInfo.pricePerUnit);
        none_amazon_button_price.setText(directBuyInfo.getFormattedPrice());
    }

    /**
     * A price comparison without other-location offers shows the offers text in bold;
     * other-location or additional local offers show the other-location text; otherwise the row is
     * hidden. Each shown case opens the shop finder with the product.
     */
    private void showOffers(Offer amazon, LinearLayout pricesComparisonLayout) {
        //show comparison offers
        final OfferList offerList = product.offerList;

        if (offerList.hasPriceComparison && !offerList.hasOffersForOtherLocation) {
            pricesComparisonLayout.setVisibility(View.VISIBLE);
            pricesText.setTypeface(
                    FontManager.Companion.getInstance()
                            .getTypeface("fonts/poppins_regular.otf", getAssets()),
                    Typeface.BOLD);
            pricesText.setText(R.string.product_offers);
            pricesText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(ProductActivity.this,
                                    ShopFinderActivity.class);
                            intent.putExtra("product", product);
                            startActivity(intent);
                        }
                    });
        } else if (offerList.hasOffersForOtherLocation) {
            pricesComparisonLayout.setVisibility(View.VISIBLE);
            pricesText.setText(R.string.offers_for_other_location);
            pricesText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(ProductActivity.this,
                                    ShopFinderActivity.class);
                            intent.putExtra("product", product);
                            startActivity(intent);
                        }
                    });
        } else if (offerList.hasAdditionalLocalOffers) {
            pricesComparisonLayout.setVisibility(View.VISIBLE);
            pricesText.setText(R.string.offers_for_other_location);
            pricesText.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(ProductActivity.this,
                                    ShopFinderActivity.class);
                            intent.putExtra("product", product);
                            startActivity(intent);
                        }
                    });
        } else {
            pricesComparisonLayout.setVisibility(View.GONE);
        }

    }

    /** Personalization Section */

    private void setupPersonalizationView() {
        // Without a network the personalization section is hidden.
        persMessageText = personalizationContainer.findViewById(R.id.pers_message);
        activateText = personalizationContainer.findViewById(R.id.activate);
        activateLayout = personalizationContainer.findViewById(R.id.activate_layout);
        personalizeMsgLayout = personalizationContainer.findViewById(R.id.personalize_msg_layout);
        personalizeFiltersLayout = personalizationContainer.findViewById(R.id.personalize_filters_layout);
        activateText.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        if (apiClient.isNetworkAvailable()) {
            showPersonalizationSection();
        } else {
            personalizationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Without a summary, outdated flag or traffic-light data the section is hidden; the profile
     * picture loads either way.
     */
    private void showPersonalizationSection() {
        if (!hasNutritionInfo()) {
            personalizationContainer.setVisibility(View.GONE);
        } else {
            showPersonalizationListeners();
        }
        loadProfilePicture();
    }

    private void showPersonalizationListeners() {
        personalizeMsgLayout.setVisibility(View.GONE);
        personalizeFiltersLayout.setVisibility(View.VISIBLE);
        personalizeFiltersLayout.setClipToOutline(true);
        activateText.setText(R.string.learn_more);
        showPersonalizationAllergies(product);
        activateLayout.setOnClickListener(
                (View v) -> {
                    // Logged-in users go to the warnings screen; others get a fresh login dialog,
                    // replacing any open one.
                    if ((SessionManager.getInstance().getSession() != null) && (SessionManager
                            .getInstance()
                            .getSession()
                            .getUser() != null)) {
                        openWarningsActivity();
                    } else {
                        if (loginDialog != null) {
                            loginDialog.dismiss();
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        loginDialog = new LoginDialog(getActivity(), "Product_Page",
                                product.id, "pers_rating");
                        loginDialog.show(fragmentManager,
                                getActivity().getResources()
                                        .getString(R.string.more_app_login));
                    }
                });
    }

    /**
     * The detailed allergy list is preferred and carries scores; otherwise the allergen list is
     * shown with score 0. With neither list no rows are added.
     */
    private void showPersonalizationAllergies(Product product) {
        ViewGroup personalizeFiltersContainer = findViewById(R.id.personalize_filters_layout);
        personalizeFiltersContainer.removeAllViews();

        personalizeFiltersContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWarningsActivity();
                    }
                });

        // Process and show allergies; scores are only shown for the detailed list.
        Boolean hasDetailList = (product.allergyDetailList != null)
                && (product.allergyDetailList.length > 0);
        Allergy[] resultAllergies = hasDetailList ? product.allergyDetailList
                : product.allergyDetailAllergensList;
        Boolean validResult = (resultAllergies != null) && (resultAllergies.length > 0);
        if (validResult) {
            for (Allergy allergy : resultAllergies) {
                personalizeFiltersContainer.addView(createPersonalizeItem(allergy.ratingText2,
                        hasDetailList ? allergy.score : 0, personalizeFiltersContainer));
            }
        }
        // Logged-in users see summary text, color and icon for the combined score; for others the
        // summary stays invisible but keeps its space.
        int warningScore = computeWarningScore(product);
        LinearLayout warningSummeryLayout = (LinearLayout) personalizationContainer.findViewById(
                R.id.warning_summary_layout);
        warningSummeryLayout.setVisibility(View.VISIBLE);
        if ((SessionManager.getInstance().getSession() != null) && (SessionManager
                .getInstance()
                .getSession()
                .getUser() != null)) {
            ImageView warningSummerySign = (ImageView) warningSummeryLayout.findViewById(
                    R.id.warning_sign_summary);
            TextView warningSummeryText = (TextView) warningSummeryLayout.findViewById(
                    R.id.warning_summary);
            warningSummeryText.setText(
                    RatingUtils.getPersonalisedSettingText(warningScore, resources));
            warningSummeryText.setTextColor(
                    RatingUtils.getWarningColor(warningScore, this));
            // A score of 0 sets resource 0 instead of an icon.
            warningSummerySign.setImageResource(
                    (warningScore > 0) ? RatingUtils.getWarningIcon(warningScore) : 0);
        } else {
            warningSummeryLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * For logged-out users the icon is grayscaled and the activate link switches to a login
     * prompt; this is repeated for each item.
     */
    private View createPersonalizeItem(String text, int score, ViewGroup insideLayout) {

        View resultView = getLayoutInflater()
                .inflate(R.layout.prod_personalize_item_view, insideLayout, false);
        ImageView warning_icon = resultView.findViewById(R.id.warning_sign);
        TextView warning_text = resultView.findViewById(R.id.warning_name);
        warning_text.setText(text);
        int ratingIcon = RatingUtils.getWarningIcon(score);
        warning_icon.setImageResource(ratingIcon);
        // Grayscale the rating for users that are not logged in
        if ((SessionManager.getInstance().getSession() == null) || (SessionManager
                .getInstance()
                .getSession()
                .getUser() == null)) {
            warning_icon.setColorFilter(createGrayscaleFilter());
            activateText.setText(
                    R.string.not_logged_in_personalised_setting_not_set_title);
            activateLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            loginDialog = new LoginDialog(getActivity(), "Product_Page",
                                    product.id, "pers_rating");
                            loginDialog.show(fragmentManager,
                                    getActivity().getResources()
                                            .getString(R.string.more_app_login));
                        }
                    });
        }
        return resultView;

    }

    /**
     * Zero saturation turns the filtered image to grayscale.
     */
    public ColorMatrixColorFilter createGrayscaleFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Convert image to grayscale
        matrix.setSaturation(0);
        // Set filter with the matrix
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Loads the user photo resized to 128 by 128 pixels, crops it round and shows it; on failure a
     * default profile drawable is shown. Without a photo URL the view is left alone.
     */
    private void loadProfilePicture() {
        final ImageView personalizeIcon = personalizationContainer.findViewById(
                R.id.pers_profile_pic);

        // Load user profile photo
        final String profilePhoto = codecheckApp.getUserProfilePhoto();
        if (profilePhoto != null) {
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap roundedBitmap = getCroppedBitmap(bitmap);
                    personalizeIcon.setImageBitmap(roundedBitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    personalizeIcon.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(),
                                    R.drawable.profile_blue)); // Set a default image if photo cannot be loaded
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            Picasso.get().load(profilePhoto).placeholder(R.drawable.profile_prod)
                    .resize(128, 128).into(target);
        }
    }

    /**
     * Returns true when the product has any ingredient summary, is marked outdated, or has
     * traffic-light data.
     */
    private boolean hasNutritionInfo() {
        return (product.ingredientSummary().length > 0 || product.isBadProduct || product.trafficLight != null);
    }

    /**
     * Only sets the exit animation; the activity is not finished here.
     */
    private void finishWithSlideTransition() {
        overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
    }

    /**
     * Reloads and notifies the category screen only when the changed product has the current id.
     */
    private void registerDeliveryReceiver() {
        deliveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Product changedProduct = (Product) intent.getExtras().getSerializable("product");
                if (changedProduct != null && changedProduct.id == product.id) {
                    loadProduct();
                    sendRefreshBroadcast();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("info.codecheck.android.ACTION_DELIVERY_LOCATION_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deliveryReceiver, filter);
    }

    private void unregisterDeliveryReceiver() {
        if (deliveryReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }
    }

    /**
     * Tells the category screen to refresh; nothing is sent when no category id came with the
     * intent.
     */
    private void sendRefreshBroadcast() {
        if (categoryId == 0L) {
            return;
        }
        Intent intent = new Intent("refresh_page");
        intent.putExtra("category_id", categoryId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Non-subscribers see the quality question: no opens the not-tried questions, yes opens the
     * tried questions with request code 1200 so onActivityResult can reload.
     */
    private void setupRatingButtons() {
        View yesButton = findViewById(R.id.rating_btn_yes);
        View noButton = findViewById(R.id.rating_btn_no);
        if (!codecheckApp.isSubscriptionUser()) {
            qualityFeedbackLayout.setVisibility(View.VISIBLE);
            // The no answer is logged with productEanId, which is null before the first successful
            // load.
            noButton.setOnClickListener(v -> {
                codecheckApp.logEventWithTwoParams("qf_q1_fc_0_1",
                        "product_ean_id", productEanId, "qf_q1_answer", "no");
                Intent intent = new Intent(this,
                        QFProductNotTriedQuestionActivity.class);
                if (null != product) {
                    intent.putExtra("product_contents", product);
                    intent.putExtra("product_tried", false);
                    startActivity(intent);
                }
            });
            yesButton.setOnClickListener(v -> {
                Intent intent = new Intent(this,
                        QFProductTriedQuestionActivity.class);
                if (null != product) {
                    intent.putExtra("product_contents", product);
                    intent.putExtra("product_tried", true);
                    startActivityForResult(intent, 1200);
                }
            });
        } else {
            qualityFeedbackLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Show the dialog shown when the user clicks on the rating button.
     */
    private void showRatingDialog() {

        // Bottom dialog with the same question; both answers dismiss it and open their question
        // screen.
        final Dialog dialog = new Dialog(this.getActivity(), R.style.AlertDialogCustom);
        dialog.setContentView(R.layout.qf_dialog_1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(true);

        dialog.show();

        dialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView titleTxt = (TextView) findViewById(R.id.rating_title);
        Typeface regular = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
        titleTxt.setTypeface(regular, Typeface.BOLD);

        View noToQuality = dialog.findViewById(R.id.rating_btn_no);
        noToQuality.setOnClickListener((view) -> {
            String eanInfo = String.valueOf(product.ean);
            String productIDInfo = String.valueOf(product.id);
            // Unlike the yes path, this answer also stores the ean and id key in productEanId.
            productEanId = eanInfo.concat("_" + productIDInfo);
            codecheckApp.logEventWithOneParam("qf_n_q1_fc_0_1", "product_ean_id", productEanId);
            dialog.dismiss();
            Intent intent = new Intent(this.getActivity(),
                    QFProductNotTriedQuestionActivity.class);
            intent.putExtra("product_contents", product);
            intent.putExtra("product_tried", false);
            startActivity(intent);
        });

        View yesToQuality = dialog.findViewById(R.id.rating_btn_yes);

        yesToQuality.setOnClickListener((view) -> {
            String eanInfo = String.valueOf(product.ean);
            String productIDInfo = String.valueOf(product.id);
            String product_ean_id = (eanInfo.concat("_" + productIDInfo));
            codecheckApp.logEventWithOneParam("qf_question_sub_fc_0_1", "product_ean_id", product_ean_id);
            dialog.dismiss();
            Intent intent = new Intent(this.getActivity(),
                    QFProductTriedQuestionActivity.class);
            intent.putExtra("product_contents", product);
            intent.putExtra("product_tried", true);
            startActivityForResult(intent, 1200);
        });

        // The close event fires on every dismissal, including after either answer.
        dialog.setOnDismissListener(dialog1 -> {
            String eanInfo = String.valueOf(product.ean);
            String productIDInfo = String.valueOf(product.id);
            String product_ean_id = (eanInfo.concat("_" + productIDInfo));
            codecheckApp.logEventWithOneParam("qf_q1_closed_fc_0_1", "product_ean_id", product_ean_id);
        });

        View close = dialog.findViewById(R.id.close_btn);
        close.setOnClickListener((view) -> dialog.dismiss());
    }

    /**
     * Stores the header views that showCommentList shows or hides, so this must run before it.
     */
    private void setupCommentsHeader(View commentsPage) {
        TextView commentsTitle = commentsPage.findViewById(R.id.user_comments_title);
        commentsTitle.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        seeAllLayout = commentsPage.findViewById(R.id.see_all_layout);
        seeAllUnderline = commentsPage.findViewById(R.id.see_all_underline);
        seeAllText = commentsPage.findViewById(R.id.see_all);
        seeAllText.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        rateProductLayout = commentsPage.findViewById(R.id.rate_product_layout);
        rateProductText = commentsPage.findViewById(R.id.rate_product);
        rateProductText.setTypeface(FontManager.Companion.getInstance()
                .getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
    }

    /** Show the user comments. */
    private View showCommentsSection(Product product, boolean gotoCommentAdded) {
        // Fills the comments list and returns the new comment row when asked to show an added
        // comment.
        ViewGroup commentsView = findViewById(R.id.comments_list);
        View newCommentView = showCommentList(product.comments, commentsView,
                gotoCommentAdded);
        return newCommentView;
    }

    private View showCommentList(final Comment[] comments, final ViewGroup commentsView,
            final boolean gotoCommentAdded) {
        View newCommentView = null;
        // A normal refresh clears the list first, while a vote refresh keeps the rows so they can
        // be reused by id.
        if (!gotoCommentAdded || (comments == null)) {
            commentsView.removeAllViews();
        }

        if (comments == null) {
            return null;
        }

        // Shows the rate link and, with more than three comments, the see-all row.
        commentCount = comments.length;

        rateProductLayout.setVisibility(View.VISIBLE);

        rateProductLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showRatingDialog();

                    }
                });

        if (comments.length > 3) {
            seeAllLayout.setVisibility(View.VISIBLE);
            seeAllUnderline.setVisibility(View.VISIBLE);
        } else {
            seeAllLayout.setVisibility(View.GONE);
            seeAllUnderline.setVisibility(View.GONE);
        }

        // Reuse the rows that already show a comment, keyed by comment id.
        Map<Integer, View> commentViewsById = new HashMap<Integer, View>();
        // Rows are keyed by the comment id stored in their tag.
        for (int i = 0, n = commentsView.getChildCount(); i < n; ++i) {
            View cv = commentsView.getChildAt(i);
            Integer id = (Integer) cv.getTag();
            commentViewsById.put(id, cv);
        }

        // Only the first three comments are shown; matching rows are rebound in place, the rest
        // are created.
        for (int i = 0; i < commentCount && i < 3; ++i) {
            Comment comment = comments[i];
            Integer id = comment.id;
            View existingView = commentViewsById.get(id);
            if (existingView != null) {
                bindCommentView(comment, existingView);
                commentViewsById.remove(id);
            } else {
                View newView = createCommentView(comment, commentsView);
                commentsView.addView(newView);
                // A new row for a comment the user may delete is remembered as the added comment.
                if (comment.mayDelete) {
                    newCommentView = newView;
                }
            }
        }

        if (null != seeAllLayout) {
            seeAllLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    QFUserCommentsActivity.class);
                            intent.putExtra("Preserve_order", gotoCommentAdded);
                            intent.putExtra("product_contents", product);
                            getActivity()
                                    .startActivityForResult(intent, 1100);
                        }
                    });
        }

        // Remove the rows that are no longer needed.
        for (Map.Entry<Integer, View> entry : commentViewsById.entrySet()) {
            commentsView.removeView(entry.getValue());
        }
        // The new row is returned only for a vote refresh.
        return gotoCommentAdded ? newCommentView : null;
    }

    /**
     * The row is tagged with its comment id so showCommentList can reuse it later; the activity
     * fields end up holding the last row's vote buttons.
     */
    private View createCommentView(Comment comment, ViewGroup commentsView) {
        View commentView = getLayoutInflater()
                .inflate(R.layout.qf_user_comment_line, commentsView, false);

        commentView.setTag(Integer.valueOf(comment.id));

        bindCommentView(comment, commentView);

        ImageView yesButton = commentView.findViewById(R.id.yesButton);
        ImageView noButton = commentView.findViewById(R.id.noButton);

        yesButtonLayout = (LinearLayout) commentView.findViewById(R.id.yes_btn_layout);
        noButtonLayout = (LinearLayout) commentView.findViewById(R.id.no_bt_layout);

        yesButtonLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each vote button sends its vote and logs an up or down event with the
                        // product fields when a product exists.
                        voteComment(v, comment, true);

                        if (codecheckApp != null) {
                            HashMap params = getCodecheckApp()
                                    .getConnectionParams();
                            if (product != null) {
                                params.put("product_id", String.valueOf(product.id));
                                params.put("product_ean", String.valueOf(product.ean));
                                params.put("category_main",
                                        String.valueOf(product.rootCatName));
                                params.put("category_name",
                                        String.valueOf(product.categoryName));
                                params.put("category_id",
                                        String.valueOf(product.categoryId));
                            }

                            getCodecheckApp().logEventWithMapAndConnection(
                                    "qf_votes_up", params);

                        }

                    }
                });

        noButtonLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        voteComment(v, comment, false);

                        if (codecheckApp != null) {
                            HashMap params = getCodecheckApp()
                                    .getConnectionParams();
                            if (product != null) {
                                params.put("product_id", String.valueOf(product.id));
                                params.put("product_ean", String.valueOf(product.ean));
                                params.put("category_main",
                                        String.valueOf(product.rootCatName));
                                params.put("category_name",
                                        String.valueOf(product.categoryName));
                                params.put("category_id",
                                        String.valueOf(product.categoryId));
                            }

                            getCodecheckApp().logEventWithMapAndConnection(
                                    "qf_votes_down", params);

                        }

                    }
                });
        return commentView;
    }

    /**
     * Fills counts, vote styling, text, avatar and date for one comment row.
     */
    private void bindCommentView(Comment comment, View commentView) {
        TextView commentTxt = (TextView) commentView.findViewById(R.id.commentTxt);
        ImageView yesButton = commentView.findViewById(R.id.yesButton);
        ImageView noButton = commentView.findViewById(R.id.noButton);

        LinearLayout yesButtonLayout = (LinearLayout) commentView.findViewById(
                R.id.yes_btn_layout);
        LinearLayout noButtonLayout = (LinearLayout) commentView.findViewById(
                R.id.no_bt_layout);
        TextView date = commentView.findViewById(R.id.date);

        TextView yesCount = commentView.findViewById(R.id.positive_count);
        TextView noCount = commentView.findViewById(R.id.negative_count);
        ImageView AvatarImgView = (ImageView) commentView.findViewById(R.id.avtarImg);

        yesCount.setText(String.format("%d", comment.yesCount));
        noCount.setText(String.format("%d", comment.noCount));

        int vote = comment.userVoteDirection;

        ContextCompat.getColor(getActivity(), R.color.master_blue_color);
        ContextCompat.getColor(getActivity(), R.color.quality_feedback_no_vote);

        // Vote direction 1 styles the yes button, -1 the no button, and any other value styles
        // both.
        if (vote == 1) {
            yesButton.setImageResource(R.drawable.positive_white);
            yesCount.setTextColor(getColor(R.color.white_color));
            yesButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(),
                    R.drawable.qf_user_comment_green_oval));

        } else if (vote == -1) {
            noButton.setImageResource(R.drawable.negative_white);
            noCount.setTextColor(getColor(R.color.white_color));
            noButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(),
                    R.drawable.qf_user_comment_red_oval));
        } else {
            yesButton.setImageResource(R.drawable.positive_white);
            yesCount.setTextColor(getColor(R.color.white_color));
            yesButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(),
                    R.drawable.qf_user_comment_green_oval));

            noButton.setImageResource(R.drawable.negative_white);
            noCount.setTextColor(getColor(R.color.white_color));
            noButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(),
                    R.drawable.qf_user_comment_red_oval));
        }

        comment.text.trim();
        String sanitizedText = null;
        try {
            // Sanitizing may throw IllegalArgumentException, in which case the trimmed raw text is
            // shown.
            sanitizedText = HtmlSanitizer.sanitize(comment.text.trim());
        } catch (IllegalArgumentException exec) {
            Log.e("ERROR", "Issue with comment: " + comment.text);
            sanitizedText = comment.text.trim();
        }
        commentTxt.setText(sanitizedText);
        AvatarImgView.setImageDrawable(getAvatarDrawable(sanitizedText));
        date.setText(comment.date);

    }

    /**
     * Chooses an avatar by text length modulo 3: 0 woman, 1 gal, 2 man; e.g. seven characters give
     * remainder 1.
     */
    private Drawable getAvatarDrawable(String commentText) {
        int remainder = commentText.length() % 3;
        switch (remainder) {
            case 0:
                return ContextCompat.getDrawable(getActivity(), R.drawable.woman);
            case 1:
                return ContextCompat.getDrawable(getActivity(), R.drawable.gal);
            default:
                return ContextCompat.getDrawable(getActivity(), R.drawable.man);
        }
    }

    // Unregistered users may only cast a limited number of votes.
    private boolean canVoteUnregistered() {
        // The first call stores 1; later calls add one and refuse once the result would exceed
        // 100, so 100 votes are allowed in total.
        SharedPreferences preferences = getCodecheckApp().getPreferences();
        if (!preferences.contains("unregistered_vote_count")) {
            preferences.edit().putInt("unregistered_vote_count", 1).apply();
        } else {
            int voteCount = preferences.getInt("unregistered_vote_count", 1) + 1;
            if (voteCount > 100) {
                return false;
            }
            preferences.edit().putInt("unregistered_vote_count", voteCount).apply();
        }
        return true;
    }

    /**
     * Anonymous or session-less users over the limit get a toast 80 dp from the top and no vote.
     * Otherwise the button animates and the vote starts when the animation ends.
     */
    private void voteComment(View view, Comment comment, boolean vote) {
        if (((SessionManager.getInstance().getSession() == null) || SessionManager.getInstance()
                .getSession()
                .isAnonymous()) && !canVoteUnregistered()) {
            Toast toast = Toast.makeText(this,
                    this.getString(
                            R.string.qf_dialog_unregistered_vote_limit_reached),
                    Toast.LENGTH_SHORT);
            int yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    80, BaseActivity.codecheckApp.getResources().getDisplayMetrics());
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            toast.show();
            return;
        }
        Animation voteAnim = AnimationUtils.loadAnimation(this, R.anim.vote_pros_cons);
        voteAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Any in-flight subscription, a product load included, makes the vote wait
                        // behind the toast instead of starting.
                        if (subscription != null) {
                            showPleaseWaitToast();
                        } else {
                            subscription = createVoteObservable(product, comment, vote)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(createVoteObserver());

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

        view.startAnimation(voteAnim);
    }

    /**
     * Sends the vote synchronously and emits the returned product.
     */
    private Observable<Product> createVoteObservable(final Product product1,
            Comment comment, boolean vote) {
        return Observable.create(
                new Observable.OnSubscribe<Product>() {
                    @Override
                    public void call(Subscriber<? super Product> subscriber) {
                        CodecheckService apiClient = new CodecheckService(
                                codecheckApp.getSession());
                        Product loadedProduct = apiClient.voteComment(product1, comment,
                                vote);
                        subscriber.onNext(loadedProduct);
                        subscriber.onCompleted();
                    }
                });
    }

    /**
     * Completion or error clears the subscription and toast; errors also show a toast with the
     * cause. The returned product refreshes the comment rows but does not replace product.
     */
    private Observer<Product> createVoteObserver() {
        return new Observer<Product>() {
            @Override
            public void onCompleted() {
                unsubscribeProduct();
                dismissToast();
            }

            @Override
            public void onError(Throwable e) {
                unsubscribeProduct();
                dismissToast();

                Toast.makeText(ProductActivity.this,
                        String.format(
                                "Die Stimme konnte nicht abgegeben werden.\nUrsache: %s",
                                e.getLocalizedMessage()),
                        Toast.LENGTH_SHORT).show();

                Log.e(TAG, "getVoteObserver.onError: ", e);
            }

            @Override
            public void onNext(Product freshProduct) {
                showCommentsSection(freshProduct, true);
            }
        };
    }

    /** Load the product details from the service. */
    protected void loadProduct() {
        // The overlay shows and any previous load or vote is cancelled before the new subscription
        // starts; results arrive on the main thread.
        loadingLayout.setVisibility(View.VISIBLE);
        cancelPendingRunnable();
        unsubscribeProduct();
        subscription = createProductObservable(product, alternativeKindId)
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(createProductObserver());
    }

    /**
     * Errors hide the overlay, and a successful product goes through applyProduct, offers,
     * tracking and the CO2 section.
     */
    private Observer<Product> createProductObserver() {
        return new Observer<Product>() {
            @Override
            public void onCompleted() {
                unsubscribeProduct();
            }

            @Override
            public void onError(Throwable e) {
                unsubscribeProduct();
                loadingLayout.setVisibility(View.GONE);
                // Only ServiceException codes 503, 4104 and 100 get specific handling; other
                // errors just hide the overlay.
                if (e instanceof ServiceException) {
                    final ServiceException serviceException = (ServiceException) e;
                    final int errorCode = serviceException.getErrorCode();
                    // Only ServiceException codes get specific handling. 503 and 4104 mark the server as
                    // overloaded, close the activity and show the error. 100 clears the flag and
                    // hides the loading overlay.
                    switch (errorCode) {
                        case 503:
                        case 4104: {
                            codecheckApp.setServerOverloaded(true);
                            finish();
                            showLoadErrorToast(e);
                            break;
                        }
                        case 100: {
                            codecheckApp.setServerOverloaded(false);
                            unsubscribeProduct();
                            loadingLayout.setVisibility(View.GONE);
                            if (co2Pending) {
                                co2Pending = false;
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNext(Product freshProduct) {
                // The ean and id key is built as "ean_id", e.g. "123_45".
                String eanInfo = String.valueOf(freshProduct.ean);
                String productIDInfo = String.valueOf(freshProduct.id);
                productEanId = eanInfo.concat("_" + productIDInfo);
                codecheckApp.setServerOverloaded(false);
                viewedAt = new Date();
                applyProduct(freshProduct);
                showBuyButtonSection();
                loadingLayout.setVisibility(View.GONE);
                // Tracking fires once per activity instance; the category path falls back to the
                // id when the root name is null.
                if (!productTracked) {
                    HashMap params = new HashMap<>();
                    params.put("subscription_type", codecheckApp.getPurchasedSubscriptionDuration());

                    params.put("login_method", codecheckApp.getLoginMethod());
                    final String catPath = extractCategory(product.rootCatName);
                    if (catPath != null) {
                        params.put("product_category", catPath);
                    } else {
                        params.put("product_category", product.categoryId);
                    }
                    params.put("product_id", product.id);
                    params.put("product_category_full", product.rootCatName);

                    trackProductView(catPath);

                    trackOcrComplete(catPath);

                    productTracked = true;
                }
                // Only food products load the CO2 section and show the cloud icon.
                if (freshProduct.isFoodProduct) {
                    loadCo2Section();
                    productCloudImage.setVisibility(View.VISIBLE);
                } else {
                    carbonFootContainer.setVisibility(View.GONE);
                    productCloudImage.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Cancels the current load or vote and clears the field so a new one can start.
     */
    protected void unsubscribeProduct() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Logged-in users open personalization settings; others get a fresh login dialog, replacing
     * any open one.
     */
    protected void openProfileTab() {
        if (codecheckApp.isLoggedIn()) {
            Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.animator.no_change, R.animator.no_change);
        } else {
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            loginDialog = new LoginDialog(getActivity(), "Product_Page", product.id,
                    "navi");
            loginDialog.show(fragmentManager,
                    getActivity().getResources().getString(R.string.more_app_login));
        }

    }

    /**
     * Index 2 of the bottom menu is the item onResume also checks.
     */
    public void selectScanTab() {
        bottomNavigation.getMenu().getItem(2).setChecked(true);
    }

}
