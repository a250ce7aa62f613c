/*
 * Shows the user's favorite products in a RecyclerView that switches between a list and a
 * two-column grid, and offers Google sign-in when there is no login hash. onCreate wires the views
 * and the adapter, then loadFavorites subscribes to an rx Observable that fetches favorites on the
 * io scheduler and delivers them to an observer on the main thread. onNext stores the list, fills
 * the adapter, toggles the empty-state views and updates the count header. onError either
 * schedules a delayed retry or shows the sign-up prompt or the error state. A Google sign-in
 * result comes back through onActivityResult, is exchanged for a login hash in an AsyncTask, and
 * on success the favorites are fetched again.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import login.GoogleLoginListener;
import login.LoginDialog;
import app.ui.FontManager;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.ui.product.ProductActivity;
import info.codecheck.android.view.DotsLoadingIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import info.codecheck.android.model.SessionManager;

/**
 * Implements GoogleLoginListener so that a login flow can ask this activity to start Google
 * sign-in through onGoogleLoginRequested.
 */
public class FavoriteActivity extends BaseActivity implements
        GoogleLoginListener {
    /**
     * Static, so it is shared by every instance; it is set in onCreate and read by the
     * observable's call on a background thread to build a CodecheckService from the session.
     */
    private static CodecheckApplication application;
    private FavoriteProductAdapter adapter;
    /**
     * Built once in onCreate and used for the login hash exchange and the network check; the
     * favorites fetch builds its own service on each subscription.
     */
    private CodecheckService api;

    //For Loading indicator
    private DotsLoadingIndicator loadingIndicator;
    /**
     * Set from intent extras in onCreate; together with fromDeeplink and retryCount it decides
     * whether onError retries instead of giving up.
     */
    private boolean fromRecentlyShortcut = false;
    private boolean fromDeeplink = false;
    /**
     * Counts the delayed retries scheduled by onError; once it reaches 10, onError stops retrying.
     */
    private int retryCount = 0;
    TextView favoritesText;

    private static final String TAG = BaseActivity.class.getSimpleName();
    Button loginButton;
    private ViewGroup offlineModeLayout;
    private ImageView gridImage;
    private TextView gridListText;
    private RecyclerView recyclerView;
    /**
     * True while the list layout is shown, so the next tap on the header switches to the grid;
     * showGridLayout sets it to false and showListLayout sets it back to true.
     */
    private boolean gridMode = true;    // show list first

    private LinearLayout noFavViews;
    /**
     * Holds the latest list delivered by onNext, so that a layout switch can hand the same items
     * to the new adapter.
     */
    private List products = new ArrayList<Product>();

    /**
     * Fetches the current users favorites.
     *
     * @return an observable that can be subscribed to
     */
    private rx.Observable createFavoritesObservable() {
        // call runs once per subscriber, so each subscription performs a new fetch and emits
        // exactly one list before completing; an exception thrown while fetching reaches the
        // observer's onError through RxJava.
        return rx.Observable.create(new rx.Observable.OnSubscribe<List>() {
            // This initializes the the observable by providing a call function.
            // This function is called each time a new subscriber is attached.
            @Override
            public void call(rx.Subscriber<? super List> subscriber) {
                CodecheckService api = new CodecheckService(application.getSession());
                List products = api.fetchFavorites(16777216L);
                subscriber.onNext(products);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Non-null while a fetch is subscribed; loadFavorites replaces it and unsubscribeFavorites
     * clears it.
     */
    private rx.Subscription subscription;
    /**
     * Created with the activity, so posted retries run on the main thread; onDestroy removes any
     * that are still pending.
     */
    private final Handler retryHandler = new Handler();


    /**
     * Our subscriber. This callback is invoked when the favorites are fetched
     *
     * @return a subscriber to the list of favorites
     */
    private rx.Observer createFavoritesSubscriber() {
        // Because of observeOn in loadFavorites, these callbacks run on the main thread and can
        // touch views directly.
        return new rx.Observer<List>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Retrying is allowed only when the screen was opened from the recently shortcut
                // or a deeplink and fewer than 10 retries have run. For example, a deeplink launch
                // with retryCount 3 schedules another attempt in 400 ms, while a normal launch
                // handles the first failure right away.
                if ((!fromRecentlyShortcut && !fromDeeplink) || retryCount >= 10) {

                    unsubscribeFavorites();

                    // Without a login hash the failure is shown as the signed-out state: the
                    // loader is hidden and a sign-up text appears, with a button that opens the
                    // LoginDialog.
                    if (SessionManager.getInstance().getLoginHash() == null) {
                        loadingIndicator.setVisibility(View.GONE);
                        loadingIndicator.stopAnimation();
                        adapter.setErrorState(false);
                        noFavViews.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        favoritesText.setText(getActivity().getText(R.string.sign_up_favourites));
                        loginButton.setVisibility(View.VISIBLE);
                        loginButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = getSupportFragmentManager();
                                LoginDialog loginDialog = new LoginDialog(getActivity(), "Favourites", "fav_screen");

                                loginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));
                            }
                        });
                    } else {
                        // When signed in, the loader keeps animating and the adapter is put into
                        // its error state instead of the empty view being shown.
                        loadingIndicator.setVisibility(View.VISIBLE);
                        loadingIndicator.startAnimation();
                        adapter.setErrorState(true);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // The retry runs after 400 ms; loadFavorites cancels the failed subscription
                    // before it starts a new one.
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFavorites();
                            retryCount++;
                        }
                    }, 400);

                }
            }

            @Override
            public void onNext(List products) {
                // Replaces the shared list, so a later grid or list switch rebuilds its adapter
                // with these items.
                FavoriteActivity.this.products = products;
                // An empty result shows the no-favorites view, and its text depends on whether the
                // application reports a logged-in user: an empty-favorites message, or a sign-up
                // message with the login button.
                if (FavoriteActivity.this.products.size() <= 0) {
                    noFavViews.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    favoritesText.setTypeface(FontManager.Companion.getInstance().
                            getTypeface("fonts/poppins_regular.otf", getActivity().getAssets()), Typeface.BOLD);
                    loginButton.setTypeface(FontManager.Companion.getInstance().
                            getTypeface("fonts/poppins_regular.otf", getActivity().getAssets()), Typeface.BOLD);
                    if (((CodecheckApplication) getActivity().getApplication()).isLoggedIn()) {
                        favoritesText.setText(getActivity().getText(R.string.favorites_empty));
                        loginButton.setVisibility(View.GONE);
                    } else {
                        favoritesText.setText(getActivity().getText(R.string.sign_up_favourites));
                        loginButton.setVisibility(View.VISIBLE);
                        loginButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = getSupportFragmentManager();
                                LoginDialog loginDialog = new LoginDialog(getActivity(), "Favourites", "fav_screen");

                                loginDialog.show(fm, getActivity().getResources().getString(R.string.more_app_login));

                            }
                        });
                    }
                } else {
                    noFavViews.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // In both branches the loader is stopped, the error state is cleared, and the
                // adapter and count header receive the new list.
                loadingIndicator.stopAnimation();
                loadingIndicator.setVisibility(View.GONE);
                adapter.setErrorState(false);
                adapter.setItems(products);
                adapter.notifyDataSetChanged();
                showProductCount(products.size());
                adapter.setLoadingState(FavoriteProductAdapter.LoadingState.Idle);
                // productCount records the size of the last delivered list and is written only
                // here.
                if (productCount != products.size()) {
                    productCount = products.size();
                }

            }
        };
    }

    /**
     * Does nothing when no fetch is active, so both onError and onDestroy can call it.
     */
    protected void unsubscribeFavorites() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }


    /**
     * Starts fetching the favorites, cancelling a running request first.
     */
    public void loadFavorites() {
        // Cancels an earlier fetch so that its late result cannot overwrite the list delivered by
        // the new one.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.startAnimation();
        // The fetch starts at subscribe; without subscribeOn, the network call in call would run
        // on the calling main thread.
        subscription = createFavoritesObservable()
                /*
				 * Important: Use subscribeOn and observeOn to ensure that
				 * the network activity is performed on another thread!
				 */
                .subscribeOn(rx.schedulers.Schedulers.io())
                        // Updating of the ui needs to be done on the ui thread
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        // Use the subscriber that is able to handle the favorites
                .subscribe(createFavoritesSubscriber());
    }


    /**
     * Used after a successful Google login to play the slide-down exit animation.
     */
    private void applyCloseTransition() {
        overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the rows each time the screen becomes visible again.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        // Drops pending retries and cancels the active fetch before teardown, so that no callback
        // updates views of a destroyed activity.
        retryHandler.removeCallbacksAndMessages(null);
        unsubscribeFavorites();
        super.onDestroy();
    }

    private int productCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_tab_1);
        Toolbar toolbar = findViewById(R.id.favourite_toolbar);
        setSupportActionBar(toolbar);
        setUpCustomActionBarForCategories(getResources().getString(R.string.favorites));
        favoritesText = findViewById(R.id.favorites_text_2);
        loginButton = findViewById(R.id.fav_login_btn);
        // application is taken from the activity's Application, and its session is used to build
        // api just below.
        if (getActivity() != null)
            application = (CodecheckApplication) getActivity().getApplication();

        Intent intent = getIntent();

        api = new CodecheckService(application.getSession());
        gridImage = findViewById(R.id.grid_image);
        gridListText = findViewById(R.id.grid_list_text);

        loadingIndicator = findViewById(R.id.loading_indicator);
        // These extras switch on the retry path in onError.
        if (intent != null) {
            fromRecentlyShortcut = getIntent().hasExtra("recently_shortcut");
            fromDeeplink = getIntent().hasExtra("from_deeplink");
        }
        offlineModeLayout = findViewById(R.id.offline_mode_layout_favourite);

        // The offline-mode banner is shown only for subscription users.
        if (application != null && application.isSubscriptionUser()) {
            offlineModeLayout.setVisibility(View.VISIBLE);
        } else {
            offlineModeLayout.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        // Starts with the linear layout, which matches gridMode being true.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        noFavViews = findViewById(R.id.no_fav_views);
        // The adapter must exist before loadFavorites, because the observer calls its methods;
        // productListener handles taps on rows.
        adapter = new FavoriteProductAdapter((AppCompatActivity) getActivity(), R.layout.fav_list_view_product_view, productListener);

        recyclerView.setAdapter(adapter);
        initializeGoogleLogin();
        // When the "logged_in" extra is true, loadFavorites runs a second time, and that second
        // call unsubscribes the first fetch.
        loadFavorites();
        if (getIntent().getBooleanExtra("logged_in", false))
            loadFavorites();

    }


    /**
     * Records the EAN with the navigation helper, then asks the user whether to capture the
     * unknown product. Capture logs an event, opens the capture URL for this EAN in a browser and
     * finishes the activity; Abort only closes the dialog.
     */
    private void showBarcodeNotFoundDialog(final Product product) {
        final long ean = product.ean;
        application.getNavigationHelper().addByEan(ean);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                BaseActivity.getCurrentActivity(), R.style.CustomAlertTheme));
        String message = getString(R.string.product_bar_code_not_recognized);
        // The string resource is a format string that is filled with the EAN.
        builder.setMessage(String.format(message, ean))
                .setTitle(R.string.product_not_found)
                .setCancelable(true)
                .setPositiveButton(R.string.capture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        application.logEventWithLongParam("product", "create", Long.toString(ean), 0L);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(application.getSession().getCaptureUrl(ean)));
                        startActivity(browserIntent);
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Always shows the count text, but shows the header row with the layout toggle only for a
     * positive count. Only a positive count updates the application's favorite count, so an empty
     * result leaves the stored value unchanged.
     */
    private void showProductCount(int productCounts) {
        TextView productCountText = findViewById(R.id.product_count);
        LinearLayout listView = findViewById(R.id.listView);
        productCountText.setVisibility(View.VISIBLE);
        productCountText.setText(String.valueOf(productCounts));
        if (productCounts > 0) {
            listView.setVisibility(View.VISIBLE);
            application.setFavProductsCount(productCounts);
        } else {
            listView.setVisibility(View.GONE);
        }

        // The listener is set again on each call; a tap switches to whichever layout gridMode says
        // is next.
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridMode)
                    showGridLayout();
                else
                    showListLayout();

            }
        });
    }

    /**
     * Replaces both the layout manager and the adapter with a two-column grid using the grid item
     * layout, and fills the new adapter from products. The label and icon then offer the list as
     * the next choice.
     */
    private void showGridLayout() {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new FavoriteProductAdapter((AppCompatActivity) getActivity(), R.layout.fav_grid_view_product_item, productListener);
        adapter.setItems(products);

        gridListText.setText(getText(R.string.list));
        gridImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list));
        gridMode = false;

        recyclerView.setAdapter(adapter);
        adapter.setErrorState(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror of showGridLayout: it restores the linear layout with the list row layout and sets
     * the toggle to offer the grid next.
     */
    private void showListLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FavoriteProductAdapter((AppCompatActivity) getActivity(), R.layout.fav_list_view_product_view, productListener);
        adapter.setItems(products);

        gridListText.setText(getText(R.string.grid));
        gridImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid));
        gridMode = true;

        recyclerView.setAdapter(adapter);
        adapter.setErrorState(false);
        adapter.notifyDataSetChanged();
    }

    //Handles clicks on favorite products
    FilterGroupView productListener = new FilterGroupView() {
        @Override
        public void showFilterGroup(FilterGroup filterGroup) {
        }

        @Override
        public void onCategoryClick(final Category category) {

        }

        @Override
        public void clearFilters() {
        }

        @Override
        public void showNoResults() {

        }

        // Only product taps are handled; the other FilterGroupView callbacks are left empty for
        // this screen.
        @Override
        public void onProductClick(final Product product) {


            // A product with id 0 and a positive EAN is treated as unknown and opens the capture
            // dialog. Any other product logs an analytics event and opens ProductActivity with the
            // product and its category id passed as a long.
            if (product.id == 0 && product.ean > 0) {
                showBarcodeNotFoundDialog(product);
            } else {
                HashMap<String, String> hashMap = application.getConnectionParams();
                hashMap.put("product_ean", String.valueOf(product.ean));
                hashMap.put("category_name", product.name);
                hashMap.put("category_id", String.valueOf(product.categoryId));
                hashMap.put("product_id", String.valueOf(product.id));
                application.logEventWithMapAndConnection("cat_my_prod_fav_prod", hashMap);
                Intent intent = new Intent(getActivity(), ProductActivity.class);

                intent.putExtra("product", product);
                intent.putExtra("categoryId", (long) product.categoryId);
                startActivity(intent);

            }

        }

        @Override
        public void onFilterChanged(final Filter filter, final FilterGroup filterGroup) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 9001 is handled here, as the Google sign-in result.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {

            // getResult throws ApiException when sign-in failed; the catch below logs the status
            // code and shows the login problem dialog.
            final GoogleSignInAccount account = task.getResult(ApiException.class);

            // Exchanges the ID token for a login hash off the main thread; a ServiceException
            // during the exchange makes doInBackground return null.
            AsyncTask<String, Void, LoginHash> loginHashtask = new AsyncTask<String, Void, LoginHash>() {
                @Override
                protected LoginHash doInBackground(String... authcodes) {
                    try {
                        return api.fetchLoginHash(authcodes[0]);
                    } catch (ServiceException e) {
                        e.getMessage();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(LoginHash loginHash) {
                    try {
                        // This runs on the main thread once the background exchange has finished
                        // and a hash or null is available.
                        //load login hash model in sessionmanager
                        SessionManager.getInstance().setLoginHash(loginHash);

                        // The hash is stored in SessionManager and passed to the application
                        // before it is checked, so a null result is also stored.
                        application.resetEmailOnTheWayFlags(loginHash);
                        // On success the login parameters are saved and the login event is logged.
                        // The favorites are then fetched again so the list reflects the signed-in
                        // user, and the close transition is applied.
                        if (loginHash != null) {
                            saveGoogleLoginSuccessParameter(account, loginHash);
                            application.logConnectionEventWithThreeParams("Login_method",
                                    "screen_name", "Favourites",
                                    "login_method", application.getLoginMethod(),
                                    "login_source", application.getLoginSourceTrackingParameter());
                            loadFavorites();
                            applyCloseTransition();
                        } else {
                            loginProblemDialog();
                        }
                    } catch (ServiceException serviceException) {
                        loginProblemDialog();
                    }
                }
            };

            //execute async task for the id token
            loginHashtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{account.getIdToken()});

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            loginProblemDialog();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; for any other status it shows the error
     * dialog from GoogleApiAvailability with request code 1 and returns false.
     */
    private boolean checkPlayServices() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 1).show();
        return false;
    }


    @Override
    public void onGoogleLoginRequested() {
        // checkPlayServices runs before the network check, so its error dialog appears whenever
        // services are unavailable. If both checks pass, the user is logged out of Google and
        // sign-in starts again; missing Play services show the login problem dialog; otherwise the
        // no-internet dialog is shown.
        boolean playServicesAvailable = checkPlayServices();
        if (api.isNetworkAvailable() && playServicesAvailable) {
            logoutGoogle();
            googleSignIn();
        } else if (!playServicesAvailable) {
            loginProblemDialog();
        } else {
            noInternetConnectionDialog();
        }
    }
}
