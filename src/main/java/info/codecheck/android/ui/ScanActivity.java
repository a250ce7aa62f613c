/*
 * Runs the barcode scanner screen and routes each scanned code to a product lookup or a result
 * dialog. onCreate builds the capture context, barcode capture, camera source and capture view,
 * then the ad banner, recently viewed list and bottom navigation. Lifecycle callbacks drive the
 * camera through ScanState with startScanning, pauseScanning and stopScanning; a delayed stop
 * posted on a main-thread handler turns the camera fully off unless onResume cancels it first. A
 * scan arrives in f, which counts it and checks the quota. onBarcodeScanned then pauses the camera
 * and posts onBarcodeDecoded, whose numeric codes start an Rx lookup on an IO thread; its observer
 * opens the product, search results or the not-found login path. Google sign-in results return
 * through onActivityResult and fetch a login hash in the background.
 */
package info.codecheck.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.belritra.datacapture.barcode.data.Symbology;
import com.belritra.datacapture.core.common.geometry.FloatWithUnit;
import com.belritra.datacapture.core.common.geometry.MeasureUnit;
import com.belritra.datacapture.core.common.geometry.SizeWithUnit;
import com.belritra.datacapture.core.source.FrameSourceState;
import com.belritra.datacapture.core.source.TorchState;
import com.belritra.datacapture.core.ui.DataCaptureView;

import ia.b_2;

import app.ui.LocaleHelper;
import app.ui.ScanQuota;
import app.util2.CardNumberValidator;

import login.GoogleLoginListener;
import login.LoginDialog;
import info.codecheck.android.model.SessionManager;
import ads.AdLoader;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.banners.AdSlot;
import info.codecheck.android.ui.ocr.ProductNotFoundActivity;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.HashMap;

import context.c_2;

public class ScanActivity extends BaseActivityEx2 implements
		DialogInterface.OnCancelListener, b_2,
        GoogleLoginListener {
	/**
	 * Log tag for the scanner state warnings and for failed sign-in results.
	 */
	public static final String TAG = ScanActivity.class.getSimpleName();

    /**
     * Shared by all instances. startScanning sets it when the state moves from Stopped to Started,
     * and stopScanning clears it. Each startScanning call first stops whatever instance is
     * recorded here.
     */
    private static ScanActivity activeInstance;
    /**
     * Static, so all instances share it. setupScanner creates a new capture context only while the
     * flag is clear, and stopScanning clears it again.
     */
    private static boolean belritra_initialized = false;

    /**
     * Capture objects built once in setupScanner. Code that touches cameraSource checks it for
     * null, and stopScanning returns early while barcodeCapture is null.
     */
    private c_2 dataCaptureContext = null;
    private ia.a_2 barcodeCapture = null;
    private kb.c_2 cameraSource = null;
    private RelativeLayout camContainer;
    private View cameraView;
    private View cameraPermissionView;

    private LinearLayout rootView;

    private RecyclerView recentlyViewedList;
    private TextView recentlyViewedTitle;
    private ViewGroup offlineModeLayout;
    /**
     * Default shared preferences. They hold the scan counter and are also handed to ScanQuota.
     */
    SharedPreferences preferences;
    UsageHistory recentlyViewedHelper;
    private RecentProductsAdapter recentlyViewedAdapter;
    /**
     * Scan quota. f checks hasScansLeft before a scan is handled, and consumeScan is called only
     * after a lookup returns a non-empty result.
     */
    private ScanQuota pushPermissionHelper;

    /**
     * The product lookup in flight, if any. cancelProductLookup unsubscribes it before each new
     * lookup, after completion or error, and in onStop, so results from an earlier lookup can't
     * reach the observer once it has been dropped.
     */
    protected rx.Subscription productSubscription;
    /**
     * Static, assigned in onCreate. It is read by the lookup observable and the anonymous
     * listeners, and setupScanner needs it for the sound and light settings.
     */
    protected static CodecheckApplication app;
    private CodecheckService productRepository;

    /**
     * Read from the launching intent's extra, with false as the default.
     */
    private boolean shouldOpenMainActivityOnBack;

    private BottomNavigationView navigationView;
    /**
     * The product being handled. It starts as a placeholder holding only the ean and is replaced
     * by the lookup result. It is cleared after a product or search screen opens, after an error,
     * and when a result dialog is cancelled.
     */
    private Product currentProduct;
    /**
     * Language in use when the activity was created. onResume compares it with the current one and
     * recreates the activity on a change.
     */
    String localeTag;
    
    ViewGroup adContainer;
    ViewGroup adBannerBlock;
    AdLoader bannerAd;
    private LoginDialog loginDialog;
    private boolean isTablet;
    /**
     * Set to true on any bottom-navigation selection and cleared after a successful sign-in or
     * when the launching intent reports a login.
     */
    private boolean loginPending;
    private float density;
    /**
     * True from onResume until onStop. selectScanTab restarts the camera only while this holds.
     */
    private boolean isActive = false;

    private int counter = 0;
    /**
     * Stays None if setupScanner cannot create the capture view. Otherwise it becomes Stopped and
     * then moves between Started, Paused and Stopped through the three scanning methods.
     */
    private ScanState scannerState = ScanState.None;
    /**
     * Set once the user taps the open-settings link. After that, showCameraPermissionDenied
     * returns without switching the views again.
     */
    private boolean cameraPermissionDenied = false;
    /**
     * The runnable that stops the camera fully. pendingRunnable holds it while a delayed stop is
     * queued, so onPause, onStop and onResume can cancel or replace that one queued stop.
     */
    private Runnable stopRunnable;
    private Runnable pendingRunnable;
    private Handler handler;
    private ImageButton searchIcon;

    /**
     * Started means the camera and capture are on. Paused means they were turned off after a scan
     * or in onPause. Stopped means a full stop that also releases activeInstance. None means the
     * scanner was never set up.
     */
    enum ScanState {
        None, Stopped, Paused, Started
    }

	// Implement *onCreate()* method to start the activity.
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before any findViewById lookup below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Kept for onResume, which recreates the activity if the user has switched language since
        // then.
        localeTag = LocaleHelper.getLanguage2(getActivity().getApplicationContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pushPermissionHelper = new ScanQuota(preferences);
        recentlyViewedList = (RecyclerView) findViewById(R.id.recycler_view);
        recentlyViewedTitle = (TextView) findViewById(R.id.recently_viewed_title);
        offlineModeLayout = (ViewGroup) findViewById(R.id.offline_mode_layout);
        tintManager.setStatusBarTintEnabled(false);
        searchIcon = (ImageButton) findViewById(R.id.search_icon);
        rootView = (LinearLayout) findViewById(R.id.root_view);

        // Assigned before setupScanner because setupCameraSource and getFeedbackSound read the
        // light and sound settings through app.
        app = getCodecheckApp();
        shouldOpenMainActivityOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false);

        productRepository = new CodecheckService(app.getSession());

        // Bound to the main looper. Delayed stops and decoded barcodes run on the UI thread
        // through it.
        handler = new Handler(getMainLooper());
        // Clears pendingRunnable before stopping, so later lifecycle callbacks see no stop left to
        // cancel.
        stopRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingRunnable = null;
                    stopScanning();
                }
        };

        camContainer = (RelativeLayout)findViewById(R.id.cam_container);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        View searchButton = findViewById(R.id.search_button);
        // Only users without a subscription get the search entry, which opens SearchActivity with
        // an empty query. For subscribers both the icon and the button are hidden.
        if (!app.isSubscriptionUser()) {
            searchIcon.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ScanActivity.this, SearchActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra("query", "");
                    startActivity(intent);
                    ScanActivity.this.overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
                }
            });
        } else {
            searchIcon.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
        }

        // Must run after camContainer and app are set, because setupScanner adds the capture view
        // to camContainer.
        setupScanner();

        adContainer = (ViewGroup) findViewById(R.id.ad_banner_container);
        // setAdTopMargin converts the dp value with the display metrics. Tablets get 25 dp and
        // other devices 70 dp.
        if (isTablet) {
            setAdTopMargin(adContainer, 25);
        } else {
            setAdTopMargin(adContainer, 70);
        }

        bannerAd = new AdLoader(this, AdSlot.BannerScanner);
        // Inflating with adContainer as the parent attaches the banner block and returns that
        // parent, so later lookups on adBannerBlock search within the whole container.
        adBannerBlock = (ViewGroup) getLayoutInflater().inflate(R.layout.ad_block_banner_scanner, adContainer);
        if (bannerAd != null) {
            // From here on adContainer points at the inner ad container, and that is the view
            // loadAd shows and hides.
            adContainer = (ViewGroup) adBannerBlock.findViewById(R.id.view_ad_container);
            // The switch-off link logs which screen it was tapped on and opens the paywall.
            adBannerBlock.findViewById(R.id.ad_switch_off).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap connectionParams = getCodecheckApp().getConnectionParams();
                    connectionParams.put("app_screen", "ScannerScreen");
                    getCodecheckApp().logEventWithMapAndConnection("switch_off_ads", connectionParams);
                    if (SubscriptionManager.Companion.getInstance().isSubscribed()) {
                        Intent intent = PaywallPurchasley.createIntent(getActivity(), PaywallPurchasley.defaultPlacement);
                        startActivity(intent);
                    } else {
                        Intent intent = PaywallPurchasley.createIntent(getActivity(), PaywallPurchasley.defaultPlacement);
                        startActivity(intent);
                    }
                }
            });
            // The banner is added to the inner container, so hiding that container hides the ad.
            adContainer.addView(bannerAd);
        }

        // Runs again on every onResume so the banner follows the ad-free state.
        loadAd();
        setupRecentlyViewed();
        initializeGoogleLogin();
        app.setOcrFlow(false);
        setupBottomNavigation();
        // Must run after setupBottomNavigation, because it can refresh the profile tab icon on
        // navigationView.
        onProfileClicked();

        // Looked up last. onResume null-checks them, but showCameraPermissionDenied uses them
        // directly.
        cameraPermissionView = findViewById(R.id.camera_permission_view);
        cameraView = findViewById(R.id.camera_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        displayReviewIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // recreate() doesn't return early, so the rest of onResume still runs on this instance.
        if (!LocaleHelper.getLanguage2(getApplicationContext())
                .equals(localeTag)) {
            recreate();
        }

        this.isActive = true;
        // The feedback sound is rebuilt from the current sound setting each time. getFeedbackSound
        // returns null when the sound is off.
        barcodeCapture.n().c(new ua.d_2(null, getFeedbackSound()));
        if (cameraSource != null) {
            // The torch state is taken again from the light setting, which may have changed while
            // the screen was away.
            cameraSource.o(getTorchState(app.isScannerLightOn()));
        }

        // Cancels the stop queued by onPause or onStop. When the user comes back within the delay,
        // the camera is only resumed, not stopped and rebuilt.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        // Without camera permission the request flow runs instead of the scanner. With permission
        // the camera views are shown, and startScanning moves a Paused or Stopped scanner to
        // Started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(1);
        } else {
            if (cameraPermissionView != null)
                cameraPermissionView.setVisibility(View.GONE);
            if (cameraView != null)
                cameraView.setVisibility(View.VISIBLE);

            startScanning();
            if (camContainer != null)
                camContainer.setVisibility(View.VISIBLE);
        }

        // The offline-mode layout is shown only to subscription users.
        if (app.isSubscriptionUser()) {
            offlineModeLayout.setVisibility(View.VISIBLE);
        } else {
            offlineModeLayout.setVisibility(View.GONE);
        }

        setupTabProfileIcon(navigationView);
        loadAd();
    }

    // Stop the scanner a while after the screen is left, unless it comes back first.
    @Override
    protected void onPause() {
        pauseScanning();
        // Any earlier queued stop is removed first, so only one stop is ever queued.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = stopRunnable;
        // 6000 ms: the camera is already off after pauseScanning, and this later call also
        // releases activeInstance and the shared context flag.
        handler.postDelayed(pendingRunnable, 6000);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cancelling the lookup here keeps a late result from opening a product or search screen
        // after the user has left.
        isActive = false;
        cancelProductLookup();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // Replaces the 6000 ms stop from onPause with a 500 ms one, so a stopped activity releases
        // the scanner sooner.
        pendingRunnable = stopRunnable;
        handler.postDelayed(pendingRunnable, 500);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the main activity instead of simply finishing this one.
        openMainActivity();
    }

	@Override
	public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
		return CCFirebaseAnalitycs.CodecheckAppScreen.scan;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 1300 and 1302 both return an ean extra and start the same lookup as a
		// scan. Unlike startProductLookup they set no placeholder product, so a not-found error
		// creates one from the ean.
		if (requestCode == 1300 && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				long ean;
				ean = extras.getLong("ean");
                cancelProductLookup();
                productSubscription = buildProductFetchObservable(ean)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(buildProductFetchObserver(ean));
			}
		}

		if (requestCode == 1302 && resultCode == Activity.RESULT_OK) {
			if(data != null) {
				Bundle extras = data.getExtras();
				long ean;
				ean = extras.getLong("ean");
                cancelProductLookup();
                this.productSubscription = buildProductFetchObservable(ean)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(buildProductFetchObserver(ean));
			}
		}
        // 9001 carries the Google sign-in result, which is turned into a login hash request.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInTask(task);
        }
    }

    /**
     * The lookup is deferred: nothing runs until subscribe, and then emitCategories runs on the IO
     * scheduler. The result is always one synthetic category with id -100 whose productList holds
     * the products found for the ean. A ServiceException from the service call is what the
     * observer's onError inspects.
     */
    private rx.Observable buildProductFetchObservable(final long ean) {

        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            public void emitCategories(rx.Subscriber subscriber) {
                CodecheckService service = new CodecheckService(app.getSession());
                Category[] categories = new Category[1];
                Category category = new Category();
                category.id = -100;
                category.hasMoreProducts = false;
                categories[0] = category;
                category.productList = service.getProductsByEan(ean, 0x1000000);
                subscriber.onNext(categories);
                subscriber.onCompleted();
            }

            @Override
            public void call(Object o) {
                emitCategories((rx.Subscriber) o);
            }
        });
    }

    /**
     * observeOn delivers every callback of this observer on the main thread, so it can start
     * activities and change views.
     */
    private rx.Observer buildProductFetchObserver(final long ean) {
        return new rx.Observer() {

            @Override
            public void onCompleted() {
                // The lookup has finished, so its subscription is released.
                cancelProductLookup();
            }

            @Override
            public void onError(Throwable e) {

                // Error 503 only sets the overloaded flag and 100 only clears it, with no message
                // or restart here. 4102 is treated as "not found" and goes to the OCR login path.
                // Any other code, and any other exception, shows a toast and restarts scanning.
                if (e instanceof ServiceException) {
                    ServiceException se = (ServiceException) e;
                    int errCode = se.getErrorCode();
                    switch (errCode) {
                        case 503:
                            app.setServerOverloaded(true);
                            break;
                        case 100:
                            app.setServerOverloaded(false);
                            break;
                        case 4102:
                            app.setServerOverloaded(false);
                            // Guarantees showProductNotFound has a product carrying the ean, even
                            // when the lookup came from onActivityResult without a placeholder.
                            if (currentProduct == null) {
                                currentProduct = new Product();
                                currentProduct.ean = ean;
                            }
                            showProductNotFound();
                            break;
                        default:
                            showScanError(e);
                    }
                } else {
                    showScanError(e);
                }
                cancelProductLookup();
                // showProductNotFound has already read the ean above, so clearing the product here
                // is safe.
                currentProduct = null;
            }

            @Override
            public void onNext(Object o) {
                onCategoriesLoaded((Category[]) o);
            }

            // Each non-empty result uses up one quota scan. Exactly one category with exactly one
            // product opens that product directly. Any other shape, such as three products for one
            // ean, logs the first product under "scanned_multiple" and opens search results with
            // the ean as the query; for ean 4001234567890 the query is "4001234567890".
            public void onCategoriesLoaded(Category[] categories) {
                app.setServerOverloaded(false);
                if (categories != null && categories.length > 0) {
                    pushPermissionHelper.consumeScan();
                    if (categories.length == 1 && categories[0].productList.length == 1) {
                        currentProduct = categories[0].productList[0];
                        String eanLeft = String.valueOf(currentProduct.ean);
                        String eanRight = "_"+String.valueOf(currentProduct.id);
                        String productParameter = eanLeft.concat(eanRight);
                        // The status label for analytics is chosen in this order: isBadProduct
                        // gives "outdated", otherwise status 1 gives "ausgelistet", and anything
                        // else gives "current".
                        if (currentProduct.isBadProduct) {
                            HashMap eventParams = new HashMap();
                            eventParams.put("category_name", String.valueOf(currentProduct.categoryName));
                            eventParams.put("category_main", String.valueOf(currentProduct.rootCatName));
                            eventParams.put("category_id", String.valueOf(currentProduct.categoryId));
                            eventParams.put("product_id", currentProduct.id);
                            eventParams.put("product_ean", currentProduct.ean);
                            eventParams.put("product_status", "outdated");
                            getCodecheckApp().logEventWithMapAndConnection("scanned",
                                    eventParams);

                        } else if (currentProduct.status == 1) {
                            HashMap eventParams = new HashMap();
                            eventParams.put("category_name", String.valueOf(currentProduct.categoryName));
                            eventParams.put("category_main", String.valueOf(currentProduct.rootCatName));
                            eventParams.put("category_id", String.valueOf(currentProduct.categoryId));
                            eventParams.put("product_id", currentProduct.id);
                            eventParams.put("product_ean", currentProduct.ean);
                            eventParams.put("product_status", "ausgelistet");
                            getCodecheckApp().logEventWithMapAndConnection("scanned",
                                    eventParams);
                        } else {
                            HashMap eventParams = new HashMap();
                            eventParams.put("category_name", String.valueOf(currentProduct.categoryName));
                            eventParams.put("category_main", String.valueOf(currentProduct.rootCatName));
                            eventParams.put("category_id", String.valueOf(currentProduct.categoryId));
                            eventParams.put("product_id", currentProduct.id);
                            eventParams.put("product_ean", currentProduct.ean);
                            eventParams.put("product_status", "current");
                            getCodecheckApp().logEventWithMapAndConnection("scanned",
                                    eventParams);
                        }
                        // openProductActivity reads currentProduct, so it must be set before this
                        // call.
                        openProductActivity();
                    } else {
                        if (categories.length > 0){
                           Product product = categories[0].productList[0];
                           if(product != null) {
                               currentProduct = product;
                               String prod_ean = String.valueOf(currentProduct.ean);
                               if (currentProduct.isBadProduct) {
                                   app.logConnectionEventWithTwoParams("scanned_multiple", "prod_ean", prod_ean, "product_status","outdated");

                               } else if (currentProduct.status == 1) {
                                   app.logConnectionEventWithTwoParams("scanned_multiple", "prod_ean", prod_ean, "product_status","ausgelistet");
                               } else {
                                    app.logConnectionEventWithTwoParams("scanned_multiple", "prod_ean", prod_ean, "product_status","current");

                               }
                           }
                        }
                        openSearchResults(categories, Long.toString(ean));
                    }
                } else {
                    showProductNotFound();
                }
            }

        };

    }

    /**
     * Marks the scan tab as checked. Every selection sets loginPending before routing, and the
     * profile tab goes through onProfileClickedPublic. Returning true lets the selected item show
     * as chosen.
     */
    private void setupBottomNavigation() {
        navigationView = (BottomNavigationView) findViewById(R.id.navi_tabs);
        changeScanNavigationItem(navigationView);
        navigationView.getMenu().findItem(R.id.navigation_scan).setChecked(true);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                loginPending = true;
                switch (item.getItemId()) {
                    case R.id.navigation_newsfeed:
                        openMainActivity();
                        break;
                    case R.id.navigation_category:
                        openRootCategoryActivity();
                        break;
                    case R.id.navigation_profile:
                        onProfileClickedPublic();
                        break;
                    case R.id.navigation_menu:
                        openMoreActivity();
                        break;
                }
                return true;
            }
        });
    }

    private void setupScanner() {
        // The capture context is created only when the static flag is clear. barcodeCapture and
        // cameraSource are rebuilt on every call.
        if (!belritra_initialized) {
            dataCaptureContext = c_2.m("YOUR_BELRITRA_LICENSE_KEY");
            belritra_initialized = true;
        }

        setupBarcodeCapture();
        setupCameraSource();

        DataCaptureView v = createDataCaptureView();
        // Without a view the state stays None, so the later start and pause calls only log
        // warnings.
        if (v == null) {
            return;
        }

        scannerState = ScanState.Stopped;

        // Kept invisible until scanning starts. onResume, the permission grant, selectScanTab and
        // showScanError make it visible again.
        camContainer.setVisibility(View.INVISIBLE);
        // The capture view fills the container on all four sides.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.alignWithParent = true;
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        camContainer.addView(v, lp);
    }

    private DataCaptureView createDataCaptureView() {
        DataCaptureView view = DataCaptureView.m(this, dataCaptureContext);
        if (view == null) {
            return null;
        }

        // The overlay is drawn over the view for this barcode capture, and the viewfinder is sized
        // as fractions of the view, 0.75 and 0.35.
        pa.a_2 barcodeCaptureOverlay =
                pa.a_2.c(barcodeCapture, view);
        rb.a_2 viewfinder = new rb.a_2();
        viewfinder.c(new SizeWithUnit(new FloatWithUnit(0.75f, MeasureUnit.FRACTION),
                new FloatWithUnit(0.35f, MeasureUnit.FRACTION)));
        barcodeCaptureOverlay.d(viewfinder);
        view.l(barcodeCaptureOverlay);
        return view;
    }

    private void setupBarcodeCapture() {
        // Enables the symbologies from createScanSettings and the sound chosen by
        // getFeedbackSound. This activity is handed to the capture; it implements the listener,
        // and scans arrive in its f method.
        ia.g_2 barcodeCaptureSettings = createScanSettings();
        barcodeCapture = ia.a_2.m(dataCaptureContext, barcodeCaptureSettings);
        barcodeCapture.n().c(new ua.d_2(null, getFeedbackSound()));
        barcodeCapture.o(true);
        barcodeCapture.k(this);
    }

    private void setupCameraSource() {
        kb.d_2 defaultCameraSettings = ia.a_2.l();
        cameraSource = kb.c_2.n();
        // The camera is configured only when both the camera source and the context exist. The
        // torch value comes from the light setting.
        if (cameraSource != null && dataCaptureContext != null) {
            cameraSource.j(defaultCameraSettings);
            dataCaptureContext.r(cameraSource);
            cameraSource.p(FrameSourceState.ON);
            cameraSource.o(getTorchState(app.isScannerLightOn()));
        }
    }

    /**
     * Enables eight symbologies. onBarcodeDecoded treats only QR as text or a URL and parses every
     * other code as a number. The method is protected, so a subclass can change the list.
     */
    protected ia.g_2 createScanSettings() {
        ia.g_2 settings = new ia.g_2();
        settings.b(Symbology.EAN13_UPCA, true);
        settings.b(Symbology.EAN8, true);
        settings.b(Symbology.UPCE, true);
        settings.b(Symbology.QR, true);
        settings.b(Symbology.CODE128, true);
        settings.b(Symbology.CODE39, true);
        settings.b(Symbology.DATA_MATRIX, true);
        settings.b(Symbology.INTERLEAVED_TWO_OF_FIVE, true);
        settings.c(lb.a_2.b(1000L));

        return settings;
    }

    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // When Play services are unavailable, the platform's error dialog is shown with request
        // code 1 and false is returned.
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, 1).show();
            return false;
        }
        return true;
    }

    private void loadAd() {
        Context context = this.getActivity();
        // Ad-free users get the banner removed and both ad views hidden. Otherwise a new ad view
        // is created, and its listener shows the views only once an ad has loaded and hides them
        // if loading fails.
        if (context != null && ((BaseActivity) context).isAddfree()) {
            bannerAd.removeAdView();
            adBannerBlock.findViewById(R.id.ad_top_banner).setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        } else {
            final AdManagerAdView adView = bannerAd.createAdView(this);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    bannerAd.removeAdView();
                    adBannerBlock.findViewById(R.id.ad_top_banner).setVisibility(View.GONE);
                    adContainer.setVisibility(View.GONE);

                }
                @Override
                public void onAdLoaded() {
                    bannerAd.showAdView(adView);
                    adBannerBlock.findViewById(R.id.ad_top_banner).setVisibility(View.VISIBLE);
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public ua.k_2 getFeedbackSound() {
        // Null means no scan sound, which is what the capture receives when the sound setting is
        // off.
        if(app.isScannerSoundOn()) {
            return ua.k_2.a();
        } else {
            return null;
        }
    }

    public int getScanCount() {
        // Number of scans counted so far, with 0 if nothing has been stored yet.
        return preferences.getInt("SCAN_COUNT_PUSH_PERMISSION", 0);
    }

    private void incrementScanCount() {
        // Read, add one, write back: a stored 4 becomes 5. apply() saves the value in the
        // background.
        int scanCount = getScanCount() + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("SCAN_COUNT_PUSH_PERMISSION", scanCount);
        editor.apply();
    }

    /**
     * Hands the lookup result to SearchActivity as a view action with the ean as the query, then
     * clears currentProduct so a later error can't reuse it.
     */
    void openSearchResults(Category[] categories, String s) {
        app.setOcrFlow(false);
        final Intent intent = new Intent(this, SearchActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SearchManager.QUERY, s);
        intent.putExtra("categories", categories);
        startActivity(intent);
        currentProduct = null;
    }

	public void selectScanTab() {
		// The camera restarts only while the activity is between onResume and onStop. Menu item
		// index 2 is marked checked in both cases.
		if (isActive) {
			startScanning();
			camContainer.setVisibility(View.VISIBLE);
        }
        navigationView.getMenu().getItem(2).setChecked(true);
	}

	public void stopScanningPublic() {
		stopScanning();
	}

	protected void onProfileClickedPublic() {
		// Logged-in users go to the personalization settings. Others get the login dialog with the
		// OCR flow flag cleared, so a successful sign-in leads to the settings screen rather than
		// the not-found flow.
		if (app.isLoggedIn()) {
			openPersonalizationSettingsActivity();
		} else {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            app.setOcrFlow(false);
            loginDialog = new LoginDialog(this.getActivity(), "Scanner", false, true, "navi");
            loginDialog.show(supportFragmentManager, this.getActivity().getResources().getString(R.string.more_app_login));
		}
	}

	// Implement *openProductActivity()* to start the
    // *ProductActivity* with the scanned product.
    void openProductActivity() {
        // The visit is recorded in the navigation helper, the same history the recently viewed
        // list reads. The product is then cleared after the activity starts.
        app.setOcrFlow(false);
        final Intent intent = new Intent(this, ProductActivity.class);
        intent.putExtra("product", currentProduct);
        intent.putExtra("preventInterstitial", true);
        app.getNavigationHelper().addVisit(currentProduct);
        startActivity(intent);
        currentProduct = null;
	}

	void showProductNotFound() {
        // Without a product there is no ean to report, so the generic error path shows a toast and
        // restarts scanning.
        if (currentProduct == null) {
            showScanError(new RuntimeException("Invalid data"));
            return;
        }

        long ean = currentProduct.ean;
        String eanLeft = String.valueOf(ean);
        String eanRight = "_"+String.valueOf(currentProduct.id);
        // The event value joins ean and product id with an underscore; ean 4001234567890 with id
        // 17 gives "4001234567890_17".
        String productParameter = eanLeft.concat(eanRight);
        HashMap eventParams = new HashMap();
        eventParams.put("product_ean", String.valueOf(productParameter));
        getCodecheckApp().logEventWithMapAndConnection("scan_not_found",
                eventParams);
        showOcrLoginDialog(ean);
    }

    private void showOcrLoginDialog(final long ean) {
        // The OCR flag and the ean are stored on app so that the sign-in handling, here or on
        // another screen, can open ProductNotFoundActivity with this ean.
        app.setOcrFlow(true);
        app.setProductNotFoundEan(ean);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        loginDialog = new LoginDialog(this.getActivity(), "Scanner", "Ocr", ean);
        loginDialog.show(supportFragmentManager, this.getActivity().getResources().getString(R.string.more_app_login));
    }

    // Override for the barcode capture listener. You do not need to call `super`.
	@Override
	public void f(ia.a_2 barcodeCapture,
			ia.e_2 session,
			com.belritra.datacapture.core.data.a_2 frameData) {
        // Every detected code is counted, including those that end at the paywall.
        incrementScanCount();

        if (app.isRemoteConfigScanLimitActive()) {
            // With the remote scan limit active, a user who has no scans left and no subscription
            // is sent to the paywall. This path returns without pausing the camera.
            if (!pushPermissionHelper.hasScansLeft() && !SubscriptionManager.Companion.getInstance().isSubscribed()) {
                final Intent messageIntent = PaywallPurchasley.createIntent(this, PaywallPurchasley.defaultPlacement);
                startActivity(messageIntent);
                overridePendingTransition(R.anim.slide_in_left, R.animator.no_change);
                return;
            } else {
                onBarcodeScanned(session);
            }
        } else {
            onBarcodeScanned(session);
        }

	}

    // Override for the barcode capture listener. You do not need to call `super`.
	@Override
	public void s(ia.a_2 barcodeCapture,
			ia.e_2 session,
			com.belritra.datacapture.core.data.a_2 frameData) {

	}

    // Override for the barcode capture listener. You do not need to call `super`.
	@Override
	public void n(ia.a_2 barcodeCapture) {
	}

    // Override for the barcode capture listener. You do not need to call `super`.
	@Override
	public void e(ia.a_2 barcodeCapture) {
	}

    public void onBarcodeScanned(ia.e_2 session) {
        // Only the first barcode in the session's list is used.
        final ka.a_2 barcode = (ka.a_2) session.a().get(0);

        final String data = barcode.c();
        // Logging failures are swallowed so they can never stop a scan from being handled.
        try {
            HashMap connectionParams = getCodecheckApp().getConnectionParams();
            connectionParams.put("product_ean", String.valueOf(data));
            getCodecheckApp().logEventWithMapAndConnection("scan_attemp", connectionParams);
        }catch(Exception e){}

        // Decoding is posted to the main-thread handler because it shows dialogs and starts
        // activities.
        handler.post(new Runnable() {
            public void run() {
                onBarcodeDecoded(barcode.d(), data);
            }
        });
        // The camera is paused at once so no further codes arrive while this one is handled. A
        // dialog action, an error or onResume restarts it.
        pauseScanning();
    }

    /** Override to show a dialog or open another activity.
     */
    protected void onBarcodeDecoded(Symbology symbology, String data) {
        // Non-QR data that isn't a number leaves ean at 0, and CardNumberValidator decides whether
        // to look the value up or show the invalid-barcode dialog.
        if (symbology.compareTo(Symbology.QR) != 0) {
            long ean = 0L;
            try {
                ean = Long.parseLong(data);
            } catch (NumberFormatException e) {};
            if (CardNumberValidator.isValid(ean)) {
                startProductLookup(ean);
            } else {
                showResultDialog(getString(R.string.scan_invalid_barcode), data,
                        null);
            }
        } else {
            String url = null;
            if (data.startsWith("http"))
                url = data;
            else if (data.startsWith("www."))
                url = "http://"+data;
            if (url == null || !URLUtil.isValidUrl(url) || !(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
                showResultDialog(getString(R.string.scan_qr_code_text), data, null);
            } else {
                showResultDialog(getString(R.string.scan_qr_code_web), data, url);
            }
            getCodecheckApp().logEventWithLongParam("scanner", "qr", data, 0);
        }
    }

    private void startProductLookup(long ean) {
        // The placeholder holds the ean, so the not-found path can report it even though the
        // lookup returned no product.
        currentProduct = new Product();
        currentProduct.ean = ean;
        cancelProductLookup();
        this.productSubscription = buildProductFetchObservable(ean)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(buildProductFetchObserver(ean));
    }

    private void cancelProductLookup() {
        // Safe to call repeatedly; it does nothing when no lookup is in flight.
        if (productSubscription != null) {
            productSubscription.unsubscribe();
            productSubscription = null;
        }
    }

	@Override
	public void onGoogleLoginRequested() {
		// Sign-in needs both the network and Play services. Any earlier Google session is signed
		// out before a new sign-in starts. Missing Play services shows the login-problem dialog,
		// on top of the error dialog checkPlayServices has already shown; otherwise the
		// no-connection dialog appears.
		boolean playServicesAvailable = this.checkPlayServices();
		if (productRepository.isNetworkAvailable() && playServicesAvailable) {
            logoutGoogle();
            googleSignIn();
		} else {
			if(!playServicesAvailable) {
				loginProblemDialog();
			} else {
				noInternetConnectionDialog();
			}
		}
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        // A result dialog cancelled by back or an outside tap drops the product and resumes
        // scanning.
        currentProduct = null;
        startScanning();
    }

    private void showResultDialog(String title, final String text, final String url) {
        final Dialog dialog = new Dialog(this);
        dialog.setOwnerActivity(this);
        dialog.setContentView(R.layout.web_open_dialog);
        dialog.setTitle(title);

        ((TextView) dialog.findViewById(R.id.qr_text)).setText(text);
        Button openButton = (Button) dialog.findViewById(R.id.open_button);
        // Without a URL the button runs a web search for the scanned text and finishes this
        // activity. If no app can handle the search, a toast appears and scanning resumes instead.
        if (url == null) {
            openButton.setText("Im Web suchen");
            openButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, text);
                    try {
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(app,
                                R.string.scan_can_not_open_site,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        startScanning();
                    }
                }
            });
        } else {
            // With a URL the button opens it in a viewer and finishes this activity.
            openButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
                }
            });
        }

        ((Button) dialog.findViewById(R.id.copy_button)).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The scanned text goes to the clipboard with an empty label, and then scanning
                // resumes.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", text);
                clipboard.setPrimaryClip(clip);
                dialog.dismiss();
                startScanning();
            }
        });
        ((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startScanning();
            }
        });
        // Cancelling the dialog ends in onCancel, which restarts scanning.
        dialog.setOnCancelListener(this);
        // Showing a dialog on a finishing activity would fail, so in that case no dialog is shown.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void startScanning() {
        // Any recorded instance is stopped first, including this one. From Started with
        // activeInstance set to this, stopScanning moves the state to Stopped and the Stopped
        // branch below starts it again. A state of None only logs a warning.
        if(activeInstance != null){
            activeInstance.stopScanning();
        }

        if (scannerState == ScanState.Stopped) {
            scannerState = ScanState.Started;
            activeInstance = ScanActivity.this;
            startCamera();
        } else if (scannerState == ScanState.Paused) {
            scannerState = ScanState.Started;
            startCamera();
        } else if (scannerState != ScanState.Started){
            Log.w(TAG, "Invalid scanner state for startScanning()");
        }
    }

    private void pauseScanning() {
        // Only Started is paused. Paused and Stopped are silently left alone, and None logs a
        // warning.
        if (scannerState == ScanState.Started) {
            scannerState = ScanState.Paused;
            stopCamera();
        } else if (scannerState == ScanState.Paused || scannerState == ScanState.Stopped) {
        } else {
            Log.w(TAG, "Invalid scanner state for pauseScanning()");
        }
    }

    private void stopScanning() {
        if (barcodeCapture == null) {
            return;
        }

        // A full stop from Started or Paused also releases activeInstance and clears the shared
        // context flag, so the next setupScanner creates a new context.
        if (scannerState == ScanState.Paused || scannerState == ScanState.Started) {
            scannerState = ScanState.Stopped;
            activeInstance = null;
            belritra_initialized = false;
            stopCamera();
        } else if (scannerState != ScanState.Stopped) {
            Log.w(TAG, "Invalid scanner state for stopScanning()");
        }
    }

    private void stopCamera() {
        // Turns capture off and switches the camera's frame source off.
        barcodeCapture.o(false);
        if (cameraSource != null) {
            cameraSource.e(FrameSourceState.OFF, null);
        }
    }

    private void startCamera() {
        // Logs "scan_view" on every camera start, including resumes from Paused.
        HashMap eventParams = new HashMap();
        getCodecheckApp().logEventWithMapAndConnection("scan_view",
                eventParams);

        barcodeCapture.o(true);
        if (cameraSource != null) {
            cameraSource.e(FrameSourceState.ON, null);
        }
    }

    private void setAdTopMargin(ViewGroup adContainer, int dp){
        // dp is converted with the display density, so 70 dp at density 2.0 gives 140 pixels. The
        // cast requires the container to sit in a RelativeLayout.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
        layoutParams.setMargins(0, pixels, 0, 0);
        adContainer.setLayoutParams(layoutParams);
    }

    // This method is an example implementation of `ActivityCompat.OnRequestPermissionsResultCallback`.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grant result can be empty if permissions dialogs gets dismissed
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanning();
            camContainer.setVisibility(View.VISIBLE);
        } else {
            HashMap eventParams = new HashMap();
            getCodecheckApp().logEventWithMapAndConnection("scan_deny_camera",
                    eventParams);
        }
    }

    // This method requests the Camera permission.
    private void requestCameraPermission(final int requestCode) {
        // When the platform says a rationale should be shown, the denied view is shown instead of
        // a new request. Otherwise the system dialog asks, and the answer arrives in
        // onRequestPermissionsResult.
        boolean justBlocked = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        if (justBlocked) {
            showCameraPermissionDenied();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, requestCode);
        }
    }

    private void showCameraPermissionDenied() {
        if (cameraPermissionDenied)
            return;

        // The camera view is swapped for the permission notice, whose link opens this app's
        // details page in the system settings.
        cameraPermissionView.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.GONE);

        TextView openSettingButton = (TextView)findViewById(R.id.open_setting);
        openSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                cameraPermissionDenied = true;
            }
        });
    }

    private void showScanError(Throwable e) {
        // A missing message, or a null-reference message, gets the generic text. Any other message
        // is inserted into the "reason" string.
        boolean scannerSetupFailed =
                e.getLocalizedMessage() == null || e.getLocalizedMessage().toLowerCase().contains("on a null object");

        // Only users without a subscription see the toast. Every user gets scanning restarted and
        // the camera shown.
        if (!app.isSubscriptionUser()) {
            String errorMessage = scannerSetupFailed ?
                    getString(R.string.data_not_loaded) :
                    String.format(getString(R.string.data_not_loaded_reason),
                            e.getLocalizedMessage());
            Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_SHORT).show();
        }
        startScanning();
        camContainer.setVisibility(View.VISIBLE);
    }


    private void setupRecentlyViewed() {
        // The app's navigation helper is preferred, since openProductActivity records visits
        // there. A new history is built only if the app has none.
        if (getCodecheckApp().getNavigationHelper() != null) {
            recentlyViewedHelper = getCodecheckApp().getNavigationHelper();
        } else {
            this.recentlyViewedHelper = new UsageHistory(BaseActivity.getCurrentActivity());
        }

        CategoryListener listener = new CategoryListener() {
            @Override
            public void onProductClick(Product product) {
            }

            @Override
            public void onCategoryClick(Category category) {

            }
        };

        // The title is shown only when there is at least one recently viewed product.
        if (recentlyViewedHelper.getProducts().size() > 0) {
            recentlyViewedTitle.setVisibility(View.VISIBLE);
        } else {
            recentlyViewedTitle.setVisibility(View.GONE);
        }

        recentlyViewedAdapter = new RecentProductsAdapter(this.getActivity(), recentlyViewedHelper.getProducts(), R.layout.product_recently_viewed_scanner, listener);

        recentlyViewedList.setHasFixedSize(false);
        // Horizontal list, and the snap helper settles it on one item at a time.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recentlyViewedList.setLayoutManager(layoutManager);
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recentlyViewedList);
        recentlyViewedList.setAdapter(recentlyViewedAdapter);
    }

    public TorchState getTorchState(boolean torchOn) {
        // true maps to ON and false to OFF.
        if (torchOn) {
            return TorchState.ON;
        } else if (!torchOn) {
            return TorchState.OFF;
        } else {
            return TorchState.OFF;
        }
    }

    private void applySlideInTransition() {
        overridePendingTransition(R.anim.slide_in_left, R.animator.no_change);
    }

    private void handleGoogleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed; that is logged with its status
            // code and shows the login-problem dialog.
            final GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            AsyncTask<String, Void, LoginHash> task = new AsyncTask<String, Void, LoginHash>() {
                protected LoginHash requestLoginHash(String... strings) {
                    LoginHash loginHash = null;
                    try {
                        // A ServiceException is swallowed and leaves the hash null, which
                        // onPostExecute treats as a failed login.
                        loginHash = productRepository.fetchLoginHash(strings[0]);
                    }catch (ServiceException e) {
                        String error = e.getMessage();
                    }
                    return loginHash;
                }

                @Override
                protected LoginHash doInBackground(String... strings) {
                    return requestLoginHash(strings);
                }

                @Override
                protected void onPostExecute(LoginHash loginHash) {
                    try {
                        // Runs once the login hash request has finished. A null hash, meaning
                        // the request failed, shows the login-problem dialog.
                        SessionManager.getInstance().setLoginHash(loginHash);
                        // The hash is stored in the session even when it is null, before it is
                        // checked.
                        app.resetEmailOnTheWayFlags(loginHash);
                        if (loginHash != null) {
                            saveGoogleLoginSuccessParameter(acct, loginHash);
                            app.logConnectionEventWithThreeParams("Login_method", "screen_name", "Scanner",
                                    "login_method", app.getLoginMethod(), "login_source", app.getLoginSourceTrackingParameter());
                            loginPending = false;
                            // loginPending was cleared just above, so this branch depends only on
                            // app.isOcrFlow(). It opens ProductNotFoundActivity with the ean
                            // stored by showOcrLoginDialog.
                            if (app.isOcrFlow() && !loginPending) {
                                app.logConnectionEventWithTwoParams("ocr_login", "screen_name", "Scanner",
                                        "login_method", app.getLoginMethod());
                                Intent intent = new Intent(ScanActivity.this, ProductNotFoundActivity.class);
                                intent.putExtra("productEAN", String.valueOf(app.getProductNotFoundEan()));
                                intent.putExtra("product_category", app.getOcrProductCategory());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                            applySlideInTransition();
                        } else {
                            loginProblemDialog();
                        }
                    } catch (ServiceException e) {
                        loginProblemDialog();
                    }
                }
            };

            // The request runs on the thread pool with the account's ID token as its only
            // argument.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, acct.getIdToken());
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            loginProblemDialog();
        }
    }

    private void onProfileClicked() {
        // Both values come from extras on the intent that launched this activity, and both default
        // to false.
        boolean loggedIn = getIntent().getBooleanExtra("logged_in", false);
        boolean isOcrFlow = getIntent().getBooleanExtra("is_ocr_flow", false);

        if (loggedIn) {
            // After a login from the OCR flow, the not-found screen opens with the ean and
            // category stored on app.
            if (isOcrFlow) {
                app.logConnectionEventWithTwoParams("ocr_login", "screen_name", "Scanner",
                        "login_method", app.getLoginMethod());
                Intent intent = new Intent(ScanActivity.this, ProductNotFoundActivity.class);
                intent.putExtra("productEAN", String.valueOf(app.getProductNotFoundEan()));
                intent.putExtra("product_category", app.getOcrProductCategory());
                startActivity(intent);
            }
            loginPending = false;
            setupTabProfileIcon(navigationView);
        }

        // While loginPending is set, the personalization settings are brought to the front.
        if (loginPending) {
            Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        }
    }
}
