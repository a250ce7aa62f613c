/*
 * Shows the catalog home screen as two grids: a fixed catalog grid with product history and My
 * Products entries, and a category grid filled from the server's root category. When there is no
 * fetched data, subscription users get four local offline entries instead. Loading runs through an
 * RxJava observable that fetches the root category on the io scheduler and delivers it on the main
 * thread. Its observer fills the grids, switches to the main view and loads an ad, and on error
 * falls back to local entries and shows a reload panel. The refreshPending flag ties the triggers
 * together: creation, the refresh_page broadcast, server changes and failed loads set it, onResume
 * loads while it is set, and only a successful load clears it.
 */
package info.codecheck.android.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.banners.AdSlot;
import info.codecheck.android.ui.groups.GroupsSummaryActivity;
import ads.AdLoader;
import app.ui.FontManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RootCategoryFragment extends BaseFragment implements CategoryListener {
    /**
     * Both are recreated by every populateCategories call; rootAdapter is also handed adHelper,
     * which is why loadAds notifies it whenever an ad is shown or removed.
     */
    private CategoryAdapter rootAdapter, offlineAdapter;
    private RecyclerView catalogRecycler, categoryRecycler;
    private LinearLayout reloadButton, offlineModeLayout;
    private ImageButton searchIcon;
    private ViewFlipper viewSwitcher;
    protected BroadcastReceiver refreshReceiver;
    private Category rootCategory;
    /**
     * refreshPending asks the next onResume to load; offlineModeActive holds isSubscriptionUser as
     * last seen, and offlineChanged records whether updateOfflineMode saw it flip.
     */
    private boolean refreshPending, offlineModeActive, offlineChanged;
    private View loadingView;
    private RelativeLayout reloadContainer;
    private TextView noInternetTitle;
    /**
     * Set to 1 by onCategoryClick and not reset anywhere in this class.
     */
    public int categoryOpened = 0;
    private AdLoader adHelper;
    private String subscriptionType;

    /**
     * Nothing is fetched until subscribe. fetchCategory then runs synchronously on the subscribing
     * thread, which loadCategories makes the io scheduler, and one category is emitted before
     * completion. A new CodecheckService is built from the current session on each subscription.
     */
    private rx.Observable createCategoryObservable() {
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            @Override
            public void call(Object subscriberObject) {
                rx.Subscriber emitter = (rx.Subscriber) subscriberObject;
                Category category = new CodecheckService(application.getSession()).fetchCategory(rootCategory);
                emitter.onNext(category);
                emitter.onCompleted();
            }
        });
    }

    private rx.Observer createCategorySubscriber() {
        return new rx.Observer() {
            @Override
            public void onNext(Object item) {
                Category category = (Category) item;
                // Cleared only here, so a load that never reaches onNext leaves the flag set and
                // the next onResume fetches again.
                refreshPending = false;
                populateCategories(category.categories);
                categoryRecycler.requestLayout();
                showMainView();
                // Ads are requested only after a successful load; the error path does not call
                // loadAds.
                loadAds();
            }

            @Override
            public void onCompleted() {
                cancelSubscription();
            }

            @Override
            public void onError(Throwable error) {
                cancelSubscription();
                // Marks the data stale so the next onResume fetches again, and fills the grids
                // with the local fallback through populateCategories(null).
                refreshPending = true;
                populateCategories(null);
                // Subscription users already see the offline entries added by
                // populateCategories(null), so only the spinner is hidden for them; everyone else
                // gets the reload panel.
                if (!application.isSubscriptionUser())
                    showReloadView();
                else
                    loadingView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Synchronized on the fragment, so overlapping calls run one at a time. Ad-free users get any
     * existing ad view removed and the grid redrawn without it, and no new ad view is created.
     * Otherwise a fresh ad view is created each call, and its listener either shows or removes it.
     */
    private synchronized void loadAds() {
        if (getActivity() != null && ((BaseActivity) getActivity()).isAddfree()) {
            adHelper.removeAdView();
            if (rootAdapter != null) rootAdapter.notifyDataSetChanged();
            return;
        }
        // check for advertisement
        final AdManagerAdView adView = adHelper.createAdView(getContext());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                adHelper.removeAdView();
                // update so that ad can be removed from grid if instant failed load
                if (rootAdapter != null) rootAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdLoaded() {
                adHelper.showAdView(adView);
                // update so that ad can be added to grid
                if (rootAdapter != null) rootAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Needs reloadContainer, so onCreateView calls it after the findViewById lookups. The title's
     * font is set only when that view exists in the layout.
     */
    private void initReloadViews() {
        reloadButton = (LinearLayout) reloadContainer.findViewById(R.id.reload_btn);
        noInternetTitle = (TextView) reloadContainer.findViewById(R.id.no_internet_title);
        ImageView closeReloadView = (ImageView) reloadContainer.findViewById(R.id.noInternetCloseBtn);
        if (noInternetTitle != null)
            noInternetTitle.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getActivity().getAssets()), Typeface.BOLD);
        TextView reload = (TextView) reloadContainer.findViewById(R.id.reload);
        reload.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getActivity().getAssets()), Typeface.BOLD);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries through loadCategories, which returns at once while a subscription is
                // still held.
                loadCategories();
            }
        });
        closeReloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Listens for the local broadcast action refresh_page. A broadcast with a category_id extra
     * reloads only when that id equals the root category id (21820, set in onCreateView); a
     * broadcast without the extra always reloads.
     */
    protected void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("category_id")) {
                    Bundle bExtras = intent.getExtras();
                    if (bExtras.getLong("category_id") == rootCategory.id) {
                        reloadCategories();
                    }
                } else {
                    reloadCategories();
                }
            }
        };
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("refresh_page"));
    }

    /**
     * Returns at once while a subscription is held, so a second call during a fetch starts no new
     * request. Before fetching, non-subscription users get the spinner, the two fixed catalog
     * entries and an empty category grid; subscription users keep what is on screen.
     */
    protected void loadCategories() {
        if (subscription != null)
            return;

        if (!application.isSubscriptionUser()) {
            showLoadingView();
            populateCategories(null);
        }

        subscription = createCategoryObservable()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createCategorySubscriber());
    }

    public void reloadCategories() {
        // The flag is set first so a call made while not resumed is not lost: onResume sees it and
        // loads then.
        refreshPending = true;
        if (isResumed())
            loadCategories();
    }

    public void updateOfflineMode() {
        // offlineChanged is true only when the state flips. For example, offlineModeActive false
        // plus a subscription user gives true and a reload, while a second call in the same state
        // gives false and no load.
        if (application.isSubscriptionUser()) {
            if (offlineModeActive != true) {
                offlineChanged = true;
            } else
                offlineChanged = false;
            offlineModeActive = true;
            offlineModeLayout.setVisibility(View.VISIBLE);
        } else {
            if (offlineModeActive == true) {
                offlineChanged = true;
            } else
                offlineChanged = false;
            offlineModeActive = false;
            offlineModeLayout.setVisibility(View.GONE);
        }
        if (offlineChanged)
            loadCategories();
    }

    /**
     * Builds new adapters for both grids on every call. Negative ids mark entries built here
     * rather than fetched: -1 product history and -2 My Products in the catalog grid, and -3 to -6
     * for the offline categories. A non-null fetched array fills the category grid; with null,
     * subscription users get the four offline entries and others an empty grid.
     */
    protected void populateCategories(Category[] arr) {
        ArrayList<Category> rootCats = new ArrayList<>();

        Category prodHistory = new Category();
        prodHistory.name = getString(R.string.product_history);
        prodHistory.id = -1;
        prodHistory.imageId = 2131231220L;
        rootCats.add(prodHistory);

        Category myProdHistory = new Category();
        myProdHistory.name = getResources().getString(R.string.My_Products);
        myProdHistory.id = -2;
        myProdHistory.imageId = 2131231097L;
        rootCats.add(myProdHistory);

        // Only the catalog adapter is handed adHelper; the category adapter below gets null.
        rootAdapter = new CategoryAdapter(activity, rootCats, R.layout.category_root_item, this, adHelper, true);
        catalogRecycler.setAdapter(rootAdapter);

        ArrayList<Category> cats;
        if (arr != null) {
            cats = new ArrayList<>(Arrays.asList(arr));
        } else if (application.isSubscriptionUser()) {
            cats = new ArrayList<>();

            Category offBaby = new Category();
            offBaby.name = getString(R.string.title_category_offline_baby);
            offBaby.id = -3;
            offBaby.imageId = 54802711;
            cats.add(offBaby);

            Category offHousehold = new Category();
            offHousehold.name = getString(R.string.title_category_offline_household);
            offHousehold.id = -4;
            offHousehold.imageId = 54802710;
            cats.add(offHousehold);

            Category offCosmetics = new Category();
            offCosmetics.name = getString(R.string.title_category_offline_cosmetics);
            offCosmetics.id = -5;
            offCosmetics.imageId = 54802704;
            cats.add(offCosmetics);

            Category offGroceries = new Category();
            offGroceries.name = getString(R.string.title_category_offline_groceries);
            offGroceries.id = -6;
            offGroceries.imageId = 54802707;
            cats.add(offGroceries);
        } else {
            cats = new ArrayList<>();
        }
        offlineAdapter = new CategoryAdapter(activity, cats, R.layout.category_root_item, this, null, true);
        categoryRecycler.setAdapter(offlineAdapter);
    }

    /**
     * Each show method checks the flipper's current child id first, so repeated calls do not flip
     * past the wanted view.
     */
    protected void showReloadView() {
        if (viewSwitcher.getCurrentView().getId() != R.id.reload_container) {
            viewSwitcher.showNext();
        }
        loadingView.setVisibility(View.GONE);
        reloadContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Loading flips to main_container, not to the reload panel, before making the spinner visible.
     */
    protected void showLoadingView() {
        if (viewSwitcher.getCurrentView().getId() != R.id.main_container) {
            viewSwitcher.showNext();
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void showMainView() {
        if (viewSwitcher.getCurrentView().getId() != R.id.main_container) {
            viewSwitcher.showNext();
        }
        reloadContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onProductClick(Product product) {
    }

    @Override
    public void onCategoryClick(Category category) {
        // Subscription users can open only entries with id -1 or higher, so My Products (-2) and
        // the offline entries (-3 to -6) do nothing for them; for example, id -4 returns here.
        if (application.isSubscriptionUser() && category.id < -1) return;
        categoryOpened = 1;
        Class openClass = null;

        // My Products is recognised by its localized name rather than by id -2, so any category
        // with that exact name opens the groups screen.
        if (getResources().getString(R.string.My_Products).equals(category.name)) {
            openClass = GroupsSummaryActivity.class;
        } else
            openClass = CategoryActivity.class;

        Intent openCategory = new Intent(getActivity(), openClass);
        openCategory.putExtra("category", category);
        // Brings an existing instance of the target activity to the front instead of starting
        // another on top.
        openCategory.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        application.setLoginCategoryId(category.id);
        startActivity(openCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initFromActivity();
        registerRefreshReceiver();
        registerServerChangeReceiver();

        View view = inflater.inflate(R.layout.fragment_root_category, container, false);

        offlineModeLayout = (LinearLayout) view.findViewById(R.id.offline_mode_layout);
        reloadContainer = (RelativeLayout) view.findViewById(R.id.reload_container);

        viewSwitcher = (ViewFlipper) view.findViewById(R.id.view_switcher);
        loadingView = view.findViewById(R.id.view_loading);
        catalogRecycler = (RecyclerView) view.findViewById(R.id.catalog_recycler_view);
        categoryRecycler = (RecyclerView) view.findViewById(R.id.category_recycler_view);
        searchIcon = (ImageButton) view.findViewById(R.id.search_icon_products);

        // Must exist before populateCategories below, which hands it to the catalog adapter.
        adHelper = new AdLoader(getContext(), AdSlot.CategoryMain);

        View searchBtn = view.findViewById(R.id.search_button_products);
        if (!application.isSubscriptionUser()) {
            searchIcon.setVisibility(View.VISIBLE);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SearchActivity.class);
                    i.setAction("android.intent.action.SEARCH");
                    i.putExtra(SearchManager.QUERY, "");
                    startActivity(i);
                }
            });
        } else {
            searchIcon.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
        }

        // The first special category (product history) spans both columns of the grid
        GridLayoutManager catalogGridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        catalogGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (i == 0) {
                    return 2;
                } else
                    return 1;
            }
        });
        catalogRecycler.setLayoutManager(catalogGridLayoutManager);

        GridLayoutManager categoryGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        categoryGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        categoryRecycler.setLayoutManager(categoryGridLayoutManager);

        // Fills the grids with the fixed entries, plus the offline ones for subscription users,
        // before any fetch; both recyclers have their layout managers by this point.
        populateCategories(null);

        initReloadViews();

        // The category that fetchCategory loads, and whose id incoming refresh broadcasts are
        // matched against.
        rootCategory = new Category();
        rootCategory.name = "Startseite";
        rootCategory.id = 21820;

        // Set so the first onResume starts the initial load; onCreateView itself fetches nothing.
        refreshPending = true;

        // Seeds offlineModeActive so a later updateOfflineMode reloads only when the subscription
        // state actually changes.
        if (application.isSubscriptionUser()) {
            offlineModeActive = true;
            offlineModeLayout.setVisibility(View.VISIBLE);
        } else {
            offlineModeActive = false;
            offlineModeLayout.setVisibility(View.GONE);
        }

        HashMap connection = activity.getCodecheckApp().getConnectionParams();
        activity.getCodecheckApp().logEventWithMapAndConnection("cat_main_view", connection);

        return view;
    }

    @Override
    public void onPause() {
        // cancelSubscription is called before the base pause. If the fetch had not reached onNext,
        // refreshPending stays true, so onResume fetches again.
        cancelSubscription();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshPending)
            loadCategories();

        // The purchase flags are checked in a fixed order and the first true one wins: a user with
        // both the monthly and lifetime flags is reported as monthly_sub, and a user with none as
        // free.
        if (application.getPreferences().getBoolean("addfree_purchased_monthly", false)) {
            subscriptionType = "monthly_sub";
        } else if (application.getPreferences().getBoolean("addfree_purchased_yearly", false)) {
            subscriptionType = "yearly_sub";
        } else if (application.getPreferences().getBoolean("addfree_purchased_halfyearly", false)) {
            subscriptionType = "halfyearly_sub";
        } else if (application.getPreferences().getBoolean("addfree_lifetime", false)) {
            subscriptionType = "lifetime_sub";
        } else
            subscriptionType = "free";

        // subscriptionType always holds one of the five values by here, so the user property is
        // sent whenever analytics is available.
        if (subscriptionType != null && !subscriptionType.isEmpty() && application.getAnalytics() != null)
            application.getAnalytics().setUserProperty("subscription_type", subscriptionType);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onAdProviderChanged() {
        // Checked when posting and again before loadAds runs one second later on this thread's Handler.
        if (getActivity() == null) return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                loadAds();
            }
        }, 1000);
    }

    @Override
    protected void onServerChanged() {
        // Goes through reloadCategories, so a server change made while the fragment is not resumed
        // is loaded on the next onResume.
        reloadCategories();
    }
}
