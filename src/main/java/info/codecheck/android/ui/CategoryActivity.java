/*
 * Shows one category, either as a sorted list of subcategories or as a paged product list with ad
 * slots, a collapsible filter bar and a filter panel; ids -1 and -2 instead hand off to the
 * history and favourites screens. Product pages are fetched with RxJava on the IO scheduler and
 * delivered on the main thread, and the productsSubscription field works as a lock so at most one
 * page request runs, while scrolling near the end asks for the next page. Filters live in two
 * maps: selectedFilters drives product requests and is stored per category id in shared
 * preferences, while pendingFilters is the working copy edited in the panel and the subfilter
 * screen, with a debounced count request feeding the save button. Saving copies pending into
 * selected and forces a reload. Requests are dropped in onPause and replayed in onResume, local
 * "refresh_page" broadcasts trigger reloads, and Google sign-in results become a login hash on a
 * background task.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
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

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.banners.AdSlot;
import info.codecheck.android.ui.product.ProductActivity;

import app.ui.FontManager;
import app.ui.ViewAnimations;
import app.util2.CategoryFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.AdLoader;
import login.GoogleLoginListener;
import login.LoginDialog;
import info.codecheck.android.model.SessionManager;

/**
 * Receives filter panel callbacks as FilterGroupView and Google sign-in requests as
 * GoogleLoginListener, alongside the list adapters' product and category clicks.
 */
public class CategoryActivity extends BaseActivity implements FilterGroupView, GoogleLoginListener {
    public static final String logTag = CategoryActivity.class.getSimpleName();

    /**
     * Tracks the collapsed filter bar animation in flight; updateFiltersForScroll reads it so an
     * expand already running is not restarted, while a running collapse can still be reversed, and
     * the reverse.
     */
    public enum AnimationState  {
        NONE,
        EXPANDING,
        COLLAPSING
    }

    /**
     * FILTERS while the filter panel covers the list; the scroll listener ignores scrolling in
     * that state and the back key closes the panel without saving.
     */
    public enum FiltersScreenState  {
        NONE,
        FILTERS
    }

    protected FiltersScreenState filtersScreenState = FiltersScreenState.NONE;

    private RecyclerView productsList;                  // Products or categories list
    private ViewFlipper viewFlipper;                    // Flips between products list and reload container
    private ViewGroup hiddenAdContainer;                // Hidden container holding the ad views
    private RelativeLayout loadingView;                 // Progress overlay, shown while waiting for results
    private Toolbar mainToolbar;                        // Main toolbar
    private ViewGroup filterToolbarContainer;           // Toolbar containing filter buttons
    private RecyclerView filterGroupsList;              // Filter groups list
    private View filterGroupsContainer;                 // Container for the filter groups list
    private LinearLayout collapsedFiltersHolder;        // Collapsed filters bar
    private TextView collapsedFiltersText;              // Collapsed filters summary text
    private TextView saveFiltersButton;                 // "Save filters" button
    private BottomNavigationView bottomNavigation;
    /**
     * Shared by the expand and collapse animations, so starting either one cancels whichever is
     * still running.
     */
    private Animation collapseAnimation;

    info.codecheck.android.ui.FilterGroupAdapter filterGroupAdapter;   // Filter groups list adapter (for filterGroupsList)
    /**
     * Keys are group names for MultiValue, Radio and DiscreteRange groups (holding a String[] or a
     * single String) and filter names for OnOff filters (holding "on"); null until loadProducts
     * reads it from preferences.
     */
    private Map selectedFilters;                        // Currently selected filters
    /**
     * Set to a copy of selectedFilters when the panel opens and reset to null when it closes, so
     * edits only reach selectedFilters through closeFilters(true).
     */
    private Map pendingFilters;                         // Currently selected filters in filters panel
    private boolean openMainOnBack;                     // Open the home screen on back
    private boolean reloadOnResume;                     // Set to true to reload results after screen is resumed
    private boolean filtersExpanded = false;            // True if collapsed filters popup is visible
    /**
     * -1 means the value has not yet been read from preferences; after that the cached count is
     * used and written back.
     */
    private int filterHintShownCount = -1;              // Cached show count of the hint message
    private AnimationState animationState = AnimationState.NONE;

    private CategoryProductsAdapter productsAdapter;    // Adapter for the main products list
    private info.codecheck.android.ui.ProductListAdapter historyAdapter;       // Adapter for the history products list

    /**
     * Both ad loaders are created lazily on the first non-forced result in showProducts and reused
     * for every later page.
     */
    AdLoader categoryTopAd;
    AdLoader categoryMiddleAd;
    /**
     * Recomputed on each first-page result from the category's filter groups; gates the collapsed
     * bar, the filter description text and the hint counter.
     */
    private boolean hasFilters;

    private rx.Subscription productsSubscription;                // Product list request
    private rx.Subscription filterCountSubscription;             // Filter count request
    private boolean loadingMoreProducts;                // Set to true while loading more products
    private boolean resumeProductsLoad;                 // Set when a products request is dropped on pause
    private boolean resumeLoadingMore;                  // Whether the dropped request was a load-more
    private Handler handler;                            // Main thread handler for running debounced tasks
    private Runnable pendingTask;                       // Pending debounced task

    UsageHistory historyProducts;                       // Locally saved recent products (for local category)
    private Category category;                          // Category displayed on the view

    private TextView noInternetTitle;
    /**
     * Created in onCreate and used for product pages, the login hash and the network check; the
     * filter-count and history refreshes build their own service instances.
     */
    private CodecheckService service;
    private LoginDialog loginDialog;


    /**
     * Applies the slide-down exit animation pair through overridePendingTransition.
     */
    private void finishWithTransition() {
        overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
    }

    /**
     * A serialized "category" extra wins; otherwise the id comes from a direct scheme link and the
     * returned Category has only its id set, so its name stays null until the first result
     * arrives. Both branches return an object, never null.
     */
    private Category getCategoryFromIntent() {
        if (getIntent().getSerializableExtra("category") != null) {
            return (Category) getIntent().getSerializableExtra("category");
        } else {
            long categoryIdFromLink = getDirectSchemeOpenId("cat", getIntent());
            Category tempCategoryFromLink = new Category();
            tempCategoryFromLink.id = categoryIdFromLink;
            return tempCategoryFromLink;
        }
    }

    /**
     * Sends the ids of locally saved history products to the service and emits the refreshed
     * product list once; the thread it runs on is chosen by the subscribeOn call in
     * handleCategory.
     */
    private rx.Observable createLocalCategoryObservable()
    {
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                rx.Subscriber em = (rx.Subscriber) subscriber;
                CodecheckService srv = new CodecheckService(codecheckApp.getSession());
                List products = srv.refreshProducts(historyProducts.toJsonIds());
                em.onNext(products);
                em.onCompleted();
            }
        });
    }

    /**
     * Feeds the refreshed products back into the history store and redraws the history adapter;
     * completion and error both release the products lock.
     */
    private rx.Observer createCategoryListSubscriber() {
        return new rx.Observer() {
            @Override
            public void onNext(Object products) {
                historyProducts.updateProducts((List) products);
                historyAdapter.showHistory(historyProducts);
            }

            @Override
            public void onCompleted() {
                cancelProductsRequest();
            }

            @Override
            public void onError(Throwable e) {
                cancelProductsRequest();
            }
        };
    }

    /**
     * Emits one page of category products for the given offset using the shared service;
     * selectedFilters is serialized when the observable runs on the IO thread, not when it is
     * created.
     */
    private rx.Observable createProductsObservable(final int offset)
    {
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                rx.Subscriber em = (rx.Subscriber) subscriber;
                int perPage = 30;

                // The second argument differs between the first page (offset 0) and later pages;
                // 30 products are requested per page either way.
                Category response = service.fetchCategoryProducts(category, offset == 0 ? 11 : 8, offset, perPage, CategoryFilters.toJson(selectedFilters));
                em.onNext(response);
                em.onCompleted();
            }
        });
    }

    /**
     * append receives loadingMoreProducts from loadProducts (true only when offset > 0) and
     * loadingMore receives the force flag, so showProducts treats forced reloads as non-first-page
     * results.
     */
    private rx.Observer createCategorySubscriber(final boolean append, final boolean loadingMore) {
        return new rx.Observer() {
            @Override
            public void onNext(Object next) {
                Category result = (Category) next;
                if (getSupportActionBar() != null) setTitle(result.name != null && result.name.length()>0 ? result.name : " ");
                hideLoadingView();

                // A response carrying subcategories is shown as a category list even if it also
                // has products.
                if (result.categories != null) {
                    showCategories(result);
                } else if (result.productList != null) {
                    // A load-more result only appends to the adapter, skipping ads, filter text
                    // and hint logic, which were set up by the first page.
                    if (append) {
                        productsAdapter.appendItems(new ArrayList<Product>(Arrays.asList(result.productList)));
                    } else {
                        showProducts(result, loadingMore);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Clearing the subscription first releases the lock in loadProducts, so the user
                // can retry from the footer or the reload button.
                cancelProductsRequest();
                if (append) {
                    productsAdapter.setLoadingState(CategoryProductsAdapter.LoadingState.Error);
                    // Scrolls to the last adapter position so the footer's error state is on
                    // screen.
                    productsList.scrollToPosition(productsAdapter.getItemCount() - 1);
                } else if (codecheckApp.isErrorViewEnabled()){
                    showErrorView();
                }
            }

            @Override
            public void onCompleted() {
                // Clears the lock once the single emission is done; without this every later
                // loadProducts call would return early.
                cancelProductsRequest();
            }
        };
    }

    /**
     * Builds a throwaway Category carrying only the current id and asks for a small first page
     * with the given filters, only to read its filtered product count.
     */
    private rx.Observable createFilterCountObservable(final Map filters)
    {
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                rx.Subscriber em = (rx.Subscriber) subscriber;
                CodecheckService srv = new CodecheckService(codecheckApp.getSession());
                Category objC = new Category();
                objC.id = category.id;
                Category response = srv.fetchCategoryProducts(objC, 4, 0, 10, CategoryFilters.toJson(filters));
                em.onNext(response);
                em.onCompleted();
            }
        });
    }

    private rx.Observer createFilterCountSubscriber() {
        return new rx.Observer() {
            @Override
            public void onNext(Object next) {
                Category result = (Category) next;
                // The count decides the save button label and whether it is enabled.
                updateSaveButton(result.filteredProductCount);
            }

            @Override
            public void onCompleted() {
                // Releasing filterCountSubscription lets a queued debounce task stop waiting and
                // start the next count request.
                cancelFilterCountRequest();
            }

            @Override
            public void onError(Throwable e) {
                cancelFilterCountRequest();
            }
        };
    }

    /**
     * Waits for the login hash before continuing, so the session, the tracking and the screen
     * transition only happen after the lookup returns. A ServiceException inside the background
     * call yields null, which shows the login problem dialog. The result is handled on the main
     * thread once the background call finishes.
     */
    private void handleGoogleSignInTask(com.google.android.gms.tasks.Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which the outer catch turns into
            // the login problem dialog.
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            AsyncTask login = new AsyncTask<String, Integer, LoginHash>() {
                @Override
                protected LoginHash doInBackground(String... param) {
                    LoginHash res = null;
                    try {
                        // param[0] is the Google id token passed to executeOnExecutor below.
                        res = service.fetchLoginHash(param[0]);
                    } catch (ServiceException ex) {
                        ex.getMessage();
                    }

                    return res;
                }

                @Override
                protected void onPostExecute(LoginHash result) {
                    try {
                        // The hash is stored and the email flags reset before the null check, so a
                        // failed lookup also stores null.
                        SessionManager.getInstance().setLoginHash(result);
                        codecheckApp.resetEmailOnTheWayFlags(result);
                        if (result != null) {
                            saveGoogleLoginSuccessParameter(account, result);
                            // Tracking and the exit transition only run for a non-null hash.
                            codecheckApp.logConnectionEventWithThreeParams("Login_method", "screen_name", "Category",
                                    "login_method", codecheckApp.getLoginMethod(),
                                    "login_source", codecheckApp.getLoginSourceTrackingParameter());
                            finishWithTransition();
                        } else {
                            loginProblemDialog();
                        }

                    } catch (ServiceException ex) {
                        loginProblemDialog();
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account.getIdToken());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
            loginProblemDialog();
        }
    }

    /**
     * Marks the category tab as current and routes each tab to its screen; returning true for
     * every item lets the tab show as selected.
     */
    private void setupBottomNavigation() {
        bottomNavigation = (BottomNavigationView) findViewById(R.id.navi_tabs);
        MenuItem catItem = bottomNavigation.getMenu().findItem(R.id.navigation_category);
        catItem.setChecked(true);
        changeScanNavigationItem(bottomNavigation);

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_newsfeed:
                        openMainActivity();
                        break;

                    case R.id.navigation_scan:
                        openScanActivity();
                        break;

                    case R.id.navigation_profile:
                        openProfileOrLogin();
                        break;

                    case R.id.navigation_category:
                        openRootCategoryActivity();
                        break;

                    case R.id.navigation_menu:
                        openMoreActivity();
                        break;
                }

                return true;
            }
        });
    }

    /**
     * On failure the Play Services error dialog is shown here before false is returned, so callers
     * only need to react to the result.
     */
    private boolean checkPlayServices() {
        // check the status of the Google Play Service
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                this.getActivity());

        if (status != ConnectionResult.SUCCESS) {
            // Google Play Service is not available
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), status, 1 /* requestCode */);
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Stores the category, then branches on its id: -1 opens the history screen, -2 the favourites
     * screen, and any other id logs a view event and starts the first products load.
     */
    private void handleCategory(Category category) {
        this.category = category;

        // Either shortcut extra forces the history id and title regardless of the category passed
        // in.
        if (getIntent().hasExtra("recently_shortcut") || getIntent().hasExtra("favorites_history")) {
            category.id = -1;
            category.name = getResources().getString(R.string.product_history);
        }

        if (category.id == -1 /* recently */) {
            codecheckApp.logConnectionEvent("cat_my_prod_fav_view");

            Intent historyIntent = new Intent(getActivity(), HistoryProductsActivity.class);
            if (getIntent().hasExtra("recently_shortcut"))
                historyIntent.putExtra("recently_shortcut", true);
            startActivity(historyIntent);
            // finish() only schedules closing, so the history adapter and refresh below still run
            // on this instance.
            finish();

            historyProducts = codecheckApp.getNavigationHelper();
            historyAdapter = new info.codecheck.android.ui.ProductListAdapter(this, historyProducts, R.layout.category_product_item, this);
            productsList.setAdapter(historyAdapter);

            // The refresh occupies productsSubscription, which blocks loadProducts until the
            // subscriber releases it.
            productsSubscription = createLocalCategoryObservable()
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(createCategoryListSubscriber());
        } else if (category.id == -2) {

            Intent fav = new Intent(getActivity(), FavoriteActivity.class);
            if (getIntent().hasExtra("recently_shortcut"))
                fav.putExtra("recently_shortcut", true);
            startActivity(fav);
            finish();

        } else {
            codecheckApp.logConnectionEventWithTwoParams("cat_sub_view", "category_id", String.valueOf(category.id),
                                                         "category_name", category.name);
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("category_id", String.valueOf(category.id));
            parameters.put("category_name", category.name);
            // Non-forced first-page load; selectedFilters is read from preferences inside
            // loadProducts.
            loadProducts(false, false);
        }
    }

    private void setupProfileIcon() {
        setupTabProfileIcon(bottomNavigation);
    }

    /**
     * For every filter with a non-blank icon, the image URL is built for the screen density and
     * warmed into the bitmap cache so the filter panel can show icons without waiting; groups
     * without a filter list are skipped.
     */
    private void prefetchFilterIcons() {
        if (category.filterGroups != null) {
            ImagePipeline pipeline = Fresco.getImagePipeline();
            for (FilterGroup group : category.filterGroups) {
                if (group.filterList == null) continue;

                for (Filter filter : group.filterList) {
                    if (filter.icon != null && filter.icon.trim().length() > 0) {
                        pipeline.prefetchToBitmapCache(ImageRequestBuilder.newBuilderWithSource(Uri.parse(codecheckApp.getSession().getImageUrl(codecheckApp.getResources().getDisplayMetrics().density, filter.icon))).build(), null);
                    }
                }
            }
        }
    }

    private BroadcastReceiver refreshReceiver;
    /**
     * A "refresh_page" broadcast with a category_id only refreshes the screen showing that id; one
     * without it refreshes every registered screen. The receiver is removed in onDestroy.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("category_id")){
                    Bundle extras = intent.getExtras();
                    long categoryId = extras.getLong("category_id");
                    if (categoryId == category.id)
                        onRefreshRequested();
                } else {
                    onRefreshRequested();
                }
            }
        };
        IntentFilter filter = new IntentFilter("refresh_page");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
    }

    /**
     * Removing before posting keeps at most one copy of pendingTask queued, so repeated calls move
     * its start time instead of stacking runs.
     */
    private void scheduleRunnable(int delay) {
        handler.removeCallbacks(pendingTask);
        handler.postDelayed(pendingTask, delay);
    }

    /**
     * Past the second row (first visible position above 1) the collapsed filter bar expands; at
     * the top it collapses. Example: scrolling to position 5 while a collapse is running starts an
     * expand, but an expand already running is left alone. Nothing happens for categories without
     * filters.
     */
    private void updateFiltersForScroll(int firstVisibleItem) {
        if (hasFilters) {
            if (firstVisibleItem > 1) {
                if (animationState == AnimationState.NONE || animationState == AnimationState.COLLAPSING) {
                    expandCollapsedFiltersView(collapsedFiltersHolder);
                }
            } else {
                if (animationState == AnimationState.NONE || animationState == AnimationState.EXPANDING) {
                    collapseCollapsedFiltersView(collapsedFiltersHolder);
                }
            }
        }
    }

    /**
     * Sorts a copy of the subcategories by name and installs a fresh CategoryAdapter; an empty
     * array skips the sort and gives an empty list.
     */
    private void showCategories(Category category) {
        ArrayList<Category> categories = new ArrayList<Category>(Arrays.asList(category.categories));

        if (!categories.isEmpty()) {
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category c0, Category c1) {
                    // Returns 0 when both names are the same reference, including both null;
                    // otherwise String.compareTo orders them.
                    return c0.name == c1.name ? 0 : c0.name.compareTo(c1.name);
                }
            });
        }

        CategoryAdapter adapter = new CategoryAdapter(this, categories, R.layout.category_item, this, R.dimen.cat_h_top_margin, false);
        productsList.setAdapter(adapter);
    }

    /**
     * Counts of 1000 or more use the fixed "1000 plus" text; smaller counts use the plural
     * resource with the number filled in. A count of 0 disables the button, so an empty result
     * cannot be saved.
     */
    private void updateSaveButton(int filteredProductCount) {
        String str;
        if (filteredProductCount >= 1000) {
            str = getResources().getString(R.string.filters_save_1000_plus);
        } else {
            str = getResources().getQuantityString(R.plurals.filters_save_with_count, filteredProductCount, filteredProductCount);
        }

        saveFiltersButton.setText(str);
        saveFiltersButton.setEnabled(filteredProductCount > 0);
    }

    /**
     * Applies a page result to the list; the second flag is the force flag from loadProducts, so
     * ads, filter detection, pruning and hint counting only run for non-forced loads.
     */
    private void showProducts(Category category, boolean loadingMore) {
        boolean scrollToTop = false;

        // Initialize first-page-only attributes
        if (!loadingMore) {
            if (categoryTopAd == null) categoryTopAd = new AdLoader(this, AdSlot.CategoryTop);
            // The ad view is parked in the hidden container only while it has no parent, because
            // adding a view that already has a parent throws.
            if (categoryTopAd != null && categoryTopAd.getParent() == null) hiddenAdContainer.addView(categoryTopAd);
            loadAd(categoryTopAd);
            if (categoryMiddleAd == null) categoryMiddleAd = new AdLoader(this, AdSlot.CategoryMiddle);
            if (categoryMiddleAd != null && categoryMiddleAd.getParent() == null) hiddenAdContainer.addView(categoryMiddleAd);
            loadAd(categoryMiddleAd);

            // hasFilters is set before the adapter below is created, so the adapter's filter flag
            // reflects the first result.
            hasFilters = category.filterGroups != null && category.filterGroups.length > 0;

            if (hasFilters) {
                CategoryFilters.pruneFilters(selectedFilters, category);
            }
        }

        // Initialize product list adapter on first call
        if (productsAdapter == null) {
            SparseArray<AdLoader> ads = new SparseArray<AdLoader>();
            // The ad loaders are handed over once with the adapter; later loads reuse the same
            // AdLoader objects, so the adapter keeps seeing them.
            ads.put(3, categoryTopAd);
            ads.put(15, categoryMiddleAd);
            productsAdapter = new CategoryProductsAdapter(this, R.layout.category_product_item, this, ads, hasFilters);
            productsList.setAdapter(productsAdapter);
            HashMap<String, String> parameters = codecheckApp.getConnectionParams();
            if (category != null) {
                parameters.put("category_id", String.valueOf(category.id));
                parameters.put("category_name", String.valueOf(category.name));
            }
            codecheckApp.logEventWithMapAndConnection("cat_prod_list", parameters);
        }

        // Update filter description text
        String filtersText = null;
        if (hasFilters) {
            String descriptionText = CategoryFilters.describeSelection(this, selectedFilters, category);
            // A null description means nothing describable is selected, and the default button
            // text is shown instead.
            if (descriptionText == null) {
                descriptionText = getResources().getString(R.string.filter_button_default);
            }
            filtersText = descriptionText;

            collapsedFiltersText.setText(filtersText);
        }
        // Passing null tells the adapter there is no filter text for categories without filters.
        productsAdapter.setFilterQuery(filtersText);

        // Update hint show count
        if (hasFilters && !loadingMore) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(codecheckApp);
            // The stored count is read once and then cached in the field for the rest of this
            // screen's life.
            if (filterHintShownCount == -1) {
                filterHintShownCount = prefs.getInt("codecheck.filter.settings.info", 0);
            }
            // Counting stops once the stored value reaches 6. Example: a stored 5 becomes 6 on
            // this load, and every later load leaves it at 6.
            if (filterHintShownCount <= 5) {
                SharedPreferences.Editor ed = prefs.edit();
                filterHintShownCount++;
                ed.putInt("codecheck.filter.settings.info", filterHintShownCount);
                ed.apply();
            }
        }

        // With the counter example above, the sixth filtered first-page load is the first with
        // scrollToTop true; the scroll itself only happens in the hasFilters branch below.
        scrollToTop = filterHintShownCount > 5 || !hasFilters;

        // Update the products list
        productsAdapter.setItems(new ArrayList<Product>(Arrays.asList(category.productList)));

        // The forced path keeps the scroll position and just syncs the collapsed filter bar with
        // the first visible row.
        if (loadingMore) {
            LinearLayoutManager gridLayoutManager = (LinearLayoutManager) productsList.getLayoutManager();
            updateFiltersForScroll(gridLayoutManager.findFirstVisibleItemPosition());
        } else if (hasFilters){
            prefetchFilterIcons();
            if (scrollToTop) scrollToTop();
        }
    }

    private void scrollToTop() {
        // Scroll past the first row
        RecyclerView.LayoutManager layoutManager = productsList.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(1, 0);
        }
    }

    /**
     * Subscribers get no ad view; otherwise a fresh ad view is created and its load result either
     * shows it or removes it. Every outcome refreshes the product adapter so its rows follow the
     * ad state.
     */
    private void loadAd(final AdLoader adLoader) {
        SubscriptionManager subscriptionManager = SubscriptionManager.Companion.getInstance();
        if (subscriptionManager.isSubscribed()) {
            adLoader.removeAdView();
            if (productsAdapter != null) productsAdapter.notifyDataSetChanged();
        } else {
            AdManagerAdView adView = adLoader.createAdView(this);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adLoader.removeAdView();
                    if (productsAdapter != null) productsAdapter.notifyDataSetChanged();
                }
                @Override
                public void onAdLoaded() {
                    adLoader.showAdView(adView);
                    if (productsAdapter != null) productsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Styles the no-internet panel; its reload button retries the products load and its close
     * button finishes the screen.
     */
    private void setupNoInternetView() {
        final ViewGroup noInternet = (ViewGroup) findViewById(R.id.reload_container);

        noInternetTitle = (TextView) noInternet.findViewById(R.id.no_internet_title);
        if (noInternetTitle != null) noInternetTitle.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);

        TextView reloadButtonText = (TextView)noInternet.findViewById(R.id.reload);
        reloadButtonText.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getActivity().getAssets()), Typeface.BOLD);

        View reloadButton = noInternet.findViewById(R.id.reload_btn);
        reloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                reloadProducts();
            }
        });

        ImageView closeImg = (ImageView) noInternet.findViewById(R.id.noInternetCloseBtn);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void showFilterGroup(FilterGroup group) {
        openSubfilters(group);
    }

    @Override
    public void clearFilters() {
        // Runs an append-style load at the current product count instead of a full reload.
        loadProducts(true, false);
    }

    /**
     * Leaves the filter panel; with save=true the working map becomes the active selection, is
     * persisted per category id and a forced reload runs; otherwise the edits are dropped.
     */
    protected void closeFilters(boolean save) {
        filtersScreenState = FiltersScreenState.NONE;
        cancelFilterCountRequest();

        // Show the collapsed filters view again
        if (filtersExpanded && collapsedFiltersHolder != null) {
            collapsedFiltersHolder.setVisibility(View.VISIBLE);
        }

        // The collapsed bar is only passed in when it is expanded, so a hidden bar stays out of
        // the animation.
        ViewAnimations.animateEnter(productsList, filterGroupsContainer, mainToolbar, filterToolbarContainer, filtersExpanded ? collapsedFiltersHolder : null);

        if (save) {
            // A null working map becomes an empty one, so saving without edits clears every
            // filter.
            if (pendingFilters == null) {
                pendingFilters = new HashMap<String, String[]>();
            } else {
                CategoryFilters.pruneFilters(pendingFilters, category);
            }
            selectedFilters = pendingFilters;

            // Forced so a running products request is cancelled instead of blocking the new
            // filters.
            loadProducts(false, true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(codecheckApp);
            // Stored under the category id; loadProducts reads it back when selectedFilters is
            // null on the next visit.
            CategoryFilters.saveFilters(prefs, selectedFilters, category.id);

            if (selectedFilters.size() > 0) {
                codecheckApp.logConnectionEventWithTwoParams("cat_filter_apply","category_id", String.valueOf(category.id),
                        "category_name", category.name);
            }

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("category_id", String.valueOf(category.id));
            parameters.put("category_name", category.name);
        }
        // Cleared on both save and cancel, so the next panel opening starts from selectedFilters
        // again.
        pendingFilters = null;
    }

    /**
     * append asks for the next page at the current product count; force cancels any running
     * request. Without force, a running request blocks the call, except that a full reload
     * replaces a running load-more. Example: while page 2 is loading, loadProducts(false, false)
     * cancels it and reloads from offset 0, but a second loadProducts(true, false) simply returns.
     */
    public void loadProducts(boolean append, boolean force) {
        // Lock during one request at a time, except append vs. reload case
        if (productsSubscription != null) {
            if (force || loadingMoreProducts && !append) {
                cancelProductsRequest();
            } else {
                return;
            }
        }

        // Update loading state of list footer
        int offset = 0;
        if (productsAdapter != null) {
            if (append) {
                // Example: with 30 products shown the next request uses offset 30 and the footer
                // switches to its loading state. With no adapter yet the offset stays 0 and the
                // call acts as a first-page load.
                offset = productsAdapter.getProductCount();
                productsAdapter.setLoadingState(CategoryProductsAdapter.LoadingState.Loading);
            } else if (productsAdapter.getLoadingState() == CategoryProductsAdapter.LoadingState.Loading) {
                productsAdapter.setLoadingState(CategoryProductsAdapter.LoadingState.Idle);
            }
        }
        // An append with zero products shown counts as a first-page load, so it gets the progress
        // view and the full showProducts path.
        loadingMoreProducts = offset > 0;

        // Show progress, unless it's "load more" case
        if (offset == 0) {
            showProductsView();
        }

        // (Pre)fetch filters from storage on first load
        if (selectedFilters == null) {
            // Filters come from preferences only while selectedFilters is null; later loads use
            // the in-memory map.
            selectedFilters = CategoryFilters.loadFilters(PreferenceManager.getDefaultSharedPreferences(codecheckApp), category.id);
        }

        // Fetch products (until the next page of data runs out we'll keep
        // fetching as we scroll down)
        productsSubscription = createProductsObservable(offset)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe( createCategorySubscriber(loadingMoreProducts, force));
    }

    /**
     * Logged-in users go to the personalization settings without animation; otherwise any login
     * dialog still held is dismissed before a new one is shown, so only one is open.
     */
    protected void openProfileOrLogin()  {
        if (codecheckApp.isLoggedIn()) {
            Intent intent = new Intent(getActivity(), PersonalizationSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.animator.no_change, R.animator.no_change);
        } else {
            if (loginDialog != null) {
                loginDialog.dismiss();
            }

            FragmentManager fm = getSupportFragmentManager();
            loginDialog = new LoginDialog(getActivity(),
                    "Category","navi");
            loginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));
        }
    }

    /**
     * Passes the group, the category and the working filters as JSON; the subfilter screen answers
     * through onActivityResult with request code 199.
     */
    public void openSubfilters(FilterGroup group) {
        Intent i = new Intent(this, SubfiltersActivity.class);
        i.putExtra("group", group);
        i.putExtra("category", category);
        i.putExtra("settings", CategoryFilters.toJson(pendingFilters));
        startActivityForResult(i, 199);
        overridePendingTransition(R.anim.subfilters_fade_in, R.anim.subfilters_fade_out);
    }

    /**
     * Records the barcode in the navigation history, then offers to open the capture page in the
     * browser, which also finishes this screen; the abort button only closes the dialog.
     */
    void showProductNotFoundDialog(Product pProduct) {

        final long ean = pProduct.ean;

        codecheckApp.getNavigationHelper().addByEan(ean);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertTheme));

        builder.setMessage(String.format(
                getString(R.string.product_bar_code_not_recognized), ean))
                .setTitle(R.string.product_not_found)
                .setCancelable(true)
                .setPositiveButton(R.string.capture, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // open the webbrowser
                        String uriString = codecheckApp.getSession().getCaptureUrl(ean);
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));

                        CategoryActivity.this.startActivity(i);
                        CategoryActivity.this.finish();
                    }
                }).setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the pending-resume reload flag and any count request, then runs a non-forced
     * first-page load, which is a no-op while a non-load-more request is running.
     */
    public void reloadProducts() {
        reloadOnResume = false;
        cancelFilterCountRequest();
        loadProducts(false, false);
    }

    /**
     * Also clears loadingMoreProducts, so callers that need the previous value must read it first,
     * as onPause does.
     */
    protected void cancelProductsRequest() {
        if (productsSubscription != null) {
            productsSubscription.unsubscribe();
            productsSubscription = null;
        }
        loadingMoreProducts = false;
    }

    /**
     * Releasing the field lets a queued debounce task stop waiting and start a new count request.
     */
    protected void cancelFilterCountRequest() {
        if (filterCountSubscription != null) {
            filterCountSubscription.unsubscribe();
            filterCountSubscription = null;
        }
    }

    /**
     * Shrinks the bar from its measured height to 0 over 250 ms and hides it at the end. Example:
     * a 60 px bar is 30 px at interpolated time 0.5; at time 1 it becomes GONE instead of getting
     * height 0. filtersExpanded flips at once, so a second call during the animation does nothing.
     */
    public void collapseCollapsedFiltersView(final View view) {
        if (view != null && filtersExpanded) {
            final int initialHeight = view.getMeasuredHeight();

            // The listener is detached before cancelling so the old animation's end callback
            // cannot reset animationState after the new one has set it.
            if(collapseAnimation != null && collapseAnimation.hasStarted() && !collapseAnimation.hasEnded()){
                collapseAnimation.setAnimationListener(null);
                collapseAnimation.cancel();
            }

            animationState = AnimationState.COLLAPSING;
            filtersExpanded = false;
            collapseAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        view.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            collapseAnimation.setDuration(250);
            collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationState = AnimationState.NONE;
                    animation.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(collapseAnimation);
        }
    }

    /**
     * Reloads right away when visible; otherwise the flag makes onResume reload. reloadProducts
     * clears the flag either way.
     */
    protected void onRefreshRequested() {
        reloadOnResume = true;
        if (isActivityVisible()) {
            reloadProducts();
        }
    }

    /**
     * Grows the bar from 0 to 30 dp over 250 ms. Example: at a density of 2, 30 dp is 60 px, so
     * the bar is 30 px tall at interpolated time 0.5.
     */
    public void expandCollapsedFiltersView(final View view) {
        if (view != null && !filtersExpanded) {
            final int defaultHeight = (int) codecheckApp.dpToPixels(30);
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);

            if(collapseAnimation != null && collapseAnimation.hasStarted() && !collapseAnimation.hasEnded()){
                collapseAnimation.setAnimationListener(null);
                collapseAnimation.cancel();
            }

            animationState = AnimationState.EXPANDING;
            filtersExpanded = true;
            collapseAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    view.getLayoutParams().height = (int) (defaultHeight * interpolatedTime);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            collapseAnimation.setDuration(250);
            collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationState = AnimationState.NONE;
                    animation.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(collapseAnimation);
        }
    }

    /**
     * Keeps the collapsed filter bar in step with the scroll position and asks for the next page
     * near the end, but only while no request runs, the footer is idle and the filter panel is
     * closed.
     */
    class ProductScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            // Don't react on scroll while reloading content
            if (productsSubscription != null || productsAdapter == null || productsAdapter.getLoadingState() != CategoryProductsAdapter.LoadingState.Idle) return;

            // Don't react on scroll if filters panel is visible
            if (filtersScreenState != FiltersScreenState.NONE) return;

            LinearLayoutManager gridLayoutManager = (LinearLayoutManager)view.getLayoutManager();
            int visibleItemCount = view.getChildCount();
            int totalItemCount = gridLayoutManager.getItemCount();
            int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

            updateFiltersForScroll(firstVisibleItem);

            // Example: with 40 items, 8 visible and the first visible at position 30, 40 - 8 = 32
            // is not above 30 + 2, so the next page is requested. Nothing loads once the category
            // reports no more products.
            if (category.hasMoreProducts && totalItemCount - visibleItemCount <= firstVisibleItem + 2) {
                loadProducts(true, false);
            }
        }

    }

    /**
     * A product without an id but with a barcode is treated as unknown and gets the not-found
     * dialog; every other product opens its product page with this category's id.
     */
    @Override
    public void onProductClick(Product product) {
        if (product.id == 0 && product.ean > 0) {
            // Show "not found" dialog if we know the barcode
            showProductNotFoundDialog(product);
        } else {
            // Open product page
            Intent intent = new Intent(getActivity(), ProductActivity.class);
            intent.putExtra("product", product);
            intent.putExtra("categoryId", category.id);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Shows the progress overlay (except for the history id) and flips back from the reload panel
     * if it is showing; an expanded collapsed bar is hidden while the panel is closed, since the
     * list is about to change.
     */
    protected void showProductsView() {
        loadingView.setVisibility(category.id == -1 ? View.GONE : View.VISIBLE);
        if (viewFlipper.getCurrentView().getId() == R.id.reload_container) viewFlipper.showNext();

        if (filtersScreenState == FiltersScreenState.NONE && filtersExpanded && collapsedFiltersHolder != null) {
            collapsedFiltersHolder.setVisibility(View.GONE);
            filtersExpanded = false;
        }
    }

    /**
     * Flips only when the reload panel is not already showing, so repeated errors do not move the
     * flipper past it.
     */
    protected void showErrorView() {
        loadingView.setVisibility(View.GONE);
        if (viewFlipper.getCurrentView().getId() != R.id.reload_container) viewFlipper.showNext();
    }

    /**
     * Each subcategory opens a new instance of this screen; the category id is stored so a later
     * login can refer to it.
     */
    @Override
    public void onCategoryClick(Category cat) {
        Intent c = new Intent(getActivity(), CategoryActivity.class);
        c.putExtra("category", cat);
        codecheckApp.setLoginCategoryId(cat.id);
        startActivity(c);
    }

    /**
     * Play Services are checked first, so without them the login problem dialog appears even if
     * the network is also down; with both available any old Google session is signed out before a
     * new sign-in starts.
     */
    @Override
    public void onGoogleLoginRequested() {
        boolean playServicesAvailable = checkPlayServices();
        if ( service.isNetworkAvailable() && playServicesAvailable) {
            logoutGoogle();
            googleSignIn();
        } else if (!playServicesAvailable) {
            loginProblemDialog();
        } else {
            noInternetConnectionDialog();
        }
    }

    /**
     * Mirrors showErrorView: flips away from the reload panel only when it is the current child.
     */
    protected void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
        if (viewFlipper.getCurrentView().getId() == R.id.reload_container) viewFlipper.showNext();
    }

    /**
     * Starts a count request for the working filters right away; scheduleFilterApply is the
     * debounced route to this method.
     */
    protected void loadFilterCount() {
        filterCountSubscription = createFilterCountObservable(pendingFilters)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createFilterCountSubscriber());
    }

    /**
     * Debounces filter-count requests while the user edits. The first edit waits 400 ms. Edits
     * made while a request is queued push it back by 250 ms. A queued task that finds a
     * count still loading retries every 150 ms. The button shows the placeholder text until the
     * new count arrives.
     */
    protected void scheduleFilterApply() {
        // Toggle placeholder
        saveFiltersButton.setText(R.string.filters_save);

        // Reschedule the filter count request if a task is already pending
        if (pendingTask != null) {
            scheduleRunnable(250);
            return;
        }

        // Ensure we have a Handler instance
        if (handler == null) handler = new Handler(getMainLooper());

        // Create task and schedule it
        pendingTask = new Runnable() {
            @Override
            public void run() {
                // Still loading filter count, wait for it to finish
                if (filterCountSubscription != null) {
                    scheduleRunnable(150);
                } else {
                    // pendingTask is cleared before the request starts, so the next edit schedules
                    // a fresh 400 ms task rather than rescheduling this finished one.
                    pendingTask = null;
                    loadFilterCount();
                }
            }
        };

        handler.postDelayed(pendingTask, 400);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subfilter results only apply when the screen returned RESULT_OK; a cancelled subfilter
        // screen leaves the working filters unchanged.
        if (requestCode == 199 && resultCode == RESULT_OK) {

            FilterGroup group = (FilterGroup)data.getSerializableExtra("group");
            String type = group.groupType;
            // A MultiValue result replaces only that group's value array, creating the working map
            // if the panel was not open.
            if (type.equals("MultiValue")) {
                String[] list = (String[])data.getSerializableExtra("settings");
                if (pendingFilters == null) {
                    pendingFilters = new HashMap<String, String[]>();
                }
                pendingFilters.put(group.groupName, list);

                filterGroupAdapter.setSelectedValues(pendingFilters);
                filterGroupAdapter.notifyItemRangeChanged(0, filterGroupAdapter.getItemCount());
            } else if (type.equals("OnOff")) {
                // An OnOff result replaces the whole working map with the returned settings.
                JSONArray list = (JSONArray)data.getSerializableExtra("settings");
                Map dict = CategoryFilters.fromJson(list);
                pendingFilters = dict;

                filterGroupAdapter.setSelectedValues(pendingFilters);
                filterGroupAdapter.notifyItemRangeChanged(0, filterGroupAdapter.getItemCount());
            }
            // The count is requested directly, without the debounce used for in-panel edits.
            loadFilterCount();
        }
        // Results with request code 9001 are treated as Google sign-in results, whatever the
        // result code.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInTask(task);
        }
    }

    @Override
    public void onBackPressed() {
        // When opened with shouldOpenMainActivityOnBack the home screen opens and super still
        // runs; otherwise an open filter panel consumes the back key and closes without saving.
        if (openMainOnBack) openHomeActivity();
        else if (filtersScreenState == FiltersScreenState.FILTERS) {
            closeFilters(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Views are looked up before handleCategory because the first products load already uses the
     * flipper, the progress overlay, the list and the collapsed bar; bottom navigation is set up
     * afterwards and is needed by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        setSupportActionBar((Toolbar) findViewById(R.id.history_toolbar));
        setUpCustomActionBarForCategories( getResources().getString(R.string.product_history));

        mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mainToolbar.setNavigationIcon(R.drawable.ic_action_back);

        service = new CodecheckService(codecheckApp.getSession());
        // The second setSupportActionBar call replaces the history toolbar, so later
        // getSupportActionBar and setTitle calls act on mainToolbar.
        setSupportActionBar(mainToolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            openMainOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false);
        }

        productsList = (RecyclerView) findViewById(R.id.recycler_view);
        productsList.setHasFixedSize(false);
        productsList.setOnScrollListener(new ProductScrollListener());
        productsList.setLayoutManager(new LinearLayoutManager(this));

        viewFlipper = (ViewFlipper) findViewById(R.id.view_switcher);

        hiddenAdContainer = (ViewGroup) findViewById(R.id.hidden_ad_container);

        filterToolbarContainer = (ViewGroup) findViewById(R.id.filter_toolbar_container);
        View filterCancelButton = findViewById(R.id.btn_filter_cancel);
        View filterResetButton = findViewById(R.id.btn_filter_reset);
        filterCancelButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   closeFilters(false);
               }
        });
        // Reset empties the working map, re-enables the save button so the empty selection can be
        // applied, and schedules a fresh count.
        filterResetButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    pendingFilters = new HashMap<String, String[]>();
                    filterGroupAdapter.setSelectedValues(pendingFilters);
                    filterGroupAdapter.notifyItemRangeChanged(0, filterGroupAdapter.getItemCount());
                    saveFiltersButton.setEnabled(true);
                    scheduleFilterApply();
               }
        });

        saveFiltersButton = (TextView) findViewById(R.id.btn_save_filters);
        saveFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFilters(true);
            }
        });

        collapsedFiltersHolder = (LinearLayout) findViewById(R.id.collapsed_filters_holder);
        // Tapping the collapsed bar opens the filter panel through showNoResults.
        collapsedFiltersHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoResults();
            }
        });
        // Starts hidden; updateFiltersForScroll expands it once the list scrolls past the second
        // row.
        collapsedFiltersHolder.setVisibility(View.GONE);

        collapsedFiltersText = (TextView) collapsedFiltersHolder.findViewById(R.id.collapsed_filters_text);
        filterGroupsContainer = findViewById(R.id.filter_groups_container);
        filterGroupsList = (RecyclerView) filterGroupsContainer.findViewById(R.id.filter_groups_list);
        filterGroupsList.setLayoutManager(new LinearLayoutManager(this));
        loadingView = (RelativeLayout) findViewById(R.id.view_loading);

        setupNoInternetView();

        hideLoadingView();

        // Registered before the first load so broadcasts sent while it runs are not missed;
        // removed again in onDestroy.
        registerRefreshReceiver();

        // getCategoryFromIntent returns an object on both paths, so handleCategory runs for every
        // launch.
        Category category = getCategoryFromIntent();
        if (category != null) {
            handleCategory(category);
        }

        initializeGoogleLogin();

        setupBottomNavigation();
        setupProfileIcon();

        HashMap<String, String> parameters = codecheckApp.getConnectionParams();
        codecheckApp.logEventWithMapAndConnection("cat_filter_view", parameters);
    }

    @Override
    protected void onDestroy() {
        unregisterRefreshReceiver();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        if (openMainOnBack) {
            openHomeActivity();
            return true;
        } else {
            return super.onOptionsItemSelected(i);
        }
    }

    /**
     * Running requests are dropped on pause; a dropped products request is replayed on resume. A
     * refresh that arrives while paused is replayed through reloadOnResume.
     */
    @Override
    protected void onPause() {
    	// Reads the lock before cancelling; the replay happens in onResume.
    	super.onPause();
        resumeProductsLoad = productsSubscription != null;
        // Read before cancelProductsRequest because that call sets loadingMoreProducts back to
        // false.
        resumeLoadingMore = loadingMoreProducts;
        cancelProductsRequest();
        cancelFilterCountRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getSupportActionBar() != null) setTitle(category.name != null && category.name.length()>0 ? category.name : " ");
        // For the history id the list is redrawn from the saved products each time the screen
        // returns.
        if (category.id == -1) {
            historyAdapter.showHistory(historyProducts);
        }
        // Both replays can run. Example: a pending refresh starts a full reload, then a dropped
        // load-more replays as loadProducts(true, false), which hits the lock and returns because
        // the running request is not a load-more.
        if (reloadOnResume) {
            reloadOnResume = false;
            reloadProducts();
        }
        if (resumeProductsLoad) {
            resumeProductsLoad = false;
            loadProducts(resumeLoadingMore, false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean hasMoreProducts = category.hasMoreProducts;
            }
        }, 3000);

        MenuItem catItem = bottomNavigation.getMenu().findItem(R.id.navigation_category);
        catItem.setChecked(true);
        setupTabProfileIcon(bottomNavigation);
        MenuItem affIcon = bottomNavigation.getMenu().getItem(1);
        affIcon.setChecked(true);
    }

    @Override
    protected void onStart() {
        toggleFullscreenWebView(true);
        super.onStart();

        displayReviewIfNeeded();
    }

    /**
     * Opens the filter panel rather than showing an empty result: it returns at once for
     * categories without filter groups, then copies selectedFilters into the working map, shows
     * the group list and starts a count. The copy needs selectedFilters already loaded by
     * loadProducts.
     */
    @Override
    public void showNoResults() {
        if (category.filterGroups == null || category.filterGroups.length <= 0) return;
        if (filterGroupAdapter == null) {
            // The group adapter is created once and reused, with only its selected values
            // refreshed on later openings.
            filterGroupAdapter = new info.codecheck.android.ui.FilterGroupAdapter(this, category, this);
        }
        pendingFilters = new HashMap<String, String[]>(selectedFilters);

        filterGroupAdapter.setSelectedValues(pendingFilters);
        filterGroupsList.setAdapter(filterGroupAdapter);

        // Setting FILTERS stops the scroll listener from loading pages or moving the collapsed bar
        // while the panel is up.
        filtersScreenState = FiltersScreenState.FILTERS;

        ViewAnimations.animateExit(productsList, filterGroupsContainer, mainToolbar, filterToolbarContainer, filtersExpanded ? collapsedFiltersHolder : null);

        scheduleFilterApply();

    }

    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
        return CCFirebaseAnalitycs.CodecheckAppScreen.subCategory;
    }

    /**
     * DiscreteRange and Radio groups keep one value under the group name; an OnOff filter toggles
     * its own name between absent and "on". Example: tapping an OnOff filter twice leaves the
     * working map as it was. Other group types change nothing here.
     */
    @Override
    public void onFilterChanged(Filter filter, FilterGroup filterGroup) {

        String filterGroupType = filterGroup.groupType;
        if (filterGroupType.equals("DiscreteRange") || filterGroupType.equals("Radio")) {
            pendingFilters.put(filterGroup.groupName, filter.name);
        } else if (filterGroupType.equals("OnOff")) {
            String key = filter.name;
            if (pendingFilters.containsKey(key)) {
                pendingFilters.remove(key);
            } else {
                pendingFilters.put(key, "on");
            }
        }

        // Radio changes update the working map without a new count request.
        if (!filterGroupType.equals("Radio")) scheduleFilterApply();
    }
}
