/*
 * Shows one product's detail screen. The header is drawn first from the intent's Product. The full
 * details then load on an RxJava io thread and are bound on the main thread into warnings,
 * ratings, allergies, labels, alternatives, comments, ads, offers, news and carbon data. The
 * `subscription` field holds the one running network job: the vote and new-comment paths refuse to
 * start while it is set, loadProduct cancels it, and the observers clear it through
 * cancelProductLoad. A 503 error binds a cached offline copy or opens the server-overload screen.
 * Favorites, comment voting, Google sign-in, rating prompts and analytics run alongside, with
 * counters kept in SharedPreferences.
 */
package info.codecheck.android.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import agency.tango.android.avatarview.AvatarPlaceholder;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import info.codecheck.android.AccountInfo;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.co2.CarbonFootPrintDataNotAvailableDetailActivity;
import info.codecheck.android.co2.CarbonFootPrintDetailActivity;
import info.codecheck.android.co2.CarbonFootPrintIngredientData;
import info.codecheck.android.co2.Co2DataListener;
import info.codecheck.android.co2.pojo.CarbonFootPrint;
import info.codecheck.android.co2.pojo.Ingredient;
import info.codecheck.android.co2.pojo.Name_;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.Allergy;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.model.ApiService;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.Comment;
import info.codecheck.android.model.Detail;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Offer;
import info.codecheck.android.model.OfferSummary;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.Rating;
import info.codecheck.android.model.RelatedNews;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.newlogin.LoginDialogFragment;
import info.codecheck.android.newlogin.LoginListener;
import info.codecheck.android.newlogin.LoginMethod;
import info.codecheck.android.offline.OfflineProductStore;
import info.codecheck.android.offline.ServerOverloadActivity;
import info.codecheck.android.ui.product.QFProductNotTriedQuestionActivity;
import info.codecheck.android.ui.product.QFProductTriedQuestionActivity;
import info.codecheck.android.ui.product.QFUserCommentsActivity;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.ui.util.FreezableScrollView;
import info.codecheck.android.ui.util.IngredientListUtils;
import info.codecheck.android.ui.util.LocaleUtils;
import info.codecheck.android.ui.util.RatingColorUtils;
import info.codecheck.android.util.ImageUrlUtils;
import info.codecheck.android.view.DonutView;
import info.codecheck.android.view.QualityFeedbackBottomBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts the screen and also listens for its own scroll changes, GPS fixes, quality-feedback
 * submissions, Google API connection failures and login requests. DefaultLocale is suppressed
 * because prices, counts and traffic-light amounts go through String.format without a Locale.
 * Decimals therefore follow the device's default locale, for example "3,50" under a German
 * default.
 */
@SuppressLint("DefaultLocale")
public class ProductActivity extends BaseActivityEx2 implements FreezableScrollView.OnScrollListener, LocationListener,
        QualityFeedbackBottomBar.FeedbackSubmitListener, GoogleApiClient.OnConnectionFailedListener, LoginListener {

    public static final String LOG_TAG = ProductActivity.class.getSimpleName();

    /**
     * Position in the in-page rating prompt. It starts at Initial, or at AskRecommend when
     * initRatingCounter finds rated_once stored. A yes from Initial moves to AskAppStore and a no
     * moves to AskFeedback; updateRatingPrompt relabels the title and buttons for each step.
     */
    private RatingStep ratingStep = RatingStep.Initial;
    /**
     * Set by any scroll change. Once it is true, shouldShowPersonalization returns false, so this
     * activity instance does not schedule the personalization dialog again.
     */
    boolean userScrolled;
    /**
     * When set, onResume unfreezes the scroll view and clears the flag.
     */
    private boolean isScrollFrozen;
    private ViewGroup mainContainer;
    private FrameLayout newCommentContainer;
    /**
     * True from onSaveInstanceState until the next onStart or onResume. showPersonalizationDialog
     * checks it because showing a DialogFragment after the state has been saved throws
     * IllegalStateException.
     */
    private boolean isSavingState;
    private FragmentManager fragmentManager;
    private FreezableScrollView scrollView;
    /**
     * Together with toastRunnable and pleaseWaitToast, tracks the single please-wait toast.
     * showPleaseWaitToast sets all three. They are cleared together, either by the delayed
     * runnable or by dismissPleaseWaitToast.
     */
    private Handler toastHandler;

    /**
     * Length of the last comment array passed to updateComments. updateQualityQuestionCounter
     * shows the quality question whenever it is zero.
     */
    private int commentCount;
    private int commentsHeight;
    /**
     * True while the new-comment animator set runs; onLayoutChanged returns early during that time
     * instead of starting anything else.
     */
    private boolean isCommentAnimatingOut;
    private boolean animateNewComments;

    private Toast pleaseWaitToast;
    private Runnable toastRunnable;
    private EditText commentField;
    /**
     * The product currently shown. bindProduct, the 503 and 100 error paths and the comment-list
     * result replace it. Most click handlers read this field at click time, so they act on the
     * latest replacement rather than on the object present when they were registered.
     */
    private Product product;
    /**
     * Alternative kind taken from the intent. In createLoadProductObservable, 0 selects a plain
     * detail load; any other value asks for details together with alternatives of that kind.
     */
    private int alternativeKindId;
    /**
     * Created lazily on the main looper by schedulePersonalizationDialog and kept so later calls
     * can cancel the posted runnable.
     */
    private Handler personalizationHandler;
    /**
     * Read from the from_ocr_product intent extra; trackOcrComplete logs its events only when this
     * is true.
     */
    private boolean fromOcr;
    private DonutView donutView;
    /**
     * Written on the AsyncTask worker by addFavoriteAsync and removeFavoriteAsync. Each task sets
     * its flag to true before its request and to false when the request throws, then returns it as
     * the task result.
     */
    private boolean isVotingUp;
    private boolean isVotingDown;
    /**
     * Makes the product_viewed, product-view and OCR events fire once per activity instance, even
     * though createProductObserver's onNext runs again on every reload.
     */
    private boolean productViewTracked = false;
    /**
     * The EAN, an underscore, then the product id, rebuilt on each successful load in
     * createProductObserver. It stays null until then, so events logged before the first load
     * carry null.
     */
    private String productEanId = null;
    /**
     * Milliseconds between onStart and the following onPause. It is formatted as hours, minutes
     * and seconds for the leave and OCR events.
     */
    private long dwellTime;
    private long resumeTimestamp;
    /**
     * Id used to look up a cached copy when a load fails. It comes from the offlineProductId
     * extra; on a 503 error a zero value is replaced by the shown product's id.
     */
    private long offlineProductId;
    /**
     * Local favorite state of the shown product. bindProduct copies it onto each newly bound
     * Product, so a reload does not reset the heart icon.
     */
    private boolean isFavorite;
    /**
     * Working copy of the favorite id strings held by the application object. toggleFavorite
     * re-reads it from the application before every change.
     */
    private Set<String> favoriteIds;

    /**
     * Supplies country and account type for Adjust events and receives the outcome of a Google
     * sign-in.
     */
    private AccountInfo loginStateHelper;

    /**
     * Any scroll counts as engagement. The pending personalization dialog is cancelled and,
     * through userScrolled, not scheduled again.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        userScrolled = true;
        cancelPersonalizationTask();
    }

    /**
     * Built in onCreate with enableAutoManage, so Play services connects and disconnects it
     * together with this activity's lifecycle.
     */
    private GoogleApiClient googleApiClient;

    private ViewGroup noPhotoContainer;
    private BottomNavigationView bottomNav;
    private LinearLayout offlineModeLayout;
    private ShareHelper shareHelper;
    private ViewGroup buyButton;
    private ImageView buyButtonIcon;
    private TextView buyButtonPrice;
    private TextView buyButtonShop;
    private TextView buyButtonShopSponsored;
    private TextView productPrices;
    private ViewGroup sponsoredPriceContainer;


    /**
     * Clears the account the client has selected and reconnects. onSignInRequested calls this
     * before starting the sign-in intent, so an earlier choice is not reused without asking.
     */
    public void signOutGoogleClient() {
        googleApiClient.clearDefaultAccountAndReconnect();
    }

    /**
     * Tapping anywhere outside a visible snackbar dismisses it, which closes the more-info
     * overlay. The event is still passed to super, so the tapped view also receives the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect bounds = new Rect();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar != null) {
                if (snackbar.isShown()) {
                    snackbar.getView().getHitRect(bounds);
                    if (!bounds.contains((int) ev.getX(), (int) ev.getY())) {
                        dismissSnackbar();
                    }
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called when a new pro or con has been saved. preserve=true keeps the existing comment rows.
     * The returned row, a new one the user may delete, is parked in pendingCommentView, so the
     * next global layout animates it in.
     */
    public void onCommentAdded(Product product) {
        commentField.setText("");
        pendingCommentView = showComments(product, true);
    }


    /**
     * Marks the bottom-navigation entry at index 2 as checked; which tab that is depends on the
     * order of items in the menu resource.
     */
    public void selectProfileTab() {
        MenuItem item = bottomNav.getMenu().getItem(2);
        item.setChecked(true);
    }

    /**
     * Play services are checked once, up front, because checkPlayServices shows Google's error
     * dialog itself when they are missing. With network and services, the selected account is
     * cleared before the sign-in intent starts. Without services, the login error follows that
     * dialog. With services but no network, the no-internet dialog appears.
     */
    @Override
    public void onSignInRequested() {
        if (app.isAdjustTrackingEnabled()) {
            trackAdjustEvent(new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"));
        }
        final boolean playServicesAvailable = checkPlayServices();
        if (productApi.isNetworkAvailable() && playServicesAvailable) {
            signOutGoogleClient();
            startGoogleSignIn();
        } else if (!playServicesAvailable) {
            showLoginError();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Service created in onCreate and used for network checks, Google login, location upload and
     * carbon-footprint loads. The Rx load, vote and comment observables each build their own
     * ApiService instead.
     */
    private ApiService productApi;
    /**
     * The single in-flight RxJava job; null means idle. voteComment and loadProductByCode refuse
     * to start while it is set, and loadProduct cancels it before starting its own.
     */
    private Subscription subscription;
    private ViewGroup motivationContainer;
    private ViewGroup warningContainer;
    private TextView categoryLabel;
    private RatingBar ratingBar;
    private TextView ratingCount;
    private SimpleDraweeView productImage;
    private TextView productName;
    private ImageView ratingIcon;
    private LinearLayout rateLayout;
    private Button learnMoreProductData;
    private Button learnMoreRatingMethod;
    private Button learnMoreDataCorrection;
    private Button learnMoreGiveFeedback;
    private Button learnMoreBusinessModel;
    private TextView rateText;
    private ImageView rateIcon;
    /**
     * Set by updateQualityQuestionCounter and read right after by updateQualityFeedbackVisibility.
     */
    private boolean showQualityQuestion = false;
    private ImageButton shareButton;
    private ImageButton moreInfoButton;
    private boolean keyboardVisible;
    private boolean isBadProductFlag;
    /**
     * The rating dialog currently shown, kept so onStop can dismiss it when the screen stops.
     */
    private AlertDialog currentDialog;
    private Runnable personalizationRunnable;
    /**
     * Image URL whose final image Fresco reported as set. bindProductHeader skips rebuilding the
     * controller when the next URL equals it. A failed load leaves it unchanged, so the same URL
     * is tried again on the next bind.
     */
    private String lastImageUrl;
    private LoginDialogFragment loginDialog;
    /**
     * Display width in pixels, measured in onCreate before setupProductViews sizes the donut from
     * it.
     */
    private int screenWidth;
    /**
     * Moment the current product data was bound. onStart asks the application whether the product
     * changed after it, and forces a reload when it did.
     */
    private Date viewStartDate;
    private ImageButton favoritesButton;
    /**
     * Newly added comment row waiting for its entry animation. onLayoutChanged consumes it on the
     * next global layout, when the row has a real position on screen.
     */
    private View pendingCommentView;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private boolean commentVotePending;
    /**
     * Editable flag of the loaded product; openProductDetail writes it back onto the product
     * before passing it to the detail screen.
     */
    private boolean isProductEditable;
    private ImageButton addProButton;
    private ImageButton addConButton;
    private ImageView thumbUpImage;
    private ImageView thumbDownImage;
    private View closeEntryPane;
    private View progressIndicator;

    /**
     * Receiver for delivery-location changes. It is registered in onResume and unregistered in
     * onPause, so it only reacts while the screen is in the foreground.
     */
    private BroadcastReceiver deliveryReceiver;
    private Uri appUri;
    private Uri webUri;
    /**
     * Category this screen was opened from, or 0 when none. Zero suppresses refresh broadcasts. A
     * category tap on the same category finishes back to the list instead of opening a new one.
     */
    private long categoryId;

    private ViewGroup prosConsContainer;
    private TextView manufactureDataView;
    Snackbar snackbar;
    private Resources resources;
    private LinearLayout yesButtonLayout;
    private LinearLayout noButtonLayout;
    private ViewGroup qfQuestionContainer;
    private RelativeLayout reloadContainer;
    private RelativeLayout loadingView;
    private ViewGroup carbonFootContainer;
    private TextView carbonMoreInfo;
    private LinearLayout carbonTitleCornerCase;
    private Button carbonVoteButton;
    private TextView carbonDataNotAvailable;
    private TextView carbonVoteThanksView;
    private ImageView carbonCloudImage;
    private LinearLayout cornerCaseLayout;
    private LinearLayout networkErrorLayout;
    private LocationManager locationManager;
    private AnalyticsTracker analytics;
    private SparseArray<View> adViews;
    /**
     * EANs the user has voted for in the CO2 feature, stored as strings. Starts empty in onCreate
     * and is loaded from preferences by showCarbonVoteButton.
     */
    private Set<String> co2VotedIds;

    /**
     * Fills the buy button and the price link from product.offerSummary. Without a summary nothing
     * changes, so the views keep their previous state. The buy button needs a direct-buy offer
     * with a product URL. The price link picks one of three targets, checked in a fixed order.
     */
    private void showOffers() {
        OfferSummary offers = product.offerSummary;
        if (offers != null) {
            if (offers.directBuy != null && offers.directBuy.productUrl != null) {
                buyButton.setVisibility(View.VISIBLE);
                final Offer offer = offers.directBuy;
                buyButton.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        // Logs the shop click with the shop name as label and -1 as value, then
                        // opens the offer URL in whatever app handles ACTION_VIEW.
                        app.trackEvent("shop", "link", offer.shopName, -1L);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.productUrl));
                        startActivity(intent);
                    }
                });
                int colorWhite = ContextCompat.getColor(this, R.color.white_text);
                int colorAccent = ContextCompat.getColor(this, R.color.btn_shop_direct_buy_text);


                // The cart icon is tinted white with SRC_ATOP, which keeps the icon's shape and
                // replaces its colors.
                Drawable iconBuy = resources.getDrawable(R.drawable.ic_shopping_cart);
                final PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP);
                iconBuy.setColorFilter(porterDuffColorFilter);
                buyButtonIcon.setImageDrawable(iconBuy);

                // Price and currency with two decimals in the default locale. For example, price
                // 3.5 with currency "EUR" gives "3.50 EUR", or "3,50 EUR" under a German default.
                buyButtonPrice.setText(String.format("%.2f %s", offer.price, offer.currency));
                buyButtonPrice.setTextColor(colorWhite);
                buyButtonShop.setText(offer.shopName);
                buyButtonShop.setTextColor(colorAccent);
                buyButtonShopSponsored.setTextColor(colorAccent);
                // A sponsored offer shows both the tag on the button and the separate sponsored
                // price container; otherwise both are hidden.
                if (offer.isSponsored) {
                    buyButtonShopSponsored.setVisibility(View.VISIBLE);
                    sponsoredPriceContainer.setVisibility(View.VISIBLE);
                } else {
                    sponsoredPriceContainer.setVisibility(View.GONE);
                    buyButtonShopSponsored.setVisibility(View.GONE);
                }

            } else {
                buyButton.setVisibility(View.GONE);
                sponsoredPriceContainer.setVisibility(View.GONE);
            }

            // Order matters: price comparison wins only when there are no offers for another
            // location. Example: comparison true and other-location true skips the first branch.
            // Local offers then decide between ShopsLocationActivity and the other-location text.
            // With all flags false, the link is hidden.
            if (offers.hasPriceComparison && !offers.hasOffersForOtherLocation) {
                productPrices.setVisibility(View.VISIBLE);
                productPrices.setText(R.string.product_offers);
                productPrices.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductActivity.this, ShopFinderActivity.class);
                        intent.putExtra("product", product);
                        startActivity(intent);
                    }
                });
            } else if (offers.hasAdditionalLocalOffers) {
                productPrices.setVisibility(View.VISIBLE);
                productPrices.setText(R.string.local_product_prices);
                productPrices.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductActivity.this, ShopsLocationActivity.class);
                        intent.putExtra("product", product);
                        startActivity(intent);
                    }
                });
            } else if (offers.hasOffersForOtherLocation) {
                productPrices.setVisibility(View.VISIBLE);
                productPrices.setText(R.string.offers_for_other_location);
                productPrices.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductActivity.this, ShopFinderActivity.class);
                        intent.putExtra("product", product);
                        startActivity(intent);
                    }
                });
            } else {
                productPrices.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips the favorite state of the shown product and mirrors it into the application's favorite
     * id set. The favorites click handler reloads the product and broadcasts a refresh right after
     * this returns.
     */
    private void toggleFavorite(View view) {

        app.setFavoritesChanged(true);
        if (product != null) {
            // Resets the value that onStart compares through hasDetails before deciding whether to
            // load the product again.
            product.details = 0L;
            FragmentManager fragmentManager = getSupportFragmentManager();
            final String packageName = getActivity().getResources().getString(R.string.more_app_login);
            // A logged-out user gets the login dialog, but the method carries on. A removal still
            // goes through. An add only flashes the heart, while the id is still put into the
            // local favorite set below.
            if (!app.isLoggedIn()) {
                new LoginDialogFragment(getActivity(), "Product_Page", product.id).show(fragmentManager, packageName);
            }

            // A removal turns the icon grey first and sends the request in the background. It then
            // drops the id from the application's set only when the id is present, and logs
            // prod_fav_remove.
            if (isFavorite) {
                isFavorite = false;
                favoritesButton.setImageResource(R.drawable.heart_grey);
                removeFavoriteAsync(product.id);
                favoriteIds = app.getFavoriteIds();
                if (favoriteIds != null) {
                    if (favoriteIds.contains(String.valueOf(product.id))) {
                        favoriteIds.remove(String.valueOf(product.id));
                        app.setFavoriteIds(favoriteIds);
                    }
                }
                app.logProductEvent("prod_fav_remove", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
            } else {
                // add new favorite
                if (app.isLoggedIn()) {
                    // Only a logged-in add changes the state for good. The icon turns blue, a
                    // product_favorite event is logged with the category segment or id when
                    // analytics exists, and the add request runs in the background.
                    isFavorite = true;
                    favoritesButton.setImageResource(R.drawable.heart_blue);
                    if (analytics != null) {
                        final HashMap<String, Object> args = new HashMap<>();
                        args.put("subscription_type", app.getSubscriptionType());
                        args.put("login_method", app.getLoginMethod());
                        args.put("product_id", product.id);
                        final String category = getCategorySegment(product.rootCatName);
                        if (category != null) {
                            args.put("product_category", category);
                        } else {
                            args.put("product_category", product.categoryId);
                        }
                        args.put("product_category_full", product.rootCatName);

                        analytics.logEvent("product_favorite", args);
                    }
                    addFavoriteAsync(product.id);
                } else {
                    // briefly flash the heart while the login dialog is shown
                    new CountDownTimer(1000L, 100L) {


                        @Override
                        public void onTick(long l) {
                            isFavorite = true;
                            favoritesButton.setImageResource(R.drawable.heart_blue);
                        }

                        @Override
                        public void onFinish() {
                            isFavorite = false;
                            favoritesButton.setImageResource(R.drawable.heart_grey);
                        }
                    }.start();
                }
                // Both add paths put the id into the application's favorite set, and create the
                // set when the application has none yet.
                favoriteIds = app.getFavoriteIds();
                if (favoriteIds == null) {
                    favoriteIds = new HashSet<>();
                    favoriteIds.add(String.valueOf(product.id));
                    app.setFavoriteIds(favoriteIds);
                } else {
                    favoriteIds.add(String.valueOf(product.id));
                    app.setFavoriteIds(favoriteIds);
                }
                app.logProductEvent("prod_fav_add", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
            }
        }
    }



    /**
     * Records a carbon-footprint vote for this EAN. A new HashSet is written because the set
     * returned by getStringSet must not be modified in place. It depends on co2VotedIds already
     * holding the stored ids, which showCarbonVoteButton loads before it wires the vote button.
     */
    public void saveCo2Vote(long ean) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        co2VotedIds = new HashSet<>(co2VotedIds);
        co2VotedIds.add((String.valueOf(ean)));
        editor.putStringSet("is_co2_feature_voted", co2VotedIds);
        editor.apply();
    }


    /**
     * Inflates one comment row, tags it with the comment id as an Integer so updateComments can
     * find and reuse it, binds it and wires the two vote areas. The yesButtonLayout and
     * noButtonLayout fields are overwritten here and in bindCommentView, so after an update they
     * refer to the last row touched.
     */
    private View createCommentView(final Comment comment, ViewGroup parent) {
        LayoutInflater inflater = getLayoutInflater();
        View commentView = inflater.inflate(R.layout.comment_line, parent, false);
        commentView.setTag(Integer.valueOf(comment.id));
        bindCommentView(comment, commentView);

        final ImageView yesButton = (ImageView) commentView.findViewById(R.id.yesButton);
        final ImageView noButton = (ImageView) commentView.findViewById(R.id.noButton);
        yesButtonLayout = (LinearLayout) commentView.findViewById(R.id.yes_btn_layout);
        noButtonLayout = (LinearLayout) commentView.findViewById(R.id.no_bt_layout);

        // Each listener captures the Comment object the row was created with. A reused row is
        // rebound by bindCommentView but keeps these listeners and that object.
        yesButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteComment(v, comment, true);
                if (app != null) {
                    app.logEvent("qf_votes_up");
                }
            }
        });

        noButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                voteComment(v, comment, false);
                if (app != null) {
                    app.logEvent("qf_votes_down");
                }
            }
        });
        return commentView;

    }

    /**
     * Writes the counts, sentiment, vote highlighting, text and date into a comment row. It is
     * used both for new rows and for rows reused across updates.
     */
    private void bindCommentView(Comment comment, View commentView) {
        final TextView commentTextView = (TextView) commentView.findViewById(R.id.commentTxt);
        final ImageView yesButton = (ImageView) commentView.findViewById(R.id.yesButton);
        final ImageView noButton = (ImageView) commentView.findViewById(R.id.noButton);
        final TextView date = (TextView) commentView.findViewById(R.id.date);
        final ImageView sentiment = (ImageView) commentView.findViewById(R.id.sentiment);
        final TextView votedYes = (TextView) commentView.findViewById(R.id.positive_count);
        final TextView votedNo = (TextView) commentView.findViewById(R.id.negative_count);
        votedYes.setText(String.format("%d", comment.yesCount));
        votedNo.setText(String.format("%d", comment.noCount));
        yesButtonLayout = (LinearLayout) commentView.findViewById(R.id.yes_btn_layout);
        noButtonLayout = (LinearLayout) commentView.findViewById(R.id.no_bt_layout);

        // 1 means the user voted yes and -1 means no; any other value draws both buttons
        // unselected.
        int voteState = comment.userVoteDirection;

        // Set up sentiment indicator if present
        Boolean sentimentBool = comment.sentiment;
        // A null sentiment leaves the sentiment image as it is.
        if (sentimentBool != null) {
            if (sentimentBool) {
                sentiment.setImageResource(R.drawable.yes);

            } else if (!sentimentBool) {
                sentiment.setImageResource(R.drawable.no);
            }
        }

        int colorInPlace = ContextCompat.getColor(getActivity(), R.color.master_blue_color);
        int colorNotUsed = ContextCompat.getColor(getActivity(), R.color.quality_feedback_no_vote);


        // Example: userVoteDirection 1 fills the yes area with the blue background and a white
        // icon and count. It resets the no area to the outlined style with a blue icon and count.
        // A value of -1 gives the mirror image.
        if (voteState == 1) {
            yesButton.setImageResource(R.drawable.white);
            yesButton.setBackground(getDrawable(R.drawable.thumb_icon_background_blue));
            votedYes.setTextColor(getColor(R.color.white_color));
            yesButtonLayout.setBackground(getDrawable(R.drawable.thumb_icon_background_blue));
            noButton.setImageResource(R.drawable.blue);
            noButton.setBackground(getDrawable(R.drawable.thumbs_icon_background));
            votedNo.setTextColor(getColor(R.color.master_blue_color));
            noButtonLayout.setBackground(getDrawable(R.drawable.thumbs_icon_background));

        } else if (voteState == -1) {
            yesButton.setImageResource(R.drawable.blue);
            yesButton.setBackground(getDrawable(R.drawable.thumbs_icon_background));
            votedYes.setTextColor(getColor(R.color.master_blue_color));
            yesButtonLayout.setBackground(getDrawable(R.drawable.thumbs_icon_background));
            noButton.setImageResource(R.drawable.white);
            noButton.setBackground(getDrawable(R.drawable.thumb_icon_background_blue));
            votedNo.setTextColor(getColor(R.color.white_color));
            noButtonLayout.setBackground(getDrawable(R.drawable.thumb_icon_background_blue));

        } else {
            yesButton.setImageResource(R.drawable.blue);
            yesButton.setBackground(getDrawable(R.drawable.thumbs_icon_background));
            votedYes.setTextColor(getColor(R.color.master_blue_color));
            yesButtonLayout.setBackground(getDrawable(R.drawable.thumbs_icon_background));

            noButton.setImageResource(R.drawable.blue);
            noButton.setBackground(getDrawable(R.drawable.thumbs_icon_background));
            votedNo.setTextColor(getColor(R.color.master_blue_color));
            noButtonLayout.setBackground(getDrawable(R.drawable.thumbs_icon_background));

        }
        comment.text.trim();
        commentTextView.setText(org.apache.commons.text.d_2.b(comment.text.trim()));
        date.setText(comment.date);
    }


    /**
     * Starts a comment vote. Anonymous or missing users pass the local vote limit first; over the
     * limit, a toast near the top appears and nothing is sent. Otherwise the pressed view zooms,
     * and the request is sent only when that animation ends.
     */
    private void voteComment(View view, final Comment comment, final boolean direction) {

        // anonymous users may only vote a limited number of times
        if ((SessionManager.getInstance().getUser() == null || SessionManager.getInstance().getUser().isAnonymous())
                && !checkUnregisteredVoteLimit()) {
            Toast toast = Toast.makeText(this, getString(R.string.qf_dialog_unregistered_vote_limit_reached), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0F, BaseActivity.app.getResources().getDisplayMetrics()));
            toast.show();
            return;
        }

        final Animation zoom = AnimationUtils.loadAnimation(this, R.anim.vote_pros_cons);
        zoom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // While another job runs, this vote is dropped and the please-wait toast shows
                // instead, so the user must tap again later.
                if (subscription != null) {
                    showPleaseWaitToast();
                } else {
                    // The vote runs on an io thread, and createVoteObserver redraws the comments
                    // on the main thread.
                    subscription = createCommentVoteObservable(product, comment, direction)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(createVoteObserver());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(zoom);
    }

    /**
     * Counts votes by users without an account in app preferences, and returns false once the next
     * vote would exceed 100. The first call stores 1; later calls store the previous value plus
     * one. A stored 99 becomes 100 and passes. A stored 100 would become 101, so the method
     * returns false without storing, which allows 100 calls in all.
     */
    private boolean checkUnregisteredVoteLimit() {
        SharedPreferences preferences = getCodecheckApp().getAppPreferences();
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
     * Lists the product's allergy summaries and colors each row by the user's gluten, lactose,
     * vegan and veggie filters. It returns the container, or null with the container hidden when
     * the product has no list.
     */
    @SuppressLint("SetTextI18n")
    private ViewGroup showAllergies(Product product) {
        ViewGroup allergiesContainer = (ViewGroup) findViewById(R.id.allergies_container);
        ViewGroup allergiesList = (ViewGroup) findViewById(R.id.allergies_list);

        allergiesList.removeAllViews();

        if (product.allergySummaryList != null) {
            allergiesContainer.setVisibility(View.VISIBLE);
            int colorAccent = ContextCompat.getColor(this, R.color.primary_text);
            int iconId = R.drawable.warning_circle_gray;
            boolean gluten = app.getApiClient().isGlutenFilterOn();
            boolean lactose = app.getApiClient().isLactoseFilterOn();
            boolean vegan = app.getApiClient().isVeganFilterOn();
            boolean veggie = app.getApiClient().isVeggieFilterOn();
            Allergy[] allergySummaryList = product.allergySummaryList;
            boolean hasWarnings = false;
            for (Allergy allergy : allergySummaryList) {
                // Any row that isAllergyWarning flags tints the whole container with the warning
                // background.
                hasWarnings |= isAllergyWarning(allergy);
                LayoutInflater inflater = getLayoutInflater();
                final View summaryLine = inflater.inflate(R.layout.allergy_summary_item, allergiesList, false);

                ImageView icon = (ImageView) summaryLine.findViewById(R.id.icon);
                TextView title = (TextView) summaryLine.findViewById(R.id.text_title);

                title.setText(allergy.ratingText2);
                if (allergy.isGluten()) {
                    colorAccent = IngredientListUtils.getAllergyColor(allergy.score, gluten, app);
                    iconId = IngredientListUtils.getAllergyIcon(allergy.score, gluten);
                } else if (allergy.isLactose()) {
                    colorAccent = IngredientListUtils.getAllergyColor(allergy.score, lactose, app);
                    iconId = IngredientListUtils.getAllergyIcon(allergy.score, lactose);
                } else if (allergy.isVegan()) {
                    colorAccent = IngredientListUtils.getAllergyColor(allergy.score, vegan, app);
                    iconId = IngredientListUtils.getAllergyIcon(allergy.score, vegan);
                } else if (allergy.isVeggie()) {
                    colorAccent = IngredientListUtils.getAllergyColor(allergy.score, veggie, app);
                    iconId = IngredientListUtils.getAllergyIcon(allergy.score, veggie);
                }

                icon.setImageResource(iconId);
                title.setTextColor(colorAccent);
                allergiesList.addView(summaryLine);
            }

            if (hasWarnings) {
                allergiesContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.warning_reddish_bgr));
            }

            final String key0 = "fromPersonalization";
            final String value0 = "false";
            // Tapping opens WarningsActivity with fromPersonalization set to "false"; the warning
            // header passes "true" instead.
            setOpenActivityWithExtras(allergiesContainer, WarningsActivity.class, key0, value0);
            return allergiesContainer;
        } else {
            allergiesContainer.setVisibility(View.GONE);
            return null;
        }

    }

    /**
     * Returns the value of the first name entry. The list must hold at least one entry, otherwise
     * get(0) throws.
     */
    private String getIngredientName(List<Name_> names) {
        List <Name_> outList = names;
        Name_ list = outList.get(0);
        String valueArrayList = list.getValue();

        return valueArrayList;
    }

    /**
     * Copies each ingredient's first name, amount and CO2 value, in input order, into the
     * parcelable list handed to the detail screen.
     */
    private ArrayList<CarbonFootPrintIngredientData> toCarbonIngredients(List<Ingredient> ingredientList) {
        final int size = ingredientList.size();
        final ArrayList<CarbonFootPrintIngredientData> carbonIngredientList = new ArrayList<>(size);
        for (int i=0; i<size; i++) {
            CarbonFootPrintIngredientData carbonFootPrintIngredientData = new CarbonFootPrintIngredientData();
            carbonFootPrintIngredientData.setIngredientName(getIngredientName(ingredientList.get(i).getNames()));
            carbonFootPrintIngredientData.setAmount(ingredientList.get(i).getAmount());
            carbonFootPrintIngredientData.setCo2Value(ingredientList.get(i).getCo2Value());
            carbonIngredientList.add(i, carbonFootPrintIngredientData);
        }
        return carbonIngredientList;
    }

    /**
     * Returns the EANs the user already voted for in the CO2 feature.
     */
    public Set<String> getCo2VotedIds() {
        // Falls back to a new empty set when nothing is stored. Otherwise the returned set is the
        // instance SharedPreferences hands out, which saveCo2Vote copies before changing.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return defaultSharedPreferences.getStringSet("is_co2_feature_voted", new HashSet<String>());
    }

    /**
     * Cloud image for a rating letter: A green, B orange, C through F pink, any other letter grey.
     * A null rating throws, since a switch on a String dereferences it.
     */
    private Drawable getCarbonRatingDrawable(String resultRating) {
        switch (resultRating) {
            case "A":
                return getResources().getDrawable(R.drawable.greencloud);
            case "B":
                return getResources().getDrawable(R.drawable.orange);
            case "C":
                return getResources().getDrawable(R.drawable.pink);
            case "D":
                return getResources().getDrawable(R.drawable.pink);
            case "E":
                return getResources().getDrawable(R.drawable.pink);
            case "F":
                return getResources().getDrawable(R.drawable.pink);
            default:
                return getResources().getDrawable(R.drawable.grey);
        }
    }

    /**
     * Sets the rating text color and returns the matching label: A is very good, B good, and C to
     * F critical. Any other value leaves the color unchanged and is returned as it is, so "X"
     * shows "X".
     */
    private String styleCarbonRating(String result, TextView carbonRatingTxt) {
        switch (result) {
            case "A":
                carbonRatingTxt.setTextColor(Color.parseColor("#32D382"));
                return getResources().getString(R.string.cf_rating_very_good);
            case "B":
                carbonRatingTxt.setTextColor(Color.parseColor("#FF9142"));
                return getResources().getString(R.string.cf_rating_good);
            case "C":
                carbonRatingTxt.setTextColor(Color.parseColor("#FF6666"));
                return getResources().getString(R.string.cf_rating_critical);
            case "D":
                carbonRatingTxt.setTextColor(Color.parseColor("#FF6666"));
                return getResources().getString(R.string.cf_rating_critical);
            case "E":
                carbonRatingTxt.setTextColor(Color.parseColor("#FF6666"));
                return getResources().getString(R.string.cf_rating_critical);
            case "F":
                carbonRatingTxt.setTextColor(Color.parseColor("#FF6666"));
                return getResources().getString(R.string.cf_rating_critical);

            default:
                break;
        }
        return result;
    }

    /**
     * Makes the carbon card open the detail screen with the CO2 value, its label, the verified
     * flag and the ingredient list. Before that, the click logs carbonDetailsOpened to both
     * analytics sinks.
     */
    private void setCarbonDetailsClick(final Product product, ViewGroup carbonFootContainer, final Class<?> activityClass, final long co2Value, final String co2ValueText, final ArrayList<CarbonFootPrintIngredientData> carbonFootPrintIngredientData, final boolean verified) {
        carbonFootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) {
                    final HashMap<String, Object> args = new HashMap<>();
                    args.put("ean", product.ean);
                    args.put("product_id", product.id);

                    final String category = getCategorySegment(product.rootCatName);
                    if (category != null) {
                        args.put("product_category", category);
                    } else {
                        args.put("product_category", product.categoryId);
                    }

                    analytics.logEvent("carbonDetailsOpened", args);
                }
                app.logEventWithParams("carbonDetailsOpened", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId));
                Intent intent = new Intent(ProductActivity.this, activityClass);
                intent.putExtra("CO2_value", co2Value);
                intent.putExtra("CO2_value_text", co2ValueText);
                intent.putExtra("is_co2_data_verified", verified);

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("INGREDIENT_LIST", carbonFootPrintIngredientData);
                intent.putExtras(bundle);


                startActivity(intent);
            }
        });
    }

    /**
     * Replaces any earlier click listener on the container, so the card opens the given screen
     * without extras.
     */
    private void setOpenActivityOnClick(ViewGroup carbonFootContainer, final Class<?> cfActivity) {
        carbonFootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductActivity.this, cfActivity);
                startActivity(intent);

            }
        });

    }


    /**
     * Shows the no-carbon-data state with a vote button. The voted state comes from preferences:
     * an EAN already voted for shows the thanks text and a grey, non-clickable button. A click
     * switches to that state at once, stores the vote and logs carbonFeatureVoted. The card itself
     * opens the not-available explanation.
     */
    private void showCarbonVoteButton(final Product product, ViewGroup carbonFootContainer, LinearLayout caseLayout, final Button carbonVoteBtn, final TextView dataNotAvailableTxt, final TextView voteThanksTxt, ImageView cloudImg) {
        cornerCaseLayout.setVisibility(View.VISIBLE);
        caseLayout.setVisibility(View.VISIBLE);
        cloudImg.setVisibility(View.VISIBLE);
        dataNotAvailableTxt.setVisibility(View.VISIBLE);
        carbonVoteBtn.setVisibility(View.VISIBLE);

        co2VotedIds = getCo2VotedIds();
        if (co2VotedIds.contains(String.valueOf(product.ean))) {
            dataNotAvailableTxt.setVisibility(View.GONE);
            voteThanksTxt.setVisibility(View.VISIBLE);
            carbonVoteBtn.setBackground(getDrawable(R.drawable.cf_voting_btn_gray));
            carbonVoteBtn.setClickable(false);
        } else {
            dataNotAvailableTxt.setVisibility(View.VISIBLE);
            voteThanksTxt.setVisibility(View.GONE);
            carbonVoteBtn.setBackground(getDrawable(R.drawable.cf_voting_btn_blue));
            carbonVoteBtn.setClickable(true);
        }
        carbonVoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataNotAvailableTxt.setVisibility(View.GONE);
                voteThanksTxt.setVisibility(View.VISIBLE);
                carbonVoteBtn.setBackground(getDrawable(R.drawable.cf_voting_btn_gray));
                carbonVoteBtn.setClickable(false);

                saveCo2Vote(product.ean);

                if (analytics != null) {
                    final HashMap<String, Object> args = new HashMap<>();
                    args.put("ean", product.ean);
                    args.put("product_id", product.id);

                    final String category = getCategorySegment(product.rootCatName);
                    if (category != null) {
                        args.put("product_category", category);
                    } else {
                        args.put("product_category", product.categoryId);
                    }

                    analytics.logEvent("carbonFeatureVoted", args);
                }

                app.logEventWithParams("carbonFeatureVoted", "product_ean_id", productEanId, "category_id",  String.valueOf(product.categoryId));
            }
        });

        setOpenActivityOnClick(carbonFootContainer, CarbonFootPrintDataNotAvailableDetailActivity.class);
    }

    /**
     * Loads carbon data on AsyncTask's default executor. Only a ServiceException is routed back,
     * as onCo2DataNetworkError on the main thread; the other callbacks come from
     * loadCarbonFootprint itself. Without productApi nothing loads and the listener is never
     * called.
     */
    private void fetchCo2Data(final long ean, final int version, final Co2DataListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (productApi != null) {
                        productApi.loadCarbonFootprint(ean, version, listener);
                    }
                } catch (ServiceException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCo2DataNetworkError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the regular carbon case. Without a CO2 result the layouts are shown empty and no click
     * listener is set. Example: value 250 with rating "A" shows "250g CO₂e", the very-good label
     * in green and the green cloud.
     */
    private void showCarbonFootPrint(Product product, CarbonFootPrint carbonFootPrint, ViewGroup carbonFootContainer) {
        final LinearLayout regularCaseLayout = (LinearLayout) this.carbonFootContainer.findViewById(R.id.regular_case_layout);

        TextView carbonRatingTxt = (TextView) this.carbonFootContainer.findViewById(R.id.cf_rating_txt);
        TextView carbonValue = (TextView) this.carbonFootContainer.findViewById(R.id.cf_rating_Value);
        ImageView carbonRatingImg = (ImageView) this.carbonFootContainer.findViewById(R.id.cf_rating_img);

        LinearLayout regularCaseTitle = (LinearLayout) this.carbonFootContainer.findViewById(R.id.cf_title_regular_case);
        regularCaseLayout.setVisibility(View.VISIBLE);
        regularCaseTitle.setVisibility(View.VISIBLE);

        if (carbonFootPrint.getCo2Result() != null) {
            final long co2Value = carbonFootPrint.getCo2Result().getCo2Value();
            carbonValue.setText(co2Value + "g CO\u2082e");
            String co2ValueText = styleCarbonRating(carbonFootPrint.getCo2Result().getRating(), carbonRatingTxt);
            carbonRatingTxt.setText(co2ValueText);
            carbonRatingImg.setImageDrawable(getCarbonRatingDrawable(carbonFootPrint.getCo2Result().getRating()));
            final ArrayList<CarbonFootPrintIngredientData> carbonFootPrintIngredientData = toCarbonIngredients(carbonFootPrint.getCo2Result().getIngredients());
            final boolean verified = carbonFootPrint.getCo2Result().isVerified();
            setCarbonDetailsClick(product, carbonFootContainer, CarbonFootPrintDetailActivity.class, co2Value, co2ValueText, carbonFootPrintIngredientData, verified);
        }

    }

    /**
     * Tells local listeners of refresh_page that products of this category changed. Skipped when
     * the screen was not opened from a category.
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
     * When the product has traffic-light data, shows four rows in fixed order: fat, saturated fat,
     * sugar, salt. Returns the container, or null with the container hidden.
     */
    private ViewGroup showTrafficLights(Product product) {
        ViewGroup trafficLightContainer = (ViewGroup) findViewById(R.id.traffic_light_container);
        ViewGroup trafficLightList = (ViewGroup) trafficLightContainer.findViewById(R.id.ui_list);
        trafficLightList.removeAllViews();
        if (product.trafficLight != null) {
            trafficLightContainer.setVisibility(View.VISIBLE);
            addTrafficLightItem(product, trafficLightList, "fat", this.getString(R.string.product_fat));
            addTrafficLightItem(product, trafficLightList, "saturatedFat",this.getString(R.string.product_saturated_fat));
            addTrafficLightItem(product, trafficLightList, "sugar", this.getString(R.string.product_sugar));
            addTrafficLightItem(product, trafficLightList, "salt", this.getString(R.string.product_salt));

            return trafficLightContainer;
        } else {
            trafficLightContainer.setVisibility(View.GONE);
            return null;
        }
    }

    /**
     * Builds one traffic-light row from the product's JSON entry for prop. A missing entry gives
     * the missing text, a plain circle and "? g".
     */
    private void addTrafficLightItem(Product product, ViewGroup trafficLightList, String prop, String name) {
        LayoutInflater inflater = getLayoutInflater();
        final View summaryLine = inflater.inflate(R.layout.traffic_light_item, trafficLightList, false);

        JSONObject obj = null;
        if (product.trafficLight.hasKey(prop)) {
                obj = product.trafficLight.getJSONObject(prop);
        }

        String desc;
        int iconId = 0;
        ImageView icon = (ImageView) summaryLine.findViewById(R.id.icon);
        if (obj != null && obj.hasKey("desc")) {
            desc = obj.getString("desc");
            // The description "gering" selects the green ingredient icon and the green rating
            // color; the JSON color is then ignored.
            if (desc.equals("gering")) {
                iconId =  R.drawable.ic_ingredient_green;
            }
        } else {
            desc = this.getString(R.string.missing);
        }

        int color = -10066330;
        // Non-green rows tint the circle with the JSON color, mapped through RatingColorUtils.
        // Without a color key the plain circle is shown and the text keeps the default color set
        // just above.
        if (iconId != R.drawable.ic_ingredient_green) {
            if (obj != null && obj.hasKey("color")) {
                color = RatingColorUtils.toColor(obj.getInt("color"));
                Drawable cir = resources.getDrawable(R.drawable.rating_circle_700_900);
                if (cir != null) {
                    cir.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
                icon.setImageDrawable(cir);
            } else {
                icon.setImageResource(R.drawable.rating_circle_700_900);
            }
        } else {
            icon.setImageResource(iconId);
            color = resources.getColor(R.color.rating_green);
        }
        TextView text1 = (TextView) summaryLine.findViewById(R.id.text1);
        text1.setText(desc);
        text1.setTextColor(color);

        TextView text2 = (TextView) summaryLine.findViewById(R.id.text2);
        text2.setText(name);

        String valueText;
        if (obj != null && obj.hasKey("value")) {
            double value = obj.getDouble("value");
            // Amounts below 0.05 show "0 g", amounts below 9.5 one decimal, larger amounts none.
            // For example 0.03 gives "0 g", 3.24 gives "3.2 g" and 12.6 gives "13 g", with the
            // decimal separator taken from the default locale.
            if (value < 0.05) {
                valueText = "0 g";
            } else if (value < 9.5){
                valueText = String.format("%.1f g", value);
            } else {
                valueText = String.format("%.0f g", value);
            }
        } else {
            valueText = "? g";
        }
        TextView txtValue = (TextView) summaryLine.findViewById(R.id.value);
        txtValue.setText(valueText);


        trafficLightList.addView(summaryLine);
    }

    /**
     * Shows the alternatives slider in one of four sections, chosen by kind id. The previous
     * fragment is removed and all four sections hidden first, so at most one section is visible
     * afterwards.
     */
    private void showAlternatives(Product product) {
        if (alternativesFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(alternativesFragment);
            transaction.commit();
            alternativesFragment = null;
        }

        int containerId = R.id.alternatives_ingredient_container;
        int contentId;

        findViewById(R.id.alternatives_ingredient_container).setVisibility(View.GONE);
        findViewById(R.id.alternatives_nutrition_container).setVisibility(View.GONE);
        findViewById(R.id.alternatives_allergies_container).setVisibility(View.GONE);
        findViewById(R.id.alternatives_other_container).setVisibility(View.GONE);

        // In offline mode or offline fallback, the product's alternative list is replaced in place
        // by its cached subset. That subset is null when nothing is cached, and then no section is
        // shown.
        if (app.isOfflineMode() || app.isOfflineFallback()) {
            // keep only alternatives that are available offline
            AlternativeProducts alternatives = this.product.alternativeProducts;
            if (alternatives != null) {
                List <Product> alternativeProducts = alternatives.productList;
                if (alternativeProducts != null) {
                    List<Product> filteredProducts = filterOfflineProducts(alternativeProducts);
                    alternatives.productList = filteredProducts;
                }
            }
        }

        AlternativeProducts alternatives = this.product.alternativeProducts;
        if (alternatives != null) {
            int myAlternativeKindId = alternatives.kindId;
            // Kind ids 2 to 7 use the ingredient section, 8 to 10 nutrition, 11 to 13 allergies,
            // and any other non-zero id the other section. A kind id of 0 or a null list shows
            // nothing.
            if (myAlternativeKindId != 0 && alternatives.productList != null) {
                // show appropriate section
                switch (myAlternativeKindId) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        contentId = R.id.alternatives_ingredient_content;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        containerId = R.id.alternatives_nutrition_container;
                        contentId = R.id.alternatives_nutrition_content;
                        break;
                    case 11:
                    case 12:
                    case 13:
                        containerId = R.id.alternatives_allergies_container;
                        contentId = R.id.alternatives_allergies_content;
                        break;
                    default:
                        containerId = R.id.alternatives_other_container;
                        contentId = R.id.alternatives_other_content;
                        break;
                }

                findViewById(containerId).setVisibility(View.VISIBLE);

                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                HashMap<String, String> gaParams = new HashMap<>();
                gaParams.put("product_ean_id", productEanId);
                gaParams.put("category_id", String.valueOf(this.product.categoryId));
                gaParams.put("category_name", this.product.categoryName);

                // The slider gets the product's alternatives plus analytics parameters (the EAN-id
                // key and the category), and is marked as launched from the product screen.
                alternativesFragment = ProductSliderFragment.newInstance(product.alternativeProducts, gaParams, ProductSliderFragment.LaunchSource.PRODUCT);
                transaction.replace(contentId, alternativesFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Keeps only alternatives present in the offline store. Three alternatives with one cached
     * return a list of one; none cached returns null. A null or empty input comes back unchanged.
     */
    private List<Product> filterOfflineProducts(List<Product> products) {
        if (products != null && !products.isEmpty()) {
            List<Product> offlineProducts = new ArrayList<>();
            OfflineProductStore offlineProductStore = new OfflineProductStore(this);
            Iterator<Product> iterator = products.iterator();
            while (iterator.hasNext()) {
                Product alternative = iterator.next();
                if (offlineProductStore.hasProduct(alternative.id)) {
                    offlineProducts.add(alternative);
                }
            }
            if (offlineProducts.isEmpty()) {
                return null;
            }
            return offlineProducts;
        }
        return products;
    }


    /**
     * Shows the label summary sorted by score when the product has labels. Returns the container,
     * or null with the container hidden for a null or empty array.
     */
    private ViewGroup showLabels(Product product) {
        ViewGroup labelsContainer = (ViewGroup) findViewById(R.id.labels_container);
            ViewGroup labelsList = (ViewGroup) labelsContainer.findViewById(R.id.ui_list);

        if (product.labelSummary != null && product.labelSummary.length > 0) {
            labelsContainer.setVisibility(View.VISIBLE);
            List<Label> labelsSummaryList = new ArrayList<>();
            labelsSummaryList.addAll(Arrays.asList(product.labelSummary));
            IngredientListUtils.sortByScore(labelsSummaryList);
            addLabelItems(R.layout.label_summary_item, labelsSummaryList, labelsList);

            // A single label opens its detail screen directly; two or more open the list.
            if (labelsSummaryList.size() == 1) {
                setOpenActivityWithExtras(labelsContainer, LabelDetailActivity.class);
            } else {
                setOpenActivityWithExtras(labelsContainer, LabelsActivity.class);
            }

            return labelsContainer;
        } else {
            labelsContainer.setVisibility(View.GONE);
            return null;
        }

    }

    /**
     * Clears the list, then adds one row per label with a score icon and the label name, in list
     * order.
     */
    private void addLabelItems(int layoutId, List<Label> labelsSummaryList, ViewGroup ratingList) {
        ratingList.removeAllViews();
        for (final Label label : labelsSummaryList) {
            LayoutInflater inflater = getLayoutInflater();
            final View summaryLine = inflater.inflate(layoutId, ratingList, false);

            ImageView icon = (ImageView) summaryLine.findViewById(R.id.icon);
            icon.setImageResource(IngredientListUtils.getRatingIcon(label.score));
            TextView text = (TextView) summaryLine.findViewById(R.id.text_title);
            text.setText(label.name);
            ratingList.addView(summaryLine);
        }

    }

    /**
     * Merges the general rating summary with the hormone, palm-oil, fish, nanoparticle and polymer
     * summaries into one list sorted by score. The container is hidden and null returned only when
     * all six are null.
     */
    private ViewGroup showIngredients(final Product product) {
        ViewGroup ingredientsContainer = (ViewGroup) findViewById(R.id.ingredients_container);
            ViewGroup ingredientsTitle = (ViewGroup) findViewById(R.id.ingredients_title_container);
            ViewGroup ingredientsList = (ViewGroup) findViewById(R.id.ingredients_list);

        if (product.ratingSummaryList ==null && product.hormoneSummary == null && product.palmOilSummary == null && product.fishSummary == null && product.nanoParticlesSummary == null && product.polymerSummary == null) {
            ingredientsContainer.setVisibility(View.GONE);
            return null;
        } else {
            List<Rating> ratingsSummaryList = new ArrayList<>();
            ingredientsContainer.setVisibility(View.VISIBLE);
            if (product.ratingSummaryList != null) {
                for (Rating rating : product.ratingSummaryList) {
                    // Sources are lowercased in place, on the product's own Rating objects.
                    String source = rating.source;
                    if (source != null) {
                        rating.source = source.toLowerCase();
                    }
                }
                ratingsSummaryList.addAll(Arrays.asList(product.ratingSummaryList));
            }

            // Each special summary gets a type and, when its source is missing, a default source
            // string before it joins the list. This changes the product's own objects.
            if (product.hormoneSummary != null) {
                product.hormoneSummary.type = "hormone";
                if (product.hormoneSummary.source == null) {
                    product.hormoneSummary.source = "bund";
                }
                ratingsSummaryList.add(product.hormoneSummary);
            }

            if (product.palmOilSummary != null) {
                product.palmOilSummary.type = "palmoil";
                if (product.palmOilSummary.source == null) {
                    product.palmOilSummary.source = "greenpeace";
                }
                ratingsSummaryList.add(product.palmOilSummary);
            }

            if (product.fishSummary != null) {
                for (final Rating rating : product.fishSummary) {
                    rating.type = "fish";
                    if (rating.source == null) {
                        rating.source = "greenpeace";
                    }
                }
                // Fish ratings collapse into one row per score. Scores 300, 300 and 700 give a 300
                // row with count 2 and a 700 row with count 1.
                ratingsSummaryList.addAll(mergeRatingsByScore(Arrays.asList(product.fishSummary)));
            }

            if (product.nanoParticlesSummary != null) {
                product.nanoParticlesSummary.type = "nanoparticles";
                if (product.nanoParticlesSummary.source == null) {
                    product.nanoParticlesSummary.source = "bund";
                }
                // Nanoparticle data gets its type in every region, but it is listed only outside
                // the US.
                if (!BaseActivity.isUS()) {
                    ratingsSummaryList.add(product.nanoParticlesSummary);
                }
            }

            if (product.polymerSummary != null) {
                product.polymerSummary.type = "polymer";
                final Detail[] datasources = product.polymerSummary.datasources;
                ratingsSummaryList.add(product.polymerSummary);
            }

            // Sorting comes after merging because mergeRatingsByScore returns its rows in HashMap
            // order.
            IngredientListUtils.sortByScore(ratingsSummaryList);
            showRatingSummaries(ratingsSummaryList, ingredientsList);

            setOpenActivityWithExtras(ingredientsContainer, IngredientsActivity.class);
            return ingredientsContainer;
        }
    }

    /**
     * Renders one row per rating with a score icon, colored text and a count. A count of 0 leaves
     * the count text empty.
     */
    private void showRatingSummaries(List<Rating> ratingsSummaryList, ViewGroup ratingList) {
        ratingList.removeAllViews();
        for (final Rating rating : ratingsSummaryList) {
            LayoutInflater inflater = getLayoutInflater();
            final View summaryLine = inflater.inflate(R.layout.ingredient_summary_item, ratingList, false);

            ImageView icon = (ImageView) summaryLine.findViewById(R.id.icon);
            icon.setImageResource(IngredientListUtils.getRatingIcon(rating.score));

            TextView count = (TextView) summaryLine.findViewById(R.id.text_count);
            int ratingCount = rating.count;
            if (ratingCount == 0) {
                count.setText("");
            } else {
                count.setText(String.format("%d", ratingCount));
                count.setTextColor(IngredientListUtils.getRatingColor(rating.score, BaseActivity.app));
            }

            TextView text = (TextView) summaryLine.findViewById(R.id.text_title);
            text.setText(rating.text);
            text.setTextColor(IngredientListUtils.getRatingColor(rating.score, BaseActivity.app));


            ratingList.addView(summaryLine);
        }

    }

    /**
     * Groups ratings by score into new Rating objects. Each object's count is the number of inputs
     * with that score, and its text is the ratingText of the last input seen. The result follows
     * HashMap order, not input order.
     */
    private static ArrayList<Rating> mergeRatingsByScore(List<Rating> ratings) {
        final Map<Integer, Rating> scoreMap = new HashMap<Integer, Rating>();

        for (Rating rating : ratings) {
            Rating scoreRating = scoreMap.get(rating.score);
            if (scoreRating == null) {
                scoreRating = new Rating();
                scoreRating.count = 0;
            }
            scoreRating.text = rating.ratingText;
            scoreRating.score = rating.score;
            scoreRating.count++;

            scoreMap.put(scoreRating.score, scoreRating);
        }

        final ArrayList<Rating> returnList = new ArrayList<Rating>();
        returnList.addAll(scoreMap.values());
        return returnList;
    }

    /**
     * On click, opens the given screen with a copy of the product, read at click time, plus string
     * extras given as alternating keys and values. Pairs must be complete: an odd count throws
     * ArrayIndexOutOfBoundsException when clicked. With no pairs, the varargs array is empty
     * rather than null.
     */
    private void setOpenActivityWithExtras(ViewGroup trafficLightContainer, final Class<?> activityClass, final String... keysAndValues) {

        trafficLightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductActivity.this, activityClass);
                intent.putExtra("product", product.duplicate());
                if (keysAndValues != null) {
                    for (int i=0; i<keysAndValues.length; i+=2) {
                        final String key = keysAndValues[i];
                        final String value = keysAndValues[i+1];
                        intent.putExtra(key, value);
                    }
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the second segment of a slash-separated root category path.
     */
    private String getCategorySegment(String rootCatName) {
        if (rootCatName == null) {
            return null;
        } else {
            // Without a slash the whole name is returned. Examples: "Food/Drinks/Juice" gives
            // "Drinks", "Food/Drinks" gives "Drinks", "Food" gives "Food", and "Food/" gives an
            // empty string.
            int start = rootCatName.indexOf("/");
            if (start == -1) {
                return rootCatName;
            } else {
                start += 1;
                int end = rootCatName.indexOf("/", start);
                return rootCatName.substring(start, (end != -1) ? end : rootCatName.length());
            }
        }
    }



    /**
     * Steps of the in-page rating prompt; handleRatingYes and handleRatingNo move between them,
     * and updateRatingPrompt labels each step.
     */
    enum RatingStep {
        Initial,
        AskAppStore,
        AskFeedback,
        AskRecommend,
    }

    /**
     * Stores rated_once and resets visited_products to 0 in the app's named preferences file. On
     * later screens, initRatingCounter reads rated_once and starts the prompt at AskRecommend.
     */
    private void saveRatedOnce() {
        SharedPreferences sp = getSharedPreferences("Codecheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("visited_products", 0);
        editor.putBoolean("rated_once", true);
        editor.apply();
    }

    /**
     * Stores recommended_once and resets visited_products to 0 in the same preferences file as
     * saveRatedOnce.
     */
    private void saveRecommendedOnce() {
        SharedPreferences sp = getSharedPreferences("Codecheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("visited_products", 0);
        editor.putBoolean("recommended_once", true);
        editor.apply();
    }

    /**
     * Current alternatives slider. It is removed before a new one is added, so reloads do not
     * stack fragments.
     */
    private ProductSliderFragment alternativesFragment;

    /**
     * Sends eanId through ApiService.addComment for the shown product; while another job runs, it
     * returns without any feedback. The visible add button's image is hidden and the progress
     * indicator shown until getNewCommentObserver finishes.
     */
    public void loadProductByCode(final String eanId) {
        if (subscription != null) {
            return;
        }
        // The pro button is chosen when it is visible; hideStatementProgress repeats the same test
        // to restore the same button's image.
        final boolean isPro = (addProButton.getVisibility() == View.VISIBLE);
        (isPro ? addProButton : addConButton).setAlpha(0);
        progressIndicator.setVisibility(View.VISIBLE);
        cancelProductLoad();
        subscription = createProductFromCode(product, eanId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getNewCommentObserver());
    }

    /**
     * onNext redraws the comments with the new one. Completion and error both release the job,
     * dismiss the please-wait toast and restore the add button. An error also shows a toast with
     * the localized cause and writes a log entry.
     */
    private Observer<Product> getNewCommentObserver() {
        return new Observer<Product>() {
            @Override
            public void onNext(Product product) {
                onCommentAdded(product);
            }

            @Override
            public void onCompleted() {
                cancelProductLoad();
                dismissPleaseWaitToast();
                hideStatementProgress();
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                cancelProductLoad();
                dismissPleaseWaitToast();
                hideStatementProgress();
                Toast.makeText(ProductActivity.this, String.format("Der Vor-/Nachteil konnte nicht gespeichert werden.\nUrsache: %s", throwable.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, "getNewCommentObserver.onError: ", throwable);

            }
        };
    }

    private void hideStatementProgress() {
        final boolean isPro = (addProButton.getVisibility() == View.VISIBLE);
        (isPro ? addProButton : addConButton).setAlpha(255);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * A serialized product in the intent is used as it is, together with its alternative kind.
     * Otherwise a placeholder with empty name and subtitle is built. Its id comes from the
     * deep-link data, looked up first with the intent and then without. An id of 0 or below leaves
     * the placeholder's default id.
     */
    protected Product createProductFromIntent() {
        Product product = (Product) getIntent().getSerializableExtra("product");
        if (product != null) {
            alternativeKindId = getIntent().getIntExtra("alternativeKindId", 0);
            return product;
        }
        product = new Product();
        product.name = "";
        product.subtitle = "";
        long productId = getDirectSchemeOpenId("product", getIntent());
        if(productId == 0){
            productId = this.getDirectSchemeOpenId("product");
        }
        if (productId > 0) {
            product.id = productId;
        }
        // Only the placeholder path reads preventInterstitial. onCreate sets the flag to true just
        // before calling this method, so here the extra has the final say.
        this.setCanShowInterstitial(!getIntent().getBooleanExtra("preventInterstitial", false));
        return product;
    }

    @Override
    protected void scrollToBottom() {
        // Scrolls so the bottom of the content meets the bottom of the viewport. Content of 3000
        // px in an 1800 px viewport scrolls to 1200; content shorter than the viewport scrolls to
        // 0.
        scrollView.smoothScrollTo(0, Math.max(mainContainer.getHeight() - scrollView.getHeight(), 0));
    }

    /**
     * Shows the loading view and cancels the personalization timer and any running job, including
     * a vote or a comment submission, then loads the product. The second observeOn wins, so the
     * observer runs on the main thread.
     */
    protected void loadProduct() {
        loadingView.setVisibility(View.VISIBLE);
        reloadContainer.setVisibility(View.GONE);
        cancelPersonalizationTask();
        cancelProductLoad();
        subscription = createLoadProductObservable(this.product, this.alternativeKindId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createProductObserver());
    }

    /**
     * Runs addComment on the subscribing io thread and emits the same Product object it was given.
     * A throwable raised inside call reaches the observer's onError, because RxJava routes
     * throwables from OnSubscribe there.
     */
    private Observable<Product> createProductFromCode(final Product product, final String eanId) {
        return Observable.create(new Observable.OnSubscribe<Product>() {
            @Override
            public void call(Subscriber<? super Product> subscriber) {
                ApiService service = new ApiService(BaseActivity.app.getApiClient());
                service.addComment(product, eanId);
                subscriber.onNext(product);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Fills the given Product in place: kind 0 loads plain details, and any other kind loads
     * details with alternatives of that kind. The long constant is the same value that onStart and
     * onActivityResult pass to hasDetails.
     */
    private Observable<Product> createLoadProductObservable(final Product product, final int alternativeKind) {
        return Observable.create(new Observable.OnSubscribe<Product>() {
            @Override
            public void call(Subscriber<? super Product> subscriber) {
                ApiService service = new ApiService(BaseActivity.app.getApiClient());
                if (alternativeKind == 0) {
                    service.loadProduct(product, 37510851841L);
                } else {
                    service.loadProductWithAlternatives(product, 37510851841L, alternativeKind);
                }

                subscriber.onNext(product);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Sends the vote and then emits the product, so the observer can redraw the comments from it.
     */
    private Observable<Product> createCommentVoteObservable(final Product product, final Comment comment, final boolean direction) {
        return Observable.create(new Observable.OnSubscribe<Product>() {
            @Override
            public void call(Subscriber<? super Product> subscriber) {
                ApiService service = new ApiService(BaseActivity.app.getApiClient());
                service.voteComment(product, comment, direction);
                subscriber.onNext(product);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Handles a finished load: binds the data, updates the quality-feedback and offer views, logs
     * the view once and starts the carbon-footprint fetch.
     */
    private Observer<Product> createProductObserver() {
        return new Observer<Product>() {
            @Override
            public void onNext(final Product product) {
                // productEanId is the EAN, an underscore, then the id. EAN 4001234567890 with id
                // 42 gives "4001234567890_42".
                final String productId = String.valueOf(product.ean);
                final String eanId = String.valueOf(product.id);
                productEanId = productId.concat("_" + eanId);

                // A successful load ends any offline fallback.
                app.setOfflineFallback(false);

                viewStartDate = new Date();

                bindProduct(product);
                updateQualityFeedbackVisibility();
                showOffers();
                loadingView.setVisibility(View.GONE);

                // Logged only on the first successful load of this activity. The category is the
                // second segment of the root category path or, when there is none, the numeric
                // category id.
                if (analytics != null && !productViewTracked) {
                    final HashMap<String, Object> args = new HashMap<>();
                    args.put("subscription_type", app.getSubscriptionType());
                    args.put("login_method", app.getLoginMethod());

                    final String category = getCategorySegment(ProductActivity.this.product.rootCatName);
                    if (category != null) {
                        args.put("product_category", category);
                    } else {
                        args.put("product_category", ProductActivity.this.product.categoryId);
                    }
                    args.put("product_id", ProductActivity.this.product.id);
                    args.put("product_category_full", ProductActivity.this.product.rootCatName);
                    analytics.logEvent("product_viewed", args);
                    trackProductView(category);
                    trackOcrComplete(category);
                    productViewTracked = true;

                }
                if (app.isCarbonFootprintEnabled()) {
                    fetchCo2Data(ProductActivity.this.product.ean, ProductActivity.this.product.version, new Co2DataListener() {
                        @Override
                        public void onCo2DataReceivedSuccess(final CarbonFootPrint carbonFootPrint) {
                            // A null footprint is treated like missing data and shows the vote
                            // state.
                            if (carbonFootPrint != null) {
                                networkErrorLayout.setVisibility(View.GONE);
                                showCarbonFootPrint(ProductActivity.this.product, carbonFootPrint, carbonFootContainer);
                            } else {
                                networkErrorLayout.setVisibility(View.GONE);
                                showCarbonVoteButton(ProductActivity.this.product, carbonFootContainer, carbonTitleCornerCase, carbonVoteButton, carbonDataNotAvailable, carbonVoteThanksView,carbonCloudImage);
                            }
                        }

                        @Override
                        public void onCo2DataNotAvailable() {
                            networkErrorLayout.setVisibility(View.GONE);
                            showCarbonVoteButton(ProductActivity.this.product, carbonFootContainer, carbonTitleCornerCase, carbonVoteButton, carbonDataNotAvailable, carbonVoteThanksView,carbonCloudImage);
                        }

                        @Override
                        public void onCo2DataNetworkError() {
                            // A network error hides the more-info link and reuses the vote button
                            // with the reload label.
                            carbonMoreInfo.setVisibility(View.GONE);
                            carbonVoteButton.setText(R.string.no_internet_reload);
                            carbonVoteButton.setVisibility(View.VISIBLE);
                            networkErrorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    carbonFootContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompleted() {
                cancelProductLoad();
            }

            @Override
            public void onError(Throwable throwable) {

                // Code 503 switches to the offline fallback and
                // binds the cached copy of the product; when none is cached it opens
                // ServerOverloadActivity and closes this screen. Code 100 binds a cached copy if
                // there is one, without the fallback flag, and hides the loading and reload views.
                // Other service codes leave the views as they are. A non-service error hides the
                // loading view and shows the reload view.
                if (throwable instanceof ServiceException) {
                    switch (((ServiceException) throwable).getErrorCode()) {
                        case 503:
                            app.setOfflineFallback(true);
                            // Without an id from the intent, the shown product's id is used for
                            // the cache lookup and kept for later failures.
                            if (offlineProductId == 0) {
                                offlineProductId = product.id;
                            } else {
                                offlineProductId = offlineProductId;
                            }

                            OfflineProductStore offlineProductStore = new OfflineProductStore(getActivity(), offlineProductId);

                            Product offlineProduct = offlineProductStore.getProduct(offlineProductId);

                            if (offlineProduct != null) {
                                product = offlineProduct;
                                bindProduct(product);
                            } else {
                                Intent intent = new Intent(ProductActivity.this, ServerOverloadActivity.class);
                                intent.putExtra("productID", offlineProductId);
                                intent.putExtra("from_product_activity", true);
                                startActivity(intent);
                                // The overload screen receives the id and a flag naming this
                                // screen as its source. This screen then finishes, so it is not
                                // left behind the overload screen.
                                finish();
                            }

                            break;
                        case 100:
                            app.setOfflineFallback(false);
                            // Code 100 looks up offlineProductId as it stands, which is still 0
                            // when no id came with the intent and no 503 happened before.
                            offlineProductStore = new OfflineProductStore(getActivity(), offlineProductId);
                            offlineProduct = offlineProductStore.getProduct(offlineProductId);
                            if (offlineProduct != null) {
                                product = offlineProduct;
                                bindProduct(product);
                            }

                            cancelProductLoad();
                            loadingView.setVisibility(View.GONE);
                            reloadContainer.setVisibility(View.GONE);

                            if (commentVotePending) {
                                commentVotePending = false;
                            }
                            break;
                    }


                } else {
                    cancelProductLoad();
                    loadingView.setVisibility(View.GONE);
                    reloadContainer.setVisibility(View.VISIBLE);
                }
            }

        };


    }

    /**
     * Completion or error releases the job and the please-wait toast. onNext redraws the comments
     * with preserve=true and discards the returned row, so voting never starts the new-comment
     * animation.
     */
    private Observer<Product> createVoteObserver() {
        return new Observer<Product>() {
            @Override
            public void onCompleted() {
                cancelProductLoad();
                dismissPleaseWaitToast();
            }

            @Override
            public void onError(Throwable ex) {
                cancelProductLoad();
                dismissPleaseWaitToast();
                Toast.makeText(ProductActivity.this, String.format("Die Stimme konnte nicht abgegeben werden.\nUrsache: %s", ex.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, "getVoteObserver.onError: ", ex);
            }

            @Override
            public void onNext(Product product) {
                showComments(product, true);
            }
        };

    }


    /**
     * Makes the product current and redraws every section from it, in page order; each section
     * hides itself when its data is missing. Ads go into slots 0, 1 and 2. The product is added to
     * the recent products on every bind, reloads included.
     */
    private void bindProduct(Product product) {
        this.product = product;

        // The activity's bad-product and favorite flags overwrite the loaded values, so local
        // state survives a reload.
        product.isBadProduct = isBadProductFlag;
        product.isFavorite = isFavorite;
        this.isProductEditable = product.productEditable;
        app.getRecentProducts().add(this.product);
        showWarnings(product);
        bindProductHeader();
        showIngredients(product);

        ViewGroup topAd = (ViewGroup) findViewById(R.id.top_ad_container);
        showAd(topAd, 0, GoogleAdController.AdSlot.ProductMain);

        ratingCount.setText(formatCount(this.product.starRatingCount));
        ratingBar.setRating(this.product.starRating);

        ViewGroup trafficLights = showTrafficLights(product);

        ViewGroup middleAd = (ViewGroup) findViewById(R.id.middle_ad_container);
        showAd(middleAd, 1, GoogleAdController.AdSlot.ProductTop);

        ViewGroup allergies = showAllergies(product);
        if (!BaseActivity.isUS()) {
            ViewGroup labels = showLabels(product);
        }
        showAlternatives(product);


        // A null comment array hides the pros-and-cons block and the helpful label. An empty array
        // keeps the block, and showComments hides only the label.
        if (product.comments == null) {
            prosConsContainer.setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.helpful);
            textView.setVisibility(View.GONE);
        } else {
            View commentsData = showComments(product, false);
        }

        ViewGroup bottomAd = (ViewGroup) findViewById(R.id.bottom_ad_container);
        showAd(bottomAd, 2, GoogleAdController.AdSlot.ProductMiddle);

        // Related news is skipped in offline mode.
        if (!app.isOfflineMode()) {
            showRelatedNews(this.product);
        }

        // bit 1: user filter is on, bit 2: product contains the ingredient
        int glutenFlag = 0;
        // Example: a filter that is on with a product free of gluten gives 1, a filter that is off
        // with gluten gives 2, and both gives 3; 0 logs nothing. Lactose, vegan and veggie follow
        // the same scheme.
        if (app.getApiClient().isGlutenFilterOn()) {
            glutenFlag |= 1;
        }
        if (this.product.containsGluten()) {
            glutenFlag |= 2;
        }
        if (glutenFlag > 0) {
            app.trackEvent("product", "gluten", String.format("%d", glutenFlag), -1L);
        }

        int lactoseFlag = 0;
        if (app.getApiClient().isLactoseFilterOn()) {
            lactoseFlag |= 1;
        }
        if (this.product.containsLactose()) {
            lactoseFlag |= 2;
        }
        if (lactoseFlag > 0) {
            app.trackEvent("product", "lactose", String.format("%d", lactoseFlag), -1L);
        }

        int veganFlag = 0;
        if (app.getApiClient().isVeganFilterOn()) {
            veganFlag |= 1;
        }
        if (this.product.notVegan()) {
            veganFlag |= 2;
        }
        if (veganFlag > 0) {
            app.trackEvent("product", "vegan", String.format("%d", veganFlag), -1L);
        }

        int veggieFlag = 0;
        if (app.getApiClient().isVeggieFilterOn()) {
            veggieFlag |= 1;
        }
        if (this.product.notVeggie()) {
            veggieFlag |= 2;
        }
        if (veggieFlag > 0) {
            app.trackEvent("product", "veggie", String.format("%d", veggieFlag), -1L);
        }
    }

    /**
     * Shows the warning header for a known user when the badge has a gluten, lactose, vegan or
     * veggie score, or the product has warnings. Otherwise, and whenever there is no user, it
     * hides the divider and the why icon and leaves the container's visibility as it was.
     */
    private void showWarnings(Product product) {
        View divider = findViewById(R.id.warning_container_divider);
        ImageView whyIcon = (ImageView) findViewById(R.id.warning_why_ic);
        if (SessionManager.getInstance().getUser() != null) {
            if (product.badge == null) {
                JSONObject warnings = product.warnings;
                if (warnings == null || warnings.length() <= 0) {
                    divider.setVisibility(View.GONE);
                    whyIcon.setVisibility(View.GONE);
                    return;
                }
            }
            TextView warningText = (TextView) findViewById(R.id.warning_text);
            JSONObject badge = product.badge;
            if (badge == null || !badge.hasKey("glutenScore") && !product.badge.hasKey("lactoseScore")
                    && !product.badge.hasKey("veganScore") && !product.badge.hasKey("veggieScore")) {
                JSONObject warnings = product.warnings;
                if (warnings == null || warnings.length() <= 0) {
                    divider.setVisibility(View.GONE);
                    whyIcon.setVisibility(View.GONE);
                    return;
                }
            }

            // The shown level is the highest among all warning values and the four badge scores.
            // Warnings of 300 and 600 with a gluten score of 800 give 800. Text, color and icon
            // all follow this maximum.
            int maxWarning = 0;
            JSONObject warnings = product.warnings;
            if (warnings != null && warnings.length() > 0) {
                for (String key : product.warnings.getKeys()) {
                    int value = product.warnings.getInt(key);
                    if (value > maxWarning) {
                        maxWarning = value;
                    }
                }
            }
            warningContainer.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            ImageView warningSign = (ImageView) findViewById(R.id.warning_sign);
            ((TextView) findViewById(R.id.warning_why)).setText(R.string.warning_product_head_why);

            int veganScore = 0;
            int glutenScore = 0;
            int lactoseScore = 0;
            int veggieScore = 0;
            if (product.badge != null) {
                veganScore = product.badge.optInt("veganScore", 0);
                glutenScore = product.badge.optInt("glutenScore", 0);
                lactoseScore = product.badge.optInt("lactoseScore", 0);
                veggieScore = product.badge.optInt("veggieScore", 0);
            }
            int max = Math.max(maxWarning, Math.max(veggieScore, Math.max(veganScore, Math.max(glutenScore, lactoseScore))));
            warningText.setText(IngredientListUtils.getWarningText(max, resources));
            warningText.setTextColor(IngredientListUtils.getWarningColor(max, BaseActivity.app));
            warningSign.setImageResource(IngredientListUtils.getWarningIcon(max));
            setOpenActivityWithExtras(warningContainer, WarningsActivity.class, "fromPersonalization", "true");
            return;
        }
        divider.setVisibility(View.GONE);
        whyIcon.setVisibility(View.GONE);
    }

    /**
     * Places the banner for a slot into its container unless the user is ad-free. Index 0 shows
     * the line below the ad; other indexes show the line above. The switch-off link leads premium
     * users to the ad-free settings and everyone else to the ad-free intro.
     */
    private void showAd(ViewGroup container, int adSlotIndex, final GoogleAdController.AdSlot adSlot) {
        if (isAddfree()) {
            return;
        }
        if (adSlotIndex==0) {
            container.findViewById(R.id.ad_bottom_line).setVisibility(View.VISIBLE);
        } else {
            container.findViewById(R.id.ad_top_line).setVisibility(View.VISIBLE);
        }
        container.findViewById(R.id.ad_switch_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logScreenEvent("switch_off_ads", "app_screen", "product");
                if (getCodecheckApp().isPremium()) {
                    final Intent intent = new Intent(getActivity(), AdFreeSettingsActivity.class);
                    startActivity(intent);
                } else {
                    final Intent intent = new Intent(getActivity(), AdFreeIntroActivity.class);
                    startActivity(intent);
                }

            }
        });
        ((ViewGroup)container.findViewById(R.id.ad_top_banner)).setVisibility(View.VISIBLE);

        FrameLayout adContainer = getBannerAtIndex(adSlotIndex);

        // An existing banner for the index is reused, otherwise one is created. If creation fails,
        // the container keeps its lines but shows no ad.
        if (adContainer == null) {
            adContainer = createBanner(adSlot);
            if (adContainer == null) {
                return;
            }
        }
        // A banner that already has a parent is not added again, so the calls from both
        // bindProduct and onResume do not duplicate it.
        if (adContainer.getParent() == null) {
            ((ViewGroup) container.findViewById(R.id.view_ad_container)).addView(adContainer);
        }
    }

    /**
     * Reads the system's navigation_bar_height dimension by name; returns 0 when the platform does
     * not define it.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void onMoreInfoButton(View view) {
        moreInfoButton.setImageDrawable(getDrawable(R.drawable.more));
        showMoreInfoOverlay(view);
    }

    /**
     * Shows the more-info overlay as an indefinite snackbar whose content is a custom layout. Each
     * entry runs its action and dismisses the snackbar, and a tap on the empty space just
     * dismisses it. Dismissal sets the more-info icon back to grey.
     */
    private void showMoreInfoOverlay(View target) {
        LinearLayout.LayoutParams lHeader=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        int pixelsFromBottom = getNavigationBarHeight(getApplicationContext());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackLayout.getLayoutParams();
        // The bottom margin is 50 px minus the navigation bar height. With a 126 px bar it is -76,
        // which pulls the overlay down over the bar.
        params.setMargins(0, 0, 0, 0 - pixelsFromBottom + 50);
        snackLayout.setLayoutParams(params);

        snackLayout.setPadding(0,0,0,0);
        snackLayout.setLayoutParams(params);
        LayoutInflater inflater= getLayoutInflater();
        final View addView = inflater.inflate(R.layout.product_more_info_overlay, null);

        addView.findViewById(R.id.snackbar_empty_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSnackbar();
            }
        });
        RelativeLayout prodInfoLayout = (RelativeLayout) addView.findViewById(R.id.view_product_info_layout);
        manufactureDataView = (TextView) addView.findViewById(R.id.manufacture_data);
        if (manufactureDataView != null ) {
            // The text names the data source, which getManufacturerDataLabel picks from the
            // product's user role.
            manufactureDataView.setText(getResources().getString(R.string.manufacture_data) + " " + (getManufacturerDataLabel()));
        }

        prodInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openProductDetail();
               dismissSnackbar();
            }
        });
        TextView improveInfo = (TextView) addView.findViewById(R.id.improve_info);
        improveInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductEdit(v);
                dismissSnackbar();
            }
        });
        TextView profileReport = (TextView) addView.findViewById(R.id.product_report);
        profileReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProductFeedback();
                dismissSnackbar();

            }
        });
        TextView viewRating = (TextView) addView.findViewById(R.id.view_rating_method);

        viewRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMethodologyPage();
                dismissSnackbar();
            }
        });


        snackLayout.addView(addView, lHeader);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));

        // onShown applies the dark background again once the snackbar is on screen.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                moreInfoButton.setImageDrawable(getDrawable(R.drawable.more_grey));
            }

            @Override
            public void onShown(Snackbar snackbar) {
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));
            }
        });
        snackbar.show();

    }

    /**
     * Null-safe; resets the dark background before dismissing.
     */
    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));

            snackbar.dismiss();
        }
    }

    /**
     * Maps the role to a label. Manufacturer and API give manufacturer data. Admin, "1 WS",
     * Scraper and Affiliate give manufacturer and user data. User, any other role and null give
     * user data.
     */
    private String getManufacturerDataLabel() {
        String label;
        String key = product.userRoles;
        if (key != null) {
            switch (key) {
                case "Manufacturer":
                    label = getResources().getString(R.string.manufacture_data1);
                    break;
                case "Admin":
                    label = getResources().getString(R.string.manu_and_user_data);
                    break;
                case "1 WS":
                    label = getResources().getString(R.string.manu_and_user_data);
                    break;
                case "API":
                    label = getResources().getString(R.string.manufacture_data1);
                    break;
                case "Scraper":
                    label = getResources().getString(R.string.manu_and_user_data);
                    break;
                case "Affiliate":
                    label = getResources().getString(R.string.manu_and_user_data);
                    break;
                case "User":
                    label = getResources().getString(R.string.user_data);
                    break;
                default:
                    label = getResources().getString(R.string.user_data);
                    break;
            }
        } else {
            label = getResources().getString(R.string.user_data);
        }
        return label;
    }

    /**
     * Removes the pending hide runnable when one is set, then forgets it.
     */
    private void cancelHideTask() {
        if (hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * Shortens counts for the rating label. Counts below 1000 are unchanged; larger ones become
     * thousands with "k" or millions with "M", truncated by integer division. For example 999
     * gives "999", 1500 gives "1k" and 2345678 gives "2M".
     */
    private String formatCount(int count) {
        if (count < 1000) {
            return "" + count;
        } else {
            final char units[] = {'k', 'M', 'B'};
            final int unit = count < 1000000 ? 0 : count < 1000000000 ? 1 : 2;
            final int factor = (unit == 0) ? 1000 : (unit == 1) ? 1000000 : 1;
            count = count / factor;
            return String.format("%d%c", count, units[unit]);
        }
    }

    /**
     * Opens FeedbackActivity with a prefilled plain-text report built from a resource format. It
     * fills in the report title, the product name and the EAN in parentheses; the EAN part is
     * empty when the EAN is 0.
     */
    private void sendProductFeedback() {
        final String eanInfo = (product.ean == 0 ? "" : "(" + product.ean + ")");
        final Intent intent = new Intent(this, FeedbackActivity.class);
        intent.setType("text/plain");
        final String message = String.format(resources.getString(R.string.product_feedback_report), getResources().getString(R.string.product_report), product.name, eanInfo);

        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
    }

    /**
     * Sets the prompt title and both button labels for the current step.
     */
    @SuppressLint("SetTextI18n")
    private void updateRatingPrompt() {
        final TextView title = (TextView) findViewById(R.id.rating_title);
        final Button btYes = (Button) findViewById(R.id.rating_btn_yes);
        final Button btNo = (Button) findViewById(R.id.rating_btn_no);
        if (ratingStep == RatingStep.Initial) {
            title.setText(getString(R.string.prod_rating_question));
            btYes.setText(getString(R.string.yes));
            btNo.setText(getString(R.string.not_so));
        } else if (ratingStep == RatingStep.AskAppStore) {
            title.setText(getString(R.string.prod_ask_appstore));
            btYes.setText(getString(R.string.yes_sure));
            btNo.setText(getString(R.string.no_thank_you));
        } else if (ratingStep == RatingStep.AskFeedback) {
            title.setText(getString(R.string.prod_ask_feedback));
            btYes.setText(getString(R.string.yes_sure));
            btNo.setText(getString(R.string.no_thank_you));
        } else if (ratingStep == RatingStep.AskRecommend) {
            title.setText(getString(R.string.prod_ask_recommend));
            btYes.setText(getString(R.string.yes));
            btNo.setText(getString(R.string.no));
        }
    }

    /**
     * Shows at most one please-wait toast per 3.6 seconds. While a toast is tracked, further calls
     * return at once. The delayed runnable then clears the tracking so the next call can show a
     * new toast.
     */
    private void showPleaseWaitToast() {
        if (pleaseWaitToast != null) {
            return;
        }
        pleaseWaitToast = Toast.makeText(this, R.string.toast_please_wait, Toast.LENGTH_SHORT);
        pleaseWaitToast.show();
        toastRunnable = new Runnable() {
            @Override
            public void run() {
                pleaseWaitToast = null;
                toastHandler = null;
                toastRunnable = null;
            }
        };
        toastHandler = new Handler();
        toastHandler.postDelayed(toastRunnable, 3600L);
    }

    /**
     * Cancels a tracked toast together with its delayed reset; does nothing when no toast is
     * tracked.
     */
    private void dismissPleaseWaitToast() {
        if (pleaseWaitToast != null) {
            pleaseWaitToast.cancel();
            pleaseWaitToast = null;

            toastHandler.removeCallbacks(toastRunnable);
            toastHandler = null;
            toastRunnable = null;
        }
    }

    /**
     * Destroys the banners at indexes 0 and 1.
     */
    private void destroyAdBanners() {
        destroyBannerAtIndex(0);
        destroyBannerAtIndex(1);
    }

    /**
     * Schedules the personalization dialog 2.5 seconds from now on the main looper, replacing any
     * pending one. A scroll before then cancels it.
     */
    public void schedulePersonalizationDialog() {
        cancelPersonalizationTask();
        if (personalizationHandler == null) {
            personalizationHandler = new Handler(getMainLooper());
        }
        personalizationRunnable = new Runnable() {
            @Override
            public void run() {
                showPersonalizationDialog();
            }
        };
        personalizationHandler.postDelayed(personalizationRunnable, 2500L);
    }

    /**
     * Shows the dialog unless the activity state has been saved. An IllegalStateException is
     * swallowed. Because isPersonalizeShown is stored only after a successful show, the dialog can
     * be offered again later.
     */
    public void showPersonalizationDialog() {
        if (!isSavingState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            PersonalizationDialog personalizationDialog = new PersonalizationDialog();
            if (getActivity() != null) {
                try {
                    personalizationDialog.show(fragmentManager, "Personalization dialog");
                    getCodecheckApp().getAppPreferences().edit().putBoolean("isPersonalizeShown", true).apply();
                } catch (IllegalStateException e) {
                    // the dialog cannot be shown after the state was saved
                }
            }
        }
    }

    /**
     * The handler is set whenever a runnable is, because schedulePersonalizationDialog creates the
     * handler before posting.
     */
    private void cancelPersonalizationTask() {
        if (personalizationRunnable != null) {
            personalizationHandler.removeCallbacks(personalizationRunnable);
            personalizationRunnable = null;
        }
    }

    private void cancelPendingHide() {
        cancelHideTask();
    }

    /**
     * Marks the scan tab as selected and routes each tab to its screen. Returning true keeps the
     * tapped item shown as selected.
     */
    private void setupBottomNavigation() {
        bottomNav =  (BottomNavigationView) findViewById(R.id.navi_tabs);
        MenuItem selectedItem = bottomNav.getMenu().findItem(R.id.navigation_scan);
        selectedItem.setChecked(true);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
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
                        openProfile();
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
     * Needs network; offline, the tap does nothing. Logged-in users reach the personalization
     * settings, brought to the front without animation. Other users get a fresh login dialog after
     * any earlier one is dismissed.
     */
    protected void openProfile() {
        if (productApi.isNetworkAvailable()) {
            if (app.isLoggedIn()) {
                final Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.animator.no_change, R.animator.no_change);
            } else {
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                loginDialog = new LoginDialogFragment(getActivity(), "Product_Page", product.id);
                final String packageName = getActivity().getResources().getString(R.string.more_app_login);
                loginDialog.show(fragmentManager, packageName);
            }
        }
    }

    /**
     * Initial moves to AskAppStore. AskAppStore opens the store and AskFeedback opens feedback;
     * both store rated_once and hide the prompt. AskRecommend stores recommended_once, opens the
     * invite screen and hides the prompt one second later.
     */
    private void handleRatingYes() {
        if (ratingStep == RatingStep.Initial) {
            ratingStep = RatingStep.AskAppStore;
            updateRatingPrompt();
        } else if (ratingStep == RatingStep.AskAppStore) {
            BaseActivity.app.openAppStore(this);
            saveRatedOnce();
            ratingContainer.setVisibility(View.GONE);
        } else if (ratingStep == RatingStep.AskFeedback) {
            saveRatedOnce();
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            ratingContainer.setVisibility(View.GONE);
        } else if (ratingStep == RatingStep.AskRecommend) {
            saveRecommendedOnce();
            hotchemi.android.rate.b_2.l(this);
            Intent intent = new Intent(getActivity(), AppInviteActivity.class );
            startActivity(intent);
            getActivity().overridePendingTransition(R.animator.slide_in_up, R.animator.no_change);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ratingContainer.setVisibility(View.GONE);
                }
            }, 1000L);
        }
    }

    /**
     * Initial moves to AskFeedback. AskAppStore stores rated_once and hides the prompt.
     * AskFeedback and AskRecommend also hide it, and AskRecommend additionally stores
     * recommended_once.
     */
    private void handleRatingNo() {
        if (ratingStep == RatingStep.Initial) {
            ratingStep = RatingStep.AskFeedback;
            updateRatingPrompt();
        } else if (ratingStep == RatingStep.AskAppStore) {
            saveRatedOnce();
            ratingContainer.setVisibility(View.GONE);
        } else if (ratingStep == RatingStep.AskFeedback) {
            hotchemi.android.rate.b_2.l(this);
            ratingContainer.setVisibility(View.GONE);
        } else if (ratingStep == RatingStep.AskRecommend) {
            saveRecommendedOnce();
            hotchemi.android.rate.b_2.l(this);
            ratingContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Starts the rating dialog once the counter reaches 3. onCreate raises the counter only when
     * isRatingPromptDue, so the third product screen opened after day 90 triggers the dialog,
     * unless the app is already marked as rated.
     */
    private void checkRatePrompt() {
        if (app == null) {
            return;
        }

        if (app.isAppRated()) {
            return;
        }

        if (app.getRatePromptCounter() >= 3) {
            startRateDialogTimer();
        }
    }

    /**
     * Waits one second, then shows the dialog; the ticks do nothing.
     */
    private void startRateDialogTimer() {
        new CountDownTimer(1000L, 100L) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                showRateAppDialog();
            }
        }.start();
    }

    /**
     * First rating dialog: yes leads to the review dialog and no to the improve dialog. Its
     * dismiss listener stores the current time and resets the counter to 0. That listener also
     * fires after either button, because both buttons dismiss the dialog.
     */
    private void showRateAppDialog() {

        if (app != null) {
            app.logProductEvent("prod_rating_satisfied", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
        }
        // The builder uses, as its context, whichever activity BaseActivity reports as current.
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
        builder.setMessage(getResources().getString(R.string.rate_app_question_1));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showRateAppReviewDialog();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                showRateAppImproveDialog();

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (app != null) {
                    long currentTime = System.currentTimeMillis();
                    app.setLastRatePromptTime(currentTime);
                    app.setRatePromptCounter(0);
                }
            }
        });
        currentDialog = builder.create();

        if (!isFinishing()) {
            currentDialog.show();
            Button yesButton = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            yesButton.setAllCaps(false);
            Button noButton = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            noButton.setAllCaps(false);
        }
    }

    /**
     * Asks whether the user will give feedback. Yes opens feedback when online; no stores the time
     * and resets the counter. The dialog is built on the current activity's UI thread, and only
     * while that activity is neither finishing nor destroyed.
     */
    private void showRateAppImproveDialog() {

        if (app != null) {
            app.logProductEvent("prod_rating_improve", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
        }

        if (BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity().isFinishing() && !BaseActivity.getCurrentActivity().isDestroyed()) {
            BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.rate_app_answer_2));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openFeedbackIfAvailable();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (app != null) {
                                long currentTime = System.currentTimeMillis();
                                app.setLastRatePromptTime(currentTime);
                                app.setRatePromptCounter(0);
                            }
                            dialog.dismiss();
                        }
                    });
                    currentDialog = builder.create();

                    if (!isFinishing()) {
                        currentDialog.show();
                        Button yesButton = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        yesButton.setAllCaps(false);
                        Button noButton = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        noButton.setAllCaps(false);
                    }
                }
            });
        }
    }

    /**
     * Asks for a store review. Yes opens the store rating and no resets the counter. Maybe-later
     * sets the counter to 2, so one more due product screen brings it to 3 and the prompt returns.
     */
    private void showRateAppReviewDialog() {

        if (app != null) {
            app.logProductEvent("prod_rating_review","product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
        }

        if (BaseActivity.getCurrentActivity() != null && !BaseActivity.getCurrentActivity().isFinishing() && !BaseActivity.getCurrentActivity().isDestroyed()) {
            BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.rate_app_answer_1));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAppStoreRating();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (app != null) {
                                long currentTime = System.currentTimeMillis();
                                app.setLastRatePromptTime(currentTime);
                                app.setRatePromptCounter(0);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.rate_app_maybe_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (app != null) {
                                app.setRatePromptCounter(2);
                            }
                            dialog.dismiss();
                        }
                    });
                    currentDialog = builder.create();

                    if (!isFinishing()) {
                        currentDialog.show();
                        Button yesButton = currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        yesButton.setAllCaps(false);
                        Button neutralButton = currentDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        neutralButton.setAllCaps(false);
                        Button noButton = currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        noButton.setAllCaps(false);
                    }
                }
            });
        }
    }

    /**
     * Marks the app as rated and opens the store only when Play services are available; otherwise
     * checkPlayServices has already shown Google's error dialog.
     */
    private void openAppStoreRating() {
        if (checkPlayServices()) {
            BaseActivity.app.setAppRated(true);
            BaseActivity.app.openAppStore(getActivity());
        }
    }

    /**
     * Returns true on SUCCESS. Any other result shows Google's error dialog for that code and
     * returns false.
     */
    private boolean checkPlayServices() {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (availability == ConnectionResult.SUCCESS) {
            return true;
        }
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), availability, 1).show();
        return false;
    }

    /**
     * Logs prod_edit with the product status and whether the product is editable. Status follows
     * the rule used for every status event: isBadProduct gives "outdated", status 1 "ausgelistet",
     * anything else "current". Then records the edited id on the application and opens the edit
     * URL with ACTION_VIEW.
     */
    public void onProductEdit(View v) {
        String editable;
        if (product.productEditable) {
            editable = "yes";
        } else {
            editable = "no";
        }

        if (product.isBadProduct) {
            app.logProductStatusEvent("prod_edit", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "outdated", "shopfinder", editable);
        } else {
            if (product.status == 1) {
                app.logProductStatusEvent("prod_edit", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "ausgelistet", "shopfinder", editable);
            } else {
                app.logProductStatusEvent("prod_edit", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "current", "shopfinder", editable);
            }
        }

        // Remember which product is opened in the web editor.
        app.editedProductId = product.id;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(app.getApiClient()
                        .getProductEditUrl(product.id)));
        startActivity(intent);
    }


    public void onProductMoreInfoClick(View v) {
        moreInfoButton.setImageDrawable(getDrawable(R.drawable.more));
        showMoreInfoOverlay(v);
    }

    /**
     * Writes the activity's editable flag back onto the product before passing it to the detail
     * screen.
     */
    public void openProductDetail() {
        product.productEditable = isProductEditable;
        final Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("product",product);
        startActivity(intent);
    }


    /**
     * The submitted text becomes the eanId argument of loadProductByCode, which sends it as a new
     * comment.
     */
    @Override
    public void onCommentSubmitted(String scannedCode) {
        loadProductByCode(scannedCode);
    }

    /**
     * Replaces the related-news slider; with no news the section is hidden. The fragment tag
     * includes the hash code of the news list.
     */
    private void showRelatedNews(Product product) {
        if (relatedNewsFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(relatedNewsFragment);
            transaction.commit();
            relatedNewsFragment = null;
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.related_news_container);

        final RelatedNews relatedNews = product.relatedNews;
        if (relatedNews == null || relatedNews.newsList == null || relatedNews.newsList.size() <= 0) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            final int containerId = R.id.related_content;
            final String frContentTag = "newsSlider_" + product.relatedNews.newsList.hashCode();

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            relatedNewsFragment = RelatedNewsSliderFragment.newInstance(product.relatedNews);
            transaction.add(containerId, relatedNewsFragment, frContentTag);
            transaction.commit();
        }
    }

    private RelatedNewsSliderFragment relatedNewsFragment;

    /**
     * The login runs in the background, and the session fields are updated on the UI thread once
     * it completes. A null hash or a ServiceException shows the login error.
     * loginStateHelper hears the outcome in both branches, except when the account is missing.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        // The status string is built but not used further.
        final String statusMsg = "handleSignInResult:" + result.isSuccess();

        if (result.isSuccess()) {
            // The Google ID token goes to the app server on a worker thread, and the result is
            // handled on the main thread in onPostExecute.
            AsyncTask<String, Void, LoginHash> token = new AsyncTask<String, Void, LoginHash>() {
                @Override
                protected LoginHash doInBackground(String... params) {
                    try {
                        // A ServiceException becomes a null hash, which onPostExecute reports as a
                        // login error.
                        return ProductActivity.this.productApi.loginWithGoogle(params[0]);
                    } catch (ServiceException e) {
                        e.getMessage();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(LoginHash hash) {
                    try {
                        // The hash is stored in the session and in the application before the null
                        // check, so a failed login writes null into both.
                        SessionManager.getInstance().setLoginHash(hash);
                        BaseActivity.app.saveLoginHash(hash);
                        if (hash != null) {
                            app.setLoginSkipped(false);
                            app.setLoggedIn(true);
                            app.setLoginPending(false);
                            app.setLoginMethod(LoginMethod.GOOGLE);
                            app.logEventWithParams("Login_method", "screen_name", "Product_Page", "login_method", app.getLoginMethod());
                            trackLogin(hash);

                            Uri photoUrl = result.getSignInAccount().getPhotoUrl();
                            if (photoUrl != null) {
                                app.setProfilePhotoUrl(photoUrl.toString());
                            }
                            String googleEmail = result.getSignInAccount().getEmail();
                            if (googleEmail != null) {
                                app.setUserEmail(googleEmail);
                            }

                            // A favorite tapped while logged out is added now that the login
                            // succeeded.
                            if(app.hasPendingFavorite()) {
                                isFavorite = true;
                                favoritesButton.setImageResource(R.drawable.heart_blue);
                                addFavoriteAsync(product.id);
                            }

                            applyNoChangeTransition();

                        } else {
                            showLoginError();
                        }
                    } catch (ServiceException e) {
                        showLoginError();
                    }
                    if (loginStateHelper != null) {
                        loginStateHelper.setGoogleSignInResult(true);
                    }
                }
            };
            if (result.getSignInAccount() == null) {
                showLoginError();
            } else {
                // THREAD_POOL_EXECUTOR runs the login beside tasks queued on AsyncTask's default
                // serial executor, such as the favorite requests.
                token.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getSignInAccount().getIdToken());
            }

        } else {
            int statusCode = result.getStatus().getStatusCode();
            String.valueOf(statusCode);
            // 12501: sign-in cancelled by the user
            if (statusCode != 12501) {
                showLoginError();
            }
            if (loginStateHelper != null) {
                loginStateHelper.setGoogleSignInResult(false);
            }
        }

    }

    /**
     * Adds the favorite on AsyncTask's default executor. A failure shows the server message in a
     * dialog on the current activity, except when the message reports an invalid session. The task
     * result reports success.
     */
    private void addFavoriteAsync(final Long productId) {
        new AsyncTask<Long, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Long... params) {
                isVotingUp = true;
                ApiService apiService = new ApiService(app.getApiClient());
                try {
                    apiService.addFavorite(productId);
                } catch (final ServiceException e) {
                    isVotingUp = false;
                    final String message = e.getMessage();

                    if(!message.toLowerCase().contains("session is invalid")){
                        BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
                                builder.setMessage(message);
                                builder.setNeutralButton(R.string.title_cancel_btn, null);
                                builder.create().show();
                            }
                        });
                    }
                }


                return isVotingUp;
            }
        }.execute(product.id);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Request codes: 1008 adds the favorite; 1100 takes the product returned by the comment list;
     * 1200 reloads when details are missing after a quality-feedback question. 9001, the Google
     * sign-in, is checked separately after this chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1008) {
            isFavorite = true;
            favoritesButton.setImageResource(R.drawable.heart_blue);
            addFavoriteAsync(product.id);
        } else if (requestCode == 1100) {
            if (resultCode == RESULT_OK) {
                Product updatedProduct = (Product) data.getSerializableExtra("product_contents");
                if (updatedProduct != null) {
                    // The returned product replaces the field without rebinding; later clicks and
                    // the next bind use it.
                    product = updatedProduct;
                }
            }
        } else if (requestCode == 1200 && !product.hasDetails(37510851841L)) {
            loadProduct();
        }
        final String resultMsg = "onActivityResult:" + requestCode + ":" + resultCode + ":" + data;
        if (requestCode == 9001) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (signInResult != null) {
                handleSignInResult(signInResult);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the product is read, because setupProductViews,
        // bindProductHeader and showWarnings below write into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        Toolbar toolbar = (Toolbar) findViewById(R.id.product_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().u(true);
        getSupportActionBar().x(true);
        productApi = new ApiService(BaseActivity.app.getApiClient());
        resources = this.getResources();
        fragmentManager = getSupportFragmentManager();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        prosConsContainer = (ViewGroup) findViewById(R.id.pros_cons_container);

        productImage = (SimpleDraweeView) findViewById(R.id.product_image);
        productName = (TextView) findViewById(R.id.product_name);
        categoryLabel = (TextView) findViewById(R.id.product_category);
        donutView = (DonutView) findViewById(R.id.product_donut);

        offlineModeLayout = (LinearLayout) findViewById(R.id.offline_mode_layout);
        carbonFootContainer = (ViewGroup) findViewById(R.id.carbon_foot_container);

        carbonMoreInfo = (TextView) findViewById(R.id.cf_more_info_tv);
        // Starts empty; showCarbonVoteButton loads the stored set before it is used for votes.
        co2VotedIds = new HashSet<>();

        // Tapping the donut opens the same more-info overlay as the more-info button.
        donutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductActivity.this.onMoreInfoButton(v);
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        donutContainer = (ViewGroup) findViewById(R.id.donut_container);
        shareButton = (ImageButton) findViewById(R.id.btn_share);
        moreInfoButton = (ImageButton) findViewById(R.id.btn_more_info);
        warningContainer = (ViewGroup) findViewById(R.id.warning_container);

        mainContainer = (ViewGroup) findViewById(R.id.main_container);
        scrollView = (FreezableScrollView) findViewById(R.id.product_detail_container);
        ratingContainer = (ViewGroup) findViewById(R.id.rating_container);

        addProButton = (ImageButton) findViewById(R.id.add_new_pro_btn);
        addConButton = (ImageButton) findViewById(R.id.add_new_con_btn);
        thumbUpImage = (ImageView) findViewById(R.id.thumb_up_image);
        thumbDownImage = (ImageView) findViewById(R.id.thumb_down_image);

        progressIndicator = findViewById(R.id.statement_progress_indicator);
        closeEntryPane = findViewById(R.id.close_entry_pane);

        productPrices = (TextView) findViewById(R.id.product_prices);
        sponsoredPriceContainer = (ViewGroup) findViewById(R.id.product_sponsored_price);
        noPhotoContainer = (ViewGroup) findViewById(R.id.no_photo_container);
        buyButton = (ViewGroup) findViewById(R.id.buy_button);
        buyButtonIcon = (ImageView) findViewById(R.id.buy_button_icon);
        buyButtonPrice = (TextView) findViewById(R.id.buy_button_price);
        buyButtonShop = (TextView) findViewById(R.id.buy_button_shop);
        buyButtonShopSponsored= (TextView) findViewById(R.id.buy_button_shop_sponsored);
        loadingView = (RelativeLayout) findViewById(R.id.view_loading);
        reloadContainer = (RelativeLayout) findViewById(R.id.reload_container);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingCount = (TextView) findViewById(R.id.rating_count);

        learnMoreProductData = (Button) findViewById(R.id.learn_more_product_data);
        learnMoreRatingMethod = (Button) findViewById(R.id.learn_more_rating_method);
        learnMoreDataCorrection = (Button) findViewById(R.id.learn_more_data_correction);
        learnMoreGiveFeedback = (Button) findViewById(R.id.learn_more_give_feedback);
        learnMoreBusinessModel = (Button) findViewById(R.id.learn_more_business_model);

        // The width must be known before setupProductViews sizes the donut from it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        // Every layout pass calls onLayoutChanged. That is how a new comment row gets animated
        // once it has a real position.
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ProductActivity.this.onLayoutChanged();

            }
        });

        newCommentContainer = (FrameLayout) findViewById(R.id.new_comment_container);

        commentField = (EditText) findViewById(R.id.comment_text_field);
        favoritesButton = (ImageButton) findViewById(R.id.favorites);

        findViewById(R.id.reload_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProduct();
            }
        });
        qfQuestionContainer = (ViewGroup) findViewById(R.id.qf_question1);
        motivationContainer = (ViewGroup) findViewById(R.id.motivation_msg);
        // Runs before the rating listeners are set, so the prompt already shows the step read from
        // preferences.
        initRatingCounter();

        final Button yesButton = (Button) findViewById(R.id.rating_btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRatingYes();
            }
        });
        final Button noButton = (Button) findViewById(R.id.rating_btn_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRatingNo();
            }
        });

        // Interstitials are allowed by default; createProductFromIntent may turn them off for
        // products built from deep links.
        this.setCanShowInterstitial(true);

        final Intent intent = getIntent();
        if (intent != null) {
            fromOcr = intent.getBooleanExtra("from_ocr_product", false);
        }

        // Depending on whether we came here from loading a product by barcode or
        // selecting one from a category list, we have to cope with different
        // representations of a product object.
        product = createProductFromIntent();
        appUri = Uri.parse("android-app://com.example.productguide/productguide/product/" + product.id);
        webUri = Uri.parse("http://www.productguide.example/produkt/id/" + product.id);

        // Both extras default to 0 when missing, which means no source category and no offline id.
        categoryId = getIntent().getLongExtra("categoryId", 0L);
        offlineProductId = getIntent().getLongExtra("offlineProductId", 0L);
        viewStartDate = new Date();

        // The header and warnings are drawn from intent data now; bindProduct redraws them after
        // the load.
        setupProductViews();
        bindProductHeader();
        showWarnings(product);

        shareHelper = new ShareHelper(this, "product");

        // Sharing is hidden in the US, in offline mode and during offline fallback.
        if (BaseActivity.isUS() || app.isOfflineMode()) {
            shareButton.setVisibility(View.GONE);
        }

        if (app.isOfflineFallback()) {
            shareButton.setVisibility(View.GONE);
        }
        setupCommonElements();
        // The heart starts from the intent's product, and isFavorite follows it.
        if (product.isFavorite){
            favoritesButton.setImageResource(R.drawable.heart_blue);
            isFavorite = true;
        } else {
            favoritesButton.setImageResource(R.drawable.heart_grey);
            isFavorite = false;
        }
        donutView.setBadProduct(product.isBadProduct);
        ratingBar.setRating(product.starRating);
        ratingCount.setText(formatCount(product.starRatingCount));
        scrollView.setOnScrollListener(this);


        if (app.getApiClient() == null) {
            SessionManager.getInstance().getUser();
        }

        isProductEditable = product.productEditable;
        ratingIcon = (ImageView) findViewById(R.id.rating_icon);
        rateLayout = (LinearLayout) findViewById(R.id.rate_layout);

        if (!BaseActivity.app.isOfflineMode()) {
            if (qfQuestionContainer != null) {
                // Quality-question answers open the tried or not-tried screen for result 1200,
                // which reloads missing details on return.
                qfQuestionContainer.findViewById(R.id.rating_btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.logFeedbackEvent("qf_q1_answer_fc_0_1", "product_ean_id", productEanId);
                        Intent intent = new Intent(ProductActivity.this, QFProductTriedQuestionActivity.class);
                        intent.putExtra("product_contents", product);
                        intent.putExtra("product_tried", true);

                        startActivityForResult(intent, 1200);

                    }
                });
                qfQuestionContainer.findViewById(R.id.rating_btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.logFeedbackEvent("qf_n_q1_fc_0_1", "product_ean_id", productEanId);
                        Intent intent = new Intent(ProductActivity.this, QFProductNotTriedQuestionActivity.class);
                        intent.putExtra("product_tried", false);
                        intent.putExtra("product_contents", product);

                        startActivityForResult(intent, 1200);
                    }
                });
            }

        } else {
            if (qfQuestionContainer != null) {
                qfQuestionContainer.setVisibility(View.GONE);
            }

        }

        if (!BaseActivity.app.isOfflineMode()) {

            if (rateLayout != null) {
                rateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The quality dialog sits at the bottom with a transparent window. Yes
                        // opens the tried screen for a result; no opens the not-tried screen
                        // without one. Every dismissal logs a close event, including a dismissal
                        // by either button.
                        final Dialog customDialog = new Dialog(getActivity());
                        customDialog.setContentView(R.layout.qf_dialog_1);
                        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        customDialog.setCancelable(true);
                        customDialog.show();
                        customDialog.getWindow().setGravity(Gravity.BOTTOM);

                        customDialog.findViewById(R.id.rating_btn_no).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.logFeedbackEvent("qf_n_q1_fc_0_1", "product_ean_id", productEanId);
                                customDialog.dismiss();
                                Intent intent = new Intent(ProductActivity.this, QFProductNotTriedQuestionActivity.class);
                                intent.putExtra("product_contents", product);
                                intent.putExtra("product_tried", false);

                                startActivity(intent);
                            }


                        });

                        customDialog.findViewById(R.id.rating_btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.logFeedbackAnswer("qf_question_pp_fc_0_1", "product_ean_id", productEanId, "qf_q1_answer", "Yes");
                                customDialog.dismiss();
                                Intent intent = new Intent(ProductActivity.this, QFProductTriedQuestionActivity.class);
                                intent.putExtra("product_contents", product);
                                intent.putExtra("product_tried", true);

                                startActivityForResult(intent, 1200);

                            }
                        });

                        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                app.logFeedbackEvent("qf_q1_closed_fc_0_1", "product_ean_id", productEanId);
                            }
                        });
                    }
                });
            }
        } else {
            rateLayout.setVisibility(View.GONE);
        }
        setupRatingButton();
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductMoreInfoClick(v);
            }
        });

        learnMoreProductData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProductDetail();
            }
        });

        learnMoreRatingMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMethodologyPage();
            }
        });

        learnMoreDataCorrection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductEdit(v);
            }
        });

        learnMoreGiveFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProductFeedback();
            }
        });

        learnMoreBusinessModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBusinessModelPage();
            }
        });
        // Marks the keyboard visible whenever a layout happens while the input method accepts
        // text.
        findViewById(R.id.rootView).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager.isAcceptingText()) {
                    keyboardVisible = true;
                }
            }
        });

        loginStateHelper = new AccountInfo(getApplicationContext());
        analytics = AnalyticsTracker.getInstance();

        // Configure Google Sign In
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getResources().getString(R.string.default_web_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/user.birthday.read"))
                .build();

        // enableAutoManage, with this activity as the failure listener, ties the client's
        // connection to this activity.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();

        // The counter grows once per screen, and only after the 90-day threshold; checkRatePrompt
        // then compares it with 3.
        if (isRatingPromptDue()) {
            int counter = app.getRatePromptCounter();
            counter++;
            app.setRatePromptCounter(counter);
        }
        checkRatePrompt();

        // Carbon foot print views
        carbonTitleCornerCase = (LinearLayout) carbonFootContainer.findViewById(R.id.corner_case_layout);
        // The carbon views are looked up inside the carbon container. They have to exist before
        // the first load result starts the carbon fetch that writes into them.
        carbonVoteButton = (Button) carbonFootContainer.findViewById(R.id.voteBtn);
        carbonDataNotAvailable = (TextView) carbonFootContainer.findViewById(R.id.cf_data_not_available);
        carbonVoteThanksView = (TextView) carbonFootContainer.findViewById(R.id.cf_vote_thanks_msg);
        carbonCloudImage = (ImageView) carbonFootContainer.findViewById(R.id.cloudImg);
        cornerCaseLayout = (LinearLayout) carbonFootContainer.findViewById(R.id.cf_title_corner_case);
        networkErrorLayout = (LinearLayout) carbonFootContainer.findViewById(R.id.cf_network_error_layout);

        // Navigation is set up before the profile menu, because setupProfileMenu reads bottomNav.
        setupBottomNavigation();
        setupProfileMenu();

    }

    private ViewGroup donutContainer;
    private ViewGroup ratingContainer;

    @Override
    @SuppressLint("MissingPermission")
    public void onLocationChanged(final Location location) {
        // The first fix removes the updates, so each request made in onStart yields at most one
        // upload. Latitude and longitude go to the server as strings on AsyncTask's executor;
        // errors there are ignored or only logged.
        locationManager.removeUpdates(this);
        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        productApi.updateLocation("" + location.getLatitude(), "" + location.getLongitude());
                    } catch (ServiceException e) {
                    } catch (RuntimeException e) {
                        Log.e(LOG_TAG, e.getMessage());

                    }
                }
            });
        } catch (final ServiceException e) {
            final String message = e.getMessage();
            BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
                    builder.setMessage(message);
                    builder.setNeutralButton(R.string.title_cancel_btn, null);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * A warning needs the matching filter switched on and a score of at least 500. With the gluten
     * filter on, a gluten allergy scored 600 gives true; a score of 499, or the filter off, gives
     * false.
     */
    private boolean isAllergyWarning(Allergy allergy) {
        boolean gluten = BaseActivity.app.getApiClient().isGlutenFilterOn();
        boolean lactose = BaseActivity.app.getApiClient().isLactoseFilterOn();
        boolean vegan = BaseActivity.app.getApiClient().isVeganFilterOn();
        boolean veggie = BaseActivity.app.getApiClient().isVeggieFilterOn();
        return (gluten && allergy.isGluten() && allergy.score >= 500)
                || (lactose && allergy.isLactose() && allergy.score >= 500)
                || (vegan && allergy.isVegan() && allergy.score >= 500)
                || (veggie && allergy.isVeggie() && allergy.score >= 500);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * For screens opened from OCR, logs ocr_complete with a fixed arrival source of "email". Dwell
     * time is shown as hours, minutes and seconds: 3725000 ms gives "01h:02m:05s". dwellTime is
     * set only in onPause, so it is still 0 if no pause has happened yet.
     */
    private void trackOcrComplete(String category) {
        if (fromOcr) {
            if (analytics != null) {
                final HashMap<String, Object> args = new HashMap<>();
                args.put("product_category", category);
                args.put("ean", product.ean);
                args.put("ocr_prod_name", product.name);
                args.put("ocr_prod_label", product.label);
                args.put("ocr_prod_brand", product.brand);
                args.put("ocr_arrived_from", "email");
                args.put("dwell_time",  String.format("%02dh:%02dm:%02ds",
                        TimeUnit.MILLISECONDS.toHours(dwellTime),
                        TimeUnit.MILLISECONDS.toMinutes(dwellTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dwellTime)),
                        TimeUnit.MILLISECONDS.toSeconds(dwellTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dwellTime))
                ));
                args.put("product_category_full", product.rootCatName);
                analytics.logEvent("ocr_complete", args);
            }
            app.logOcrEvent("ocr_complete", "product_ean_id", productEanId, "category_id", product.categoryId, "category_name", category, "ocr_prod_name", product.name, "ocr_prod_label", product.label, "ocr_prod_brand", product.brand, "ocr_arrived_from", "email");
        }
    }

    /**
     * Logs prod_main_view with the status value outdated, ausgelistet or current.
     */
    private void trackProductView(String category) {
        if (product.isBadProduct) {
            app.logProductViewEvent("prod_main_view", "product_ean_id", productEanId, "category_id", product.categoryId, "category_name", category, "product_status", "outdated");
        } else {
            if (product.status == 1) {
                app.logProductViewEvent("prod_main_view", "product_ean_id", productEanId, "category_id", product.categoryId, "category_name", category, "product_status", "ausgelistet");
            } else {
                app.logProductViewEvent("prod_main_view", "product_ean_id", productEanId, "category_id", product.categoryId, "category_name", category, "product_status", "current");
            }
        }
    }

    /**
     * Logs a login event. When the hash is present, it also sends a user profile with the email,
     * the name when known and the newsletter status when the application exists.
     */
    private void trackLogin(LoginHash hash) {
        if (analytics != null) {
            final HashMap<String, Object> args = new HashMap<>();
            args.put("subscription_type", app.getSubscriptionType());
            args.put("login_method", app.getLoginMethod());
            analytics.logEvent("login", args);
        }
        if (analytics != null && hash != null) {
            final HashMap<String, Object> args = new HashMap<>();
            args.put("Email", hash.getEmail());
            if(hash.getUser() != null){
                if (hash.getUser().getName() != null) {
                    args.put("name", hash.getUser().getName());
                }
            }

            if(app != null) {
                args.put("Newsletter", app.getNewsletterSubscription());
            }

            analytics.trackUserProfile(args);
        }
    }

    /**
     * Wires the category link, sizes the donut and wires the share button.
     */
    private void setupProductViews() {
        if (!BaseActivity.app.isOfflineMode()) {
            categoryLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same category as the source list finishes this screen, returning to that
                    // list. Another known category opens a new list. A category id of 0 does
                    // nothing.
                    if (categoryId != 0L && categoryId == product.categoryId) {
                        cancelPendingHide();
                        finish();
                    } else if (product.categoryId != 0) {
                        cancelPendingHide();
                        Category category = new Category();
                        category.id = product.categoryId;
                        Intent intent = new Intent(getActivity(), CategoryActivity.class);
                        intent.putExtra("category", category);
                        startActivity(intent);
                    }
                }
            });
        }
        // the donut takes a fifth of the width left after the side margins and spacing
        float sideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0F, getResources().getDisplayMetrics());
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getResources().getDisplayMetrics());
        // Example at density 3.0 on a 1080 px screen: the margins are 84 px each and the spacing
        // is 30 px. (1080 − 168 − 30) / 5 + 0.5 = 176.9, which the cast turns into 176 px.
        int donutSize = (int) ((screenWidth - sideMargin * 2.0F - spacing) / 5.0F + 0.5);
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) donutView.getLayoutParams();
        layoutParams.width = donutSize;
        layoutParams.height = donutSize;
        donutView.requestLayout();
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button turns blue and ignores further taps until onResume restores it.
                shareButton.setClickable(false);
                shareButton.setImageDrawable(getDrawable(R.drawable.share_blue));
                String productStatus = product.isBadProduct ? "outdated"
                        : product.status == 1 ? "ausgelistet" : "current";
                String shopfinder = product.productEditable ? "yes" : "no";
                // The EAN is passed only when it is positive; otherwise null.
                shareHelper.share(product.name,
                        "https://www.productguide.example/produkt/id/" + product.id, "product",
                        String.valueOf(product.id),
                        product.ean > 0L ? String.valueOf(product.ean) : null);
                HashMap<String, String> params = new HashMap<>();
                params.put("product_ean_id", productEanId);
                params.put("category_id", String.valueOf(product.categoryId));
                params.put("category_name", product.categoryName);
                params.put("shopfinder", shopfinder);
                params.put("product_status", productStatus);
                // Sharing logs two events: prod_share through the tracker instance, and
                // product_shared with user fields when analytics exists.
                AnalyticsTracker.getInstance().logEvent("prod_share", params);
                if (analytics != null) {
                    final HashMap<String, Object> args = new HashMap<>();
                    args.put("subscription_type", app.getSubscriptionType());
                    args.put("login_method", app.getLoginMethod());
                    args.put("product_id", product.id);
                    args.put("product_category_full", product.rootCatName);
                    final String category = getCategorySegment(product.rootCatName);
                    if (category != null) {
                        args.put("product_category", category);
                    } else {
                        args.put("product_category", product.categoryId);
                    }
                    analytics.logEvent("product_shared", args);
                }
            }
        });
    }


    /**
     * Unregisters the delivery receiver, computes dwell time from the timestamp taken in onStart,
     * and logs prod_main_leave. The three calls differ only in the status value.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterDeliveryReceiver();
        dwellTime = System.currentTimeMillis() - resumeTimestamp;
        if (product.isBadProduct) {
            app.logProductStatusEvent("prod_main_leave", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "outdated",
                    "dwell_time",  String.format("%02dh:%02dm:%02ds",
                            TimeUnit.MILLISECONDS.toHours(dwellTime),
                            TimeUnit.MILLISECONDS.toMinutes(dwellTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dwellTime)),
                            TimeUnit.MILLISECONDS.toSeconds(dwellTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dwellTime))
                    ));

        } else {
            if (product.status == 1) {
                app.logProductStatusEvent("prod_main_leave", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "ausgelistet",
                        "dwell_time",  String.format("%02dh:%02dm:%02ds",
                                TimeUnit.MILLISECONDS.toHours(dwellTime),
                                TimeUnit.MILLISECONDS.toMinutes(dwellTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dwellTime)),
                                TimeUnit.MILLISECONDS.toSeconds(dwellTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dwellTime))
                        ));
            } else {
                app.logProductStatusEvent("prod_main_leave", "product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName, "product_status", "current",
                        "dwell_time",  String.format("%02dh:%02dm:%02ds",
                                TimeUnit.MILLISECONDS.toHours(dwellTime),
                                TimeUnit.MILLISECONDS.toMinutes(dwellTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dwellTime)),
                                TimeUnit.MILLISECONDS.toSeconds(dwellTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dwellTime))
                        ));
            }
        }

    }

    /**
     * Reloads when a delivery-location change carries the shown product's id, then tells the
     * category list to refresh. Products with other ids are ignored.
     */
    private void registerDeliveryReceiver() {
        deliveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                Product updatedProduct = (Product) bundle.getSerializable("product");

                if (updatedProduct != null) {
                    if (updatedProduct.id == ProductActivity.this.product.id) {
                        loadProduct();
                        sendRefreshBroadcast();
                    }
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
     * Registers the receiver, places the ads, re-enables sharing and sets the profile tab icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // finish does not return, so the rest of onResume still runs this time.
        if ( PersonalizationSettingsActivity.shouldCloseProduct()) {
            PersonalizationSettingsActivity.setCloseProduct(false);
            finish();
        }

        isSavingState = false;
        toggleFullscreenWebView(true);
        registerDeliveryReceiver();
        if (isScrollFrozen) {
            scrollView.setFrozen(false);
            isScrollFrozen = false;
        }
        final ViewGroup firstAdContainer = (ViewGroup) findViewById(R.id.top_ad_container);
        // Ads are placed again on each resume; showAd skips banners that are already attached.
        showAd(firstAdContainer, 0, GoogleAdController.AdSlot.ProductMain);
        final ViewGroup firstMiddleAdContainer = (ViewGroup) findViewById(R.id.middle_ad_container);
        showAd(firstMiddleAdContainer, 1, GoogleAdController.AdSlot.ProductTop);
        final ViewGroup secondAdContainer = (ViewGroup) findViewById(R.id.bottom_ad_container);
        showAd(secondAdContainer, 2, GoogleAdController.AdSlot.ProductMiddle);
        BaseActivity.app.getAdController().loadAds(this, null, new CodecheckApplication.AdEventListener() {
            @Override
            public void onAdLoaded(String slotId) {
                final GoogleAdController.AdSlot slot = BaseActivity.app.getAdController().getAdSlot(slotId);
                if (slot == null) {
                    return;
                }
                if (slot != GoogleAdController.AdSlot.ProductMain) {
                    if (slot == GoogleAdController.AdSlot.ProductTop) {
                        firstMiddleAdContainer.setVisibility(View.GONE);
                    } else if (slot == GoogleAdController.AdSlot.ProductMiddle) {
                        secondAdContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAdFailed(String slotId, View ad) {
            }
        }, GoogleAdController.AdSlot.ProductMain, GoogleAdController.AdSlot.ProductTop, GoogleAdController.AdSlot.ProductMiddle);

        shareButton.setImageDrawable(getDrawable(R.drawable.share_grey));
        shareButton.setClickable(true);

        // The profile tab shows the stored picture, cropped, when there is one. Otherwise it loads
        // the photo URL through Picasso at 64×64, and otherwise it shows an avatar placeholder
        // from the user name. Logged-out users get the default icon. The profile item is at index
        // 3, and index 2 is checked.
        if (BaseActivity.app.isLoggedIn()) {
            Bitmap userImage = getProfilePicFromInternalStorage();
            if(userImage != null) {
                Bitmap output = getCroppedBitmap(userImage);
                ImageView profileView = new ImageView(getActivity());
                profileView.setImageBitmap(output);

                MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                Drawable resourceProfile = profileView.getDrawable();
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                resourceProfile.setColorFilter(cf);
                selectedItem.setIcon(resourceProfile);
                MenuItem selectedTab = bottomNav.getMenu().getItem(2);
                selectedTab.setChecked(true);
            } else {
                if (BaseActivity.app.getProfilePhotoUrl() != null) {
                    final String imgUrl = BaseActivity.app.getProfilePhotoUrl();
                    Picasso.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.profile_blue).resize( 64, 64).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                            Bitmap output = getCroppedBitmap(bitmap);
                            ImageView profileView = new ImageView(getActivity());
                            profileView.setImageBitmap(output);

                            MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                            Drawable resourceProfile = profileView.getDrawable();
                            ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(1);
                            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                            resourceProfile.setColorFilter(cf);
                            selectedItem.setIcon(resourceProfile);
                            MenuItem selectedTab = bottomNav.getMenu().getItem(2);
                            selectedTab.setChecked(true);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                            selectedItem.setChecked(false);
                            selectedItem.setIcon(R.drawable.profile_blue);
                        }
                    });

                } else {
                    String name = getUserNameforNavigation();
                    AvatarPlaceholder avatarPlaceHolder = new AvatarPlaceholder(name);
                    MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                    selectedItem.setIcon(avatarPlaceHolder);

                }
            }
        } else {
            MenuItem selectedItem = bottomNav.getMenu().getItem(3);
            selectedItem.setChecked(false);
            selectedItem.setIcon(R.drawable.profile_blue);
            MenuItem selectedTab = bottomNav.getMenu().getItem(2);
            selectedTab.setChecked(true);
        }

    }

    /**
     * From here until the next start or resume, dialog fragments are not shown.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isSavingState = true;

    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onStart() {
        super.onStart();
        isSavingState = false;
        // The dwell-time start is taken in onStart, not in onResume.
        resumeTimestamp = System.currentTimeMillis();
        // Copies the bad-product flag, so bindProduct carries it over to reloaded products.
        isBadProductFlag = product.isBadProduct;

        // A favorite tap toggles the state, reloads the product and broadcasts a refresh for the
        // source category.
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(v);
                loadProduct();
                sendRefreshBroadcast();
            }
        });

        // When the application reports a change since the view started, the badge and details are
        // cleared, so the check below loads the product again and the category list is told to
        // refresh.
        if (BaseActivity.app.isProductChangedSince(product.id, viewStartDate)) {
            product.badge = null;
            product.details = 0L;
            sendRefreshBroadcast();
        }

        if (!product.hasDetails(37510851841L)) {
            loadProduct();
        }

        BaseActivity.app.onProductScreenStarted();

        if (BaseActivity.isUS()) {
            showFirstRunDialog();
        }

        if (shouldShowPersonalization()) {
            schedulePersonalizationDialog();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS updates with 1 ms and 0 m thresholds, requested only with permission granted;
            // onLocationChanged removes them after the first fix.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1L, 0.0F, this);
        }

    }

    /**
     * Cancels the running job and the location updates, destroys the banners, removes stored ad
     * views and dismisses any rating dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();

        cancelProductLoad();
        locationManager.removeUpdates(this);
        destroyAdBanners();
        clearAdViews();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Unsubscribing stops further delivery to the observer. Clearing the field lets the next job
     * start.
     */
    protected void cancelProductLoad() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Removes each stored ad view from the main container, then empties the map.
     */
    private void clearAdViews() {
        if (adViews == null) {
            return;
        }
        for (int i=0; i<adViews.size(); ++i) {
            final int id = adViews.keyAt(i);
            final View view = adViews.valueAt(i);
            if (view != null) {
                mainContainer.removeView(view);
            }
        }
        adViews.clear();
    }

    @Override
    protected String shouldSentIOLViewEvents() {
        return "product";
    }

    /**
     * Draws the title, category, donut, image and not-for-sale marker from the current product. It
     * runs from onCreate with intent data and again from every bind.
     */
    private void bindProductHeader() {
        String name = this.product.name;
        // An empty or null name becomes a single space in the toolbar and the name view.
        String title = (name != null && !name.equals("")) ? this.product.name : " ";
        setTitle(title);

        productName.setText(title);


        if (this.product.categoryName != null) {
            categoryLabel.setText(this.product.categoryName);
            categoryLabel.setVisibility(View.VISIBLE);
            // The category turns grey offline, where setupProductViews also leaves it without a
            // click listener.
            if (app.isOfflineMode() || app.isOfflineFallback()) {
                categoryLabel.setTextColor(getColor(R.color.cat_subtitle));
            } else {
                categoryLabel.setTextColor(getColor(R.color.master_blue_color));
            }
        } else {
            categoryLabel.setVisibility(View.INVISIBLE);
        }

        // A donut value is shown as it is; emptyDonut shows the fixed value 1000.0. With neither
        // key, the container keeps its visibility.
        if (this.product.badge != null && this.product.badge.hasKey("donut")) {
            donutContainer.setVisibility(View.VISIBLE);
            final double value = this.product.badge.getDouble("donut");
            donutView.setValue(value);
        } else if (this.product.badge != null && this.product.badge.hasKey("emptyDonut")) {
            donutContainer.setVisibility(View.VISIBLE);
            final double BAD_DONUT_VALUE = 1000.0;
            donutView.setValue(BAD_DONUT_VALUE);
        }


        String imageUrl = null;
        // A non-zero imageId takes priority over the image URL and is resolved through the API
        // client with size argument 4.
        if (product.imageId != 0L) {
            imageUrl = app.getApiClient()
                    .getImageUrl(product.imageId, 4);
        } else if (product.imageUrl != null) {
            imageUrl = ImageUrlUtils.normalize(product.imageUrl);
        }
        if (imageUrl != null) {
            // An unchanged URL keeps the current image instead of rebuilding the controller.
            if (!imageUrl.equals(lastImageUrl)) {
                noPhotoContainer.setVisibility(View.GONE);
                productImage.setVisibility(View.VISIBLE);
                final String loadedImageUrl = imageUrl;
                BaseControllerListener<ImageInfo> productImageListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        lastImageUrl = loadedImageUrl;
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        productImage.setVisibility(View.GONE);
                        noPhotoContainer.setVisibility(View.VISIBLE);
                    }
                };

                Uri uri = Uri.parse(imageUrl);

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                AbstractDraweeController controller = builder.setOldController(productImage.getController())
                        .setControllerListener(productImageListener)
                        .setUri(uri)
                        .setImageRequest(request)
                        .build();
                productImage.setController(controller);
            }
        } else {
            productImage.setVisibility(View.GONE);
            noPhotoContainer.setVisibility(View.VISIBLE);
        }

        View notForSaleView = findViewById(R.id.not_for_sale);

        // Any status other than 0 shows the not-for-sale marker.
        if (product.status == 0) {
            notForSaleView.setVisibility(View.GONE);
        } else {
            notForSaleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the helpful label when there is at least one comment, then updates the rows. Returns
     * the new deletable row when preserve is set.
     */
    private View showComments(final Product product, boolean preserve) {
        final TextView helpful = (TextView) findViewById(R.id.helpful);
        helpful.setVisibility(product.comments != null && product.comments.length > 0 ? View.VISIBLE : View.GONE);

        final ViewGroup commentsContainer = (ViewGroup) findViewById(R.id.comments_list);

        View newCommentView = updateComments(product.comments, commentsContainer, preserve);
        return newCommentView;
    }

    /**
     * Scrolls so the new row sits just above the new-comment pane, slides the pane up by the same
     * distance and lifts the row's parts into place with an overshoot. The row's root must be a
     * FrameLayout.
     */
    private void animateNewCommentIn() {

        // Without the animation flag, the pending row is simply dropped.
        if (!(animateNewComments)) {
            pendingCommentView = null;
        } else {

            final FrameLayout b = (FrameLayout) pendingCommentView;
            pendingCommentView = null;
            // Clipping is switched off on the row's parent and grandparent so the parts can move
            // outside their bounds; it is switched back on when the animation ends.
            isCommentAnimatingOut = true;
            ((ViewGroup) b.getParent()).setClipChildren(false);
            ((ViewGroup) (b.getParent().getParent())).setClipChildren(false);
            final View clearButton = b.findViewById(R.id.clear_button);
            final View textView = b.findViewById(R.id.commentTxt);
            final View imgPro = b.findViewById(R.id.yesButton);
            final View imgCon = b.findViewById(R.id.noButton);
            final int[] mainOffset = new int[2];
            mainContainer.getLocationInWindow(mainOffset);
            final int[] finalOffset = new int[2];
            b.getLocationInWindow(finalOffset);
            final int buttonHeight = b.getHeight();
            // Example: main top at 200, row top at 1500, row height 150, scroll view 1600, pane
            // 200. 1500 + 150 − 200 − (1600 − 200) = 50, so the target scroll is 50, never below
            // 0.
            final int targetScrollY = Math.max(finalOffset[1] + buttonHeight - mainOffset[1] - (scrollView.getHeight() - newCommentContainer.getHeight()), 0);

            final int delta = targetScrollY - scrollView.getScrollY();
            final ObjectAnimator scrollAnimation = ObjectAnimator.ofInt(scrollView, "scrollY", targetScrollY).setDuration(500);
            final ObjectAnimator slideToUpAnimation = ObjectAnimator.ofFloat(newCommentContainer, View.TRANSLATION_Y, delta).setDuration(500);
            final ObjectAnimator moveButtonAnimation = ObjectAnimator.ofFloat(clearButton, View.TRANSLATION_Y, buttonHeight, 0).setDuration(800);
            moveButtonAnimation.setStartDelay(-300);
            final ObjectAnimator moveTextAnimation = ObjectAnimator.ofFloat(textView, View.TRANSLATION_Y, buttonHeight, 0).setDuration(800);
            moveTextAnimation.setStartDelay(-100);
            final ObjectAnimator moveProAnimation = ObjectAnimator.ofFloat(imgPro, View.TRANSLATION_Y, buttonHeight, 0).setDuration(800);
            moveProAnimation.setStartDelay(100);
            final ObjectAnimator moveConAnimation = ObjectAnimator.ofFloat(imgCon, View.TRANSLATION_Y, buttonHeight, 0).setDuration(800);
            moveConAnimation.setStartDelay(200);

            final OvershootInterpolator interpolator = new OvershootInterpolator(2);

            scrollAnimation.setInterpolator(interpolator);
            slideToUpAnimation.setInterpolator(interpolator);
            moveButtonAnimation.setInterpolator(interpolator);
            moveTextAnimation.setInterpolator(interpolator);
            moveProAnimation.setInterpolator(interpolator);
            moveConAnimation.setInterpolator(interpolator);

            // The parts start one row height lower and animate back to 0.
            clearButton.setTranslationY(buttonHeight);
            textView.setTranslationY(buttonHeight);
            imgPro.setTranslationY(buttonHeight);
            imgCon.setTranslationY(buttonHeight);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scrollAnimation, slideToUpAnimation, moveButtonAnimation, moveTextAnimation, moveProAnimation, moveConAnimation);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The pane's translation is turned into an equal top-margin change, so the
                    // pane stays where it ended after the next layout.
                    newCommentContainer.setTranslationY(0);
                    FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) newCommentContainer.getLayoutParams();
                    margins.setMargins(margins.leftMargin, margins.topMargin + delta, margins.rightMargin, margins.bottomMargin);
                    newCommentContainer.setLayoutParams(margins);
                    ((ViewGroup) (b.getParent())).setClipChildren(true);
                    ((ViewGroup) (b.getParent().getParent())).setClipChildren(true);
                    isCommentAnimatingOut = false;
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Shows up to three comments. Existing rows are reused by comment id, and rows that are no
     * longer needed are removed. Returns the new deletable row only when preserve is set.
     */
    private View updateComments(final Comment[] comments, final ViewGroup commentsContainer, final boolean preserve) {
        final View[] newCommentView = new View[]{null};
        // preserve=false, or a null array, clears the list, so every row is new.
        if (!preserve || comments == null) {
            commentsContainer.removeAllViews();
        }
        if (comments == null) {
            return null;
        }
        final TextView moreInfo = (TextView) findViewById(R.id.more_information);
        commentCount = comments.length;

        if (comments.length > 3) {
            moreInfo.setVisibility(View.VISIBLE);
        } else {
            moreInfo.setVisibility(View.GONE);
        }


        // reuse existing comment views, keyed by comment id
        Map<Integer, View> commentViewMap = new HashMap<>();
        // Rows are keyed by the Integer id set in createCommentView.
        int childCount = commentsContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View commentView = commentsContainer.getChildAt(i);
            final Integer commentId = (Integer) commentView.getTag();
            commentViewMap.put(commentId, commentView);
        }

        // Example with rows 5, 7, 9 and comments 11, 5, 7, 9: row 11 is created and appended after
        // the kept rows, rows 5 and 7 are rebound, and row 9 is removed.
        for (int i = 0; i < commentCount && i <3; ++i) {
            final Comment comment = comments[i];

            View commentView = commentViewMap.get(comment.id);

            if (commentView != null) {
                bindCommentView(comment, commentView);
                commentViewMap.remove(comment.id);
            } else {
                commentView = createCommentView(comment, commentsContainer);
                commentsContainer.addView(commentView);
                // A row the user may delete counts as the user's new comment; when several new
                // rows qualify, the last one wins.
                if (comment.mayDelete) {
                    newCommentView[0] = commentView;
                }
            }
        }

        if (moreInfo != null) {
            // More-info opens the full comment list for result 1100, passing the preserve flag and
            // the product.
            moreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logFeedbackEvent("qf_sub_fc_0_1", "product_ean_id", productEanId);
                    Intent intent = new Intent(getActivity(), QFUserCommentsActivity.class);
                    intent.putExtra("Preserve_order", preserve);
                    intent.putExtra("product_contents", product);
                    startActivityForResult(intent, 1100);
                }
            });
        }

        // Rows left in the map belong to comments no longer among the first three.
        for (Map.Entry<Integer, View> entry : commentViewMap.entrySet()) {
            commentsContainer.removeView(entry.getValue());
        }
        if (preserve) {
            return newCommentView[0];
        } else {
            return null;
        }
    }


    /**
     * Shows the help dialog on first run, or while the help dialog has not been shown or
     * confirmed. The first-run flag is then stored as false.
     */
    private void showFirstRunDialog() {
        SharedPreferences sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean isFirstRun = sp.getBoolean("isFirstRunChanged", true);
        if (isFirstRun || !(HelpDialogFragment.shownOnce) || !(HelpDialogFragment.confirmed)) {
            FragmentManager fm = getSupportFragmentManager();
            HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
            helpDialogFragment.show(fm, "Sample Fragment");

            getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRunChanged", false).apply();
        }
    }

    /**
     * A German locale selects the German page. resolveActivity prevents a start when no app can
     * open the link, and any other exception is ignored.
     */
    private void openMethodologyPage() {
        final String sUrl = LocaleUtils.isGerman(CodecheckApplication.getInstance()) ?
                "https://www.productguide.example/hintergrund/bewertungskreis" :
                "https://about.productguide.example/methodology/";

        try {
            final Uri uri = Uri.parse(sUrl);
            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Without a handling activity, nothing is opened.
            if (mIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as openMethodologyPage, with the business-model pages.
     */
    private void openBusinessModelPage() {
        final String sUrl = LocaleUtils.isGerman(CodecheckApplication.getInstance()) ?
                "https://about.productguide.example/de/geschaeftsmodell/" :
                "https://about.productguide.example/business-model/";

        try {
            final Uri uri = Uri.parse(sUrl);
            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (mIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mIntent);
            }
        } catch (Exception e) {

        }

    }

    /**
     * True only when the feature flag is on, the dialog was never shown, the user has not scrolled
     * and there is no session user.
     */
    private boolean shouldShowPersonalization() {
        SharedPreferences pref = getCodecheckApp().getAppPreferences();
        boolean isAlreadyShown = pref.getBoolean("isPersonalizeShown", false);

        boolean isFeatureOn = false;
        if (pref.getBoolean("feature_hilited_category_link", false)) {
            isFeatureOn = true;
        }
        return isFeatureOn && !isAlreadyShown && !userScrolled && SessionManager.getInstance().getUser() == null;
    }

    /**
     * Sets the rating step from stored flags and counts visited product screens in the app's named
     * preferences file.
     */
    private void initRatingCounter() {
        SharedPreferences sp = getSharedPreferences("Codecheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean ratedOnce = sp.getBoolean("rated_once", false);

        // A user who rated once is asked to recommend instead.
        if (ratedOnce) {
            ratingStep = RatingStep.AskRecommend;
            updateRatingPrompt();
        }

        boolean recommendedOnce = sp.getBoolean("recommended_once", false);

        if (recommendedOnce) {
            hotchemi.android.rate.a_2.p(this).j(30);
            hotchemi.android.rate.a_2.p(this).l(30);
            // After a recommendation, every screen adds one visit.
            int currentVisited = sp.getInt("visited_products", 0);
            editor.putInt("visited_products", currentVisited + 1);
            editor.apply();
        }

        if (hotchemi.android.rate.a_2.p(this).o()) {
            int counter = sp.getInt("visited_products", 0);
            // This increment is skipped after a recommendation, so one screen adds at most one
            // visit.
            if (!(recommendedOnce)) {
                counter++;
                editor.putInt("visited_products", counter);
                editor.apply();
            }
        }
    }

    /**
     * A pending new row starts its animation. The remaining checks only return and start nothing.
     */
    private void onLayoutChanged() {
        if (pendingCommentView != null) {
            animateNewCommentIn();
            return;
        }
        if (isCommentAnimatingOut) {
            return;
        }
        if (!animateNewComments) {
            return;
        }
        if (commentsHeight == scrollView.getHeight()) {
        }


    }

    /**
     * The question shows every third call, or whenever the last comment update found no comments;
     * the counter starts at 1. Calls 1 and 2 hide it, call 3 shows it. A product bound without a
     * comment array leaves commentCount at its last value.
     */
    private void updateQualityQuestionCounter() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int counter = defaultSharedPreferences.getInt("codecheck_qf_question_counter", 1);
        if (((counter % 3) == 0) || commentCount == 0) {
            showQualityQuestion = true;
        } else {
            showQualityQuestion = false;
        }
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putInt("codecheck_qf_question_counter", counter + 1);
        editor.apply();
    }


    /**
     * Advances the counter, then shows or hides the question and the motivation message together.
     */
    private void updateQualityFeedbackVisibility() {
        updateQualityQuestionCounter();

        if (showQualityQuestion) {
            qfQuestionContainer.setVisibility(View.VISIBLE);
            motivationContainer.setVisibility(View.VISIBLE);
        } else {
            qfQuestionContainer.setVisibility(View.GONE);
            motivationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog uses the current activity, which may be a screen other than this one.
     */
    private void showNoInternetDialog() {
        BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
                builder.setMessage(R.string.no_internet);
                builder.setNeutralButton(R.string.title_cancel_btn, null);
                builder.create().show();
            }
        });
    }

    /**
     * Same pattern as the no-internet dialog, with the login-problem message.
     */
    private void showLoginError() {
        BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
                builder.setMessage(R.string.login_problem);
                builder.setNeutralButton(R.string.title_cancel_btn, null);
                builder.create().show();
            }
        });
    }

    /**
     * onActivityResult passes the result for request 9001 to handleSignInResult.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Runs only when the intent says the user just logged in. It adds a pending favorite, then
     * sets the profile icon with the same fallbacks as onResume, using a placeholder of size 63.
     */
    private void setupProfileMenu() {
        if (getIntent().getBooleanExtra("logged_in", false)) {
            if (BaseActivity.app.hasPendingFavorite()) {
                isFavorite = true;
                favoritesButton.setImageResource(R.drawable.heart_blue);
                addFavoriteAsync(product.id);
            }
            Bitmap userImage = getProfilePicFromInternalStorage();
            if(userImage != null) {
                Bitmap output = getCroppedBitmap(userImage);
                ImageView profileView = new ImageView(getActivity());
                profileView.setImageBitmap(output);

                MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                Drawable resourceProfile = profileView.getDrawable();
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                resourceProfile.setColorFilter(cf);
                selectedItem.setIcon(resourceProfile);
                MenuItem selectedTab = bottomNav.getMenu().getItem(2);
                selectedTab.setChecked(true);
            } else {
                if (BaseActivity.app.getProfilePhotoUrl() != null) {
                    final String imgUrl = BaseActivity.app.getProfilePhotoUrl();
                    Picasso.with(getApplicationContext()).load(imgUrl).placeholder(R.drawable.profile_blue).resize( 64, 64).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                            Bitmap output = getCroppedBitmap(bitmap);
                            ImageView profileView = new ImageView(getActivity());
                            profileView.setImageBitmap(output);

                            MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                            Drawable resourceProfile = profileView.getDrawable();
                            ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(1);
                            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                            resourceProfile.setColorFilter(cf);
                            selectedItem.setIcon(resourceProfile);
                            MenuItem selectedTab = bottomNav.getMenu().getItem(2);
                            selectedTab.setChecked(true);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                            selectedItem.setChecked(false);
                            selectedItem.setIcon(R.drawable.profile_blue);
                        }
                    });

                }  else {

                    String name = getUserNameforNavigation();
                    AvatarPlaceholder avatarPlaceHolder = new AvatarPlaceholder(name, 63);
                    MenuItem selectedItem = bottomNav.getMenu().getItem(3);
                    selectedItem.setIcon(avatarPlaceHolder);

                }
            }
        }
    }
    
    /**
     * Online, logs Feedback_view and opens feedback, brought to the front. Offline, premium users
     * see a not-available-offline message and others see no internet.
     */
    private void openFeedbackIfAvailable() {
        if (productApi.isNetworkAvailable()) {
            if (app != null) {
                app.logProductEvent("Feedback_view","product_ean_id", productEanId, "category_id", String.valueOf(product.categoryId), "category_name", product.categoryName);
            }
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            final int messageId;
            if (getActivity() != null && BaseActivity.app.isPremium()) {
                messageId = R.string.feature_not_available_offline;
            } else {
                messageId = R.string.no_internet;
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(messageId);
                    builder.setNeutralButton(R.string.close_button, null);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Due after more than 90 whole days since the first run. toDays truncates, so 90 days and 23
     * hours count as 90 and are not due. An app already marked as rated is never due.
     */
    private boolean isRatingPromptDue() {
        boolean isDue = false;
        if (BaseActivity.app == null || !BaseActivity.app.isAppRated()) {
            long currentTime = System.currentTimeMillis();
            long firstRunTime = 0;
            long timeElapsedMillis = 0;
            long timeElapsedDays = 0;
            firstRunTime = BaseActivity.app.getFirstRunTime();
            long timediff = currentTime - firstRunTime;
            timeElapsedMillis = timediff;
            timeElapsedDays = TimeUnit.MILLISECONDS.toDays(timeElapsedMillis);
            if (timeElapsedDays > 90) {
                isDue = true;
            }
        }
        return isDue;
    }

    /**
     * Wires the rate text to the quality dialog. Yes opens the tried screen for result 1200; no
     * opens the not-tried screen. Offline, the text and icon are hidden.
     */
    private void setupRatingButton() {
        final TextView rate = (TextView) findViewById(R.id.rate);
        final ImageView icon = (ImageView) findViewById(R.id.icon);
        rateText = rate;
        rateIcon = icon;
        if (!BaseActivity.app.isOfflineMode()) {
            if (rateText != null) {
                rateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Dialog customDialog = new Dialog(getActivity());
                        customDialog.setContentView(R.layout.qf_dialog_1);
                        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        customDialog.show();
                        customDialog.getWindow().setGravity(Gravity.BOTTOM);

                        customDialog.findViewById(R.id.rating_btn_no).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.logFeedbackAnswer("qf_q1_fc_0_1", "product_ean_id", productEanId, "qf_q1_answer", "no");

                                customDialog.dismiss();
                                Intent intent = new Intent(ProductActivity.this, QFProductNotTriedQuestionActivity.class);
                                // A null product skips the screen start but still dismisses the
                                // dialog.
                                if (product != null) {
                                    intent.putExtra("product_contents", product);
                                    intent.putExtra("product_tried", false);

                                    startActivity(intent);
                                }
                            }


                        });

                        customDialog.findViewById(R.id.rating_btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.logFeedbackAnswer("qf_q1_fc_0_1", "product_ean_id", productEanId, "qf_q1_answer","yes");

                                customDialog.dismiss();
                                Intent intent = new Intent(ProductActivity.this, QFProductTriedQuestionActivity.class);
                                if (product != null) {
                                    intent.putExtra("product_contents", product);
                                    intent.putExtra("product_tried", true);
                                    startActivityForResult(intent, 1200);
                                }

                            }
                        });

                        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                app.logFeedbackEvent("qf_q1_closed_fc_0_1", "product_ean_id", productEanId);
                            }
                        });

                    }
                });
            }
        } else {
            rateText.setVisibility(View.GONE);
            rateIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Leaves the current screen in place and slides the outgoing one down.
     */
    private void applyNoChangeTransition() {
        this.overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
    }


    /**
     * Sends the event only when loginStateHelper exists, with country when known and account type
     * always, as both partner and callback parameters.
     */
    private void trackAdjustEvent(AdjustEvent adjustEvent) {
        String country = null;
        if (loginStateHelper != null) {
            country = loginStateHelper.getCountry();

            if (country != null) {
                adjustEvent.addPartnerParameter("user_country", country);
                adjustEvent.addCallbackParameter("user_country", country);
            }
            adjustEvent.addPartnerParameter("account_type", loginStateHelper.getAccountType());
            adjustEvent.addCallbackParameter("account_type", loginStateHelper.getAccountType());
            Adjust.trackEvent(adjustEvent);

        }
    }

    /**
     * Mirror of addFavoriteAsync for removal, with isVotingDown as the result flag and the same
     * rule for error dialogs.
     */
    private void removeFavoriteAsync(final Long productId) {
        new AsyncTask<Long, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Long... params) {
                isVotingDown = true;
                ApiService apiService = new ApiService(app.getApiClient());
                try {
                    apiService.removeFavorite(productId);
                } catch (final ServiceException e) {
                    isVotingDown = false;
                    final String message = e.getMessage();

                    if(!message.toLowerCase().contains("session is invalid")) {

                        BaseActivity.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity());
                                builder.setMessage(message);
                                builder.setNeutralButton(R.string.title_cancel_btn, null);
                                builder.create().show();
                            }
                        });
                    }
                }
                return isVotingDown;
            }
        }.execute(product.id);
    }
}
