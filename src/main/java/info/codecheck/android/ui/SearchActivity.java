/*
 * Runs the product search screen: suggestions are fetched while the user types, a submitted query
 * runs a category search, and results, history, not-found or error views appear in one
 * RecyclerView. Searches and suggestions run on an RxJava io thread and report back on the main
 * thread through one shared subscription, which every new request cancels first. All visible
 * changes pass through setState, which keeps the SearchState field, progress indicator, focus and
 * error view in step. A layout preference picks a linear list or a two-column grid for results.
 * Intent data, intent extras or a deep-link extra can start a search when the screen opens.
 */
package info.codecheck.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rx.android.schedulers.AndroidSchedulers;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import info.codecheck.android.R;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.ui.product.ProductActivity;
import info.codecheck.android.view.DotsLoadingIndicator;
import rx.Subscriber;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import app.util2.CardNumberValidator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own query, focus, item-click and category listener, so every callback runs on the
 * main thread and shares the fields below.
 */
public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnFocusChangeListener, OnItemClickListener, CategoryListener {
    /**
     * Set true in onResume and cleared by every setWhiteBackground call; the delayed
     * white-background broadcast fires only if it is still true.
     */
    boolean isVisible = false;
    private ViewGroup progressContainer;
    /**
     * Starts null, so the first setState call always runs a full transition.
     */
    private SearchState state;
    private InputMethodManager inputMethodManager;
    private SearchView searchView;
    /**
     * Holds at most one running search or suggestion stream; cancelSearch unsubscribes it and sets
     * it to null, and onStart relies on null meaning nothing is running.
     */
    private Subscription subscription;
    private SearchHistory searchHistory;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private ImageView layoutButton;
    private LinearLayout backButton;
    /**
     * True while results use the linear layout manager and false for the two-column grid; it picks
     * which manager's scroll state is saved and restored.
     */
    private boolean listMode = false;
    /**
     * True only inside setState, so onFocusChange ignores focus changes that setState itself
     * causes.
     */
    private boolean transitioning;
    private ProductListAdapter resultsAdapter;
    /**
     * Results adapter and scroll state kept while the user edits the query, so losing focus can
     * bring the results back without a new search.
     */
    private RecyclerView.Adapter savedAdapter;
    private Parcelable savedLayoutState;
    private String searchQuery;
    /**
     * Read from the shouldOpenMainActivityOnBack intent extra; back and the home button then open
     * the home activity instead of finishing.
     */
    private boolean openHomeOnBack;
    protected ViewFlipper viewSwitcher;
    private DotsLoadingIndicator loadingIndicator;
    private ViewGroup offlineLayout;

    /**
     * Static, so it survives across instances and moves the rotating hint on by one each time the
     * screen is created.
     */
    private static int hintIndex;

    /**
     * setState moves between these values; Searching shows the progress overlay and Error shows
     * the second child of the view switcher.
     */
    enum  SearchState {
        ShowingHistory,
        Typing,
        Searching,
        NotFound,
        ShowingSearchResults,
        Error,
    }

    /**
     * Emits one Category array from a blocking service call and then completes; callers add
     * subscribeOn(io), so the network work stays off the main thread, and an exception from the
     * call reaches the subscriber's onError.
     */
    private Observable createSearchObservable(final String query) {
        return Observable.create(emitter -> {
            CodecheckService service = new CodecheckService(BaseActivity.codecheckApp.getSession());
            Category[] res = service.searchCategories(query, 16777216L);
            emitter.onNext(res);
            emitter.onCompleted();
        });
    }

    /**
     * Turns the search outcome into a screen state: one category with one product opens that
     * product, other non-empty results are listed, and an empty or null array logs the query and
     * shows not found.
     */
    private Subscriber createCategorySubscriber(final String query) {
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onCompleted() {
                // Clears the shared subscription once the stream ends, so onStart does not treat
                // it as still running.
                cancelSearch();
            }

            @Override
            public void onError(Throwable throwable) {
                // DecimalFormat.parse reads only a leading number, so "123abc" parses as 123 while
                // "abc" throws ParseException. A numeric query that is not a valid EAN returns here
                // with NotFound and a toast, skipping cancelSearch and handleServiceError.
                if (query != null && !query.isEmpty()){
                    NumberFormat format = new DecimalFormat("#");
                    try {
                        Number number = format.parse(query);
                        long l = number.longValue();
                        System.out.println("The number is: " + l);
                        if (!CardNumberValidator.isValid(l)) {
                            setState(SearchState.NotFound);
                            Toast.makeText(getCurrentActivity(), "Please enter Valid EAN", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (ParseException e) {
                        Toast.makeText(getCurrentActivity(), "Please enter Valid EAN", Toast.LENGTH_SHORT).show();
                        setState(SearchState.NotFound);
                        System.out.println(query + " is not a valid number.");
                    }
                }
                // A query that fails to parse reaches here after setting NotFound, so
                // handleServiceError below may still replace that state.
                cancelSearch();
                // handleServiceError runs only when the app does not report a subscription user; a
                // non-ServiceException is passed as null, which handleServiceError shows as Error.
                if (!codecheckApp.isSubscriptionUser()) {
                    ServiceException servException = null;
                    if (throwable instanceof ServiceException) servException = (ServiceException) throwable;
                    // handleServiceError sets the resulting state.
                    handleServiceError(servException);
                }
            }

            @Override
            public void onNext(Object obj) {
                onCategoriesLoaded((Category[]) obj);
            }

            public void onCategoriesLoaded(Category[] categories) {
                if (categories != null && categories.length > 0) {
                    // For example, one category holding exactly one product skips the list and
                    // opens the product page directly.
                    if (categories.length == 1 && categories[0].productList.length == 1) {
                        openSingleProduct(categories, query);
                    } else {
                        showSearchResults(categories, query);
                    }

                } else {
                    // Both a null and an empty array land here, and the raw query is logged under
                    // search_input.
                    HashMap map = new HashMap<String, String>();
                    map.put("search_input", query);
                    getCodecheckApp().logEventWithMap("search_not_found", map);
                    showNotFound();
                }
            }
        };
        return subscriber;
    }

    /**
     * Asks the service for up to 25 product terms matching the partial query; it emits once and
     * completes, like the search observable.
     */
    private Observable createSuggestionObservable(final String query) {
        return Observable.create(emitter -> {
            CodecheckService service = new CodecheckService(BaseActivity.codecheckApp.getSession());
            String[] res = service.fetchProductTerms(query, 25);
            emitter.onNext(res);
            emitter.onCompleted();
        });
    }

    private Subscriber createSuggestionSubscriber() {
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onNext(Object obj) {
                String[] o = (String[]) obj;
                onSuggestions(o);
            }

            public void onSuggestions(String[] suggestions) {
                // Replaces whatever the list shows with the suggestions; tapping one comes back
                // through onItemClick and starts a full search.
                recyclerView.setAdapter(new StringListAdapter(SearchActivity.this, new ArrayList<>(Arrays.asList(suggestions)), R.layout.plain_text_item, SearchActivity.this));
            }
            @Override
            public void onCompleted() {
                cancelSearch();
            }
            @Override
            public void onError(Throwable throwable) {
                // Suggestion failures only clear the subscription; the list and state stay as they
                // were.
                cancelSearch();
            }
        };
        return subscriber;
    }

    /**
     * Clearing focus here takes the user out of Typing, so onFocusChange does not swap the results
     * for history.
     */
    private void showSearchResults(Category[] categories, String query) {
        showResults(categories, query);
        searchView.clearFocus();
    }

    private void showNotFound() {
        java.util.List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.text_product_not_found));
        // Shows a single not-found row; onItemClick ignores taps on it by comparing its text.
        this.recyclerView.setAdapter(new StringListAdapter(SearchActivity.this, list, R.layout.no_search_result_found, SearchActivity.this));
        setState(SearchState.NotFound);
    }

    private void cancelSearch() {
        // When results have returned, unsubscribes from the producer; the producer will stop pushing results
        if (this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }
    }

    /**
     * Cancels any running stream first, so a late suggestion result cannot overwrite the search
     * outcome.
     */
    private void startSearch(final String query) {
        // Unsubscribes from previous suggestion fetching
        cancelSearch();
        this.searchQuery = query;
        this.subscription = this.createSearchObservable(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createCategorySubscriber(query));
        // Every started query is recorded in history, including queries shorter than two
        // characters.
        this.searchHistory.add(new SearchHistory.SearchHistoryItem(query, new Date()));
        // An empty adapter clears the old list while the search runs.
        this.recyclerView.setAdapter(new StringListAdapter(this, new ArrayList<>(), R.layout.category_product_item, this));
        // For example, "a" still starts the search but only shows a toast, while "ab" shows the
        // progress overlay through the Searching state.
        if(query.length() >= 2) {
            setState(SearchState.Searching);
        }else{
            Toast.makeText(getCurrentActivity(), R.string.search_product_length_alert, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the history list with section titles for the app's country code and always uses a
     * linear layout.
     */
    private void showHistory() {
        java.util.List<SearchHistory.SearchHistoryItem> items = this.searchHistory.getItems();
        String language = BaseActivity.codecheckApp.getCountryCode();
        java.util.List<String> suggestions = this.searchHistory.buildSuggestions(this, items, language);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(new StringListAdapter(this, suggestions, R.layout.plain_text_item, R.layout.plain_title_item, this));
    }
    /**
     * Sends an in-app local broadcast asking listeners for a white or non-white background, and
     * clears isVisible so a pending delayed broadcast from onResume is dropped.
     */
    private void setWhiteBackground(boolean show) {
        Intent intent = new Intent("info.codecheck.android.WHITE_BACKGROUND");
        intent.putExtra("white", show);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        isVisible = false;
    }

    /**
     * Shared by direct results and the single-product path; it moves to ShowingSearchResults and
     * wires the layout toggle to these categories.
     */
    private void showResults(final Category[] categories, final String query) {
        // Shows result view
        this.layoutButton.setVisibility(View.VISIBLE);
        // Filling in the query is no typing: without the listener it starts no suggestions,
        // which would replace these results.
        this.searchView.setOnQueryTextListener(null);
        this.searchView.setQuery(query, false);
        this.searchView.setOnQueryTextListener(this);
        // Wraps the results in an unsaved Category with id -1, so the adapter receives one root
        // whose children are the found categories.
        Category category = new Category();
        category.id = -1L;
        category.categories = categories;
        // The saved preference defaults to true, which selects the linear layout on first use.
        if(isListModeSaved()){
            showGridResults(category, query);
        }else{
            showListResults(category, query);
        }
        setState(SearchState.ShowingSearchResults);
        // Each tap builds a new adapter in the other layout; listMode is true when the linear
        // layout is showing, so the tap switches to the grid, and the reverse.
        this.layoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listMode){
                    showListResults(category, query);
                }else{
                    showGridResults(category, query);
                }
            }
        });
    }

    /**
     * Builds the two-column grid, sets listMode false, shows the list_btn icon and saves false as
     * the layout preference.
     */
    private void showListResults(Category category, String query) {
        this.layoutButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list_btn));
        this.listMode = false;
        this.resultsAdapter = new ProductListAdapter(this, category, this, query, listMode);
        gridLayoutManager = new GridLayoutManager(getActivity(), (2));
        // With two columns, view type 1 items take one column, so two of them share a row, while
        // every other type and any position outside the adapter takes the full row.
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 2;
                if (position >= 0 && position < resultsAdapter.getItemCount()) {
                    if (resultsAdapter.getItemViewType(position) == 1) {
                        // Items of view type 1 take up 1 column
                        spanSize = 1;
                    } else {
                        spanSize = 2;
                    }
                }
                return spanSize;
            }
        };
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);  // Apply the SpanSizeLookup to the GridLayoutManager
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(this.resultsAdapter);
        saveListMode(listMode);
        this.resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the linear layout, sets listMode true, shows the grid_btn icon and saves true as the
     * layout preference.
     */
    private void showGridResults(Category category, String query) {
        this.layoutButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_btn));
        this.listMode = true;
        linearLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.resultsAdapter = new ProductListAdapter(this, category, this, query, listMode);
        this.recyclerView.setAdapter(this.resultsAdapter);
        saveListMode(listMode);
        this.resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the only product, records it as a visit, and still fills the results list so that it
     * is shown when the user comes back; a null product does neither.
     */
    private void openSingleProduct(Category[] categories, String query) {
        setWhiteBackground(false);
        Product product = categories[0].productList[0];
        if (product != null) {
            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra("product", product);
            BaseActivity.codecheckApp.getNavigationHelper().addVisit(product);
            startActivity(intent);
            showResults(categories, query);
        }
    }

    /**
     * An empty text leaves the query as it is; a non-null text replaces it, then the state becomes
     * Typing and suggestions or history are refreshed for the current query.
     */
    private void onSearchTextChanged(final CharSequence text) {
        if (text != null) {
            this.searchView.setQuery(text, false);
        }
        this.setState(SearchState.Typing);
        this.onQueryTextChange(this.searchView.getQuery().toString());
    }
    /**
     * Returns early when the state does not change, so repeated calls do not restart the progress
     * animation or save scroll state twice.
     */
    private void setState(final SearchState state) {
        // Handles the state machine for this view

        if (state == this.state) {
            return;
        }

        transitioning = true;

        // Manages adapter and scroll handler
        if (state == SearchState.Typing && this.state == SearchState.ShowingSearchResults) {
            // Leaving results for Typing keeps the results adapter and the scroll state of
            // whichever layout manager listMode says is active.
            this.savedAdapter = this.recyclerView.getAdapter();
            if (listMode) {
                this.savedLayoutState = linearLayoutManager.onSaveInstanceState();
            } else {
                this.savedLayoutState = gridLayoutManager.onSaveInstanceState();
            }
        } else if (this.state == SearchState.Typing) {
            // Leaving Typing for any state drops the saved results, so they are restored at most
            // once.
            this.savedAdapter = null;
            this.savedLayoutState = null;
        }

        // Starts or stops progress indicator
        if (state == SearchState.Searching) {
            this.loadingIndicator.startAnimation();
        } else if (this.state == SearchState.Searching) {
            this.loadingIndicator.stopAnimation();
        }

        // Leaving Typing takes focus from the search field; the transitioning flag keeps
        // onFocusChange from reacting to it.
        if (this.state == SearchState.Typing) {
            this.searchView.clearFocus();
        }

        // Changes visibility of elements
        this.progressContainer.setVisibility(state == SearchState.Searching ? View.VISIBLE : View.GONE);
        // Child 1 of the switcher is the error view with the reload button; every other state
        // shows child 0.
        this.viewSwitcher.setDisplayedChild(state == SearchState.Error ? 1 : 0);
        // The search field can take focus only while the user is typing.
        this.searchView.setFocusable(state == SearchState.Typing);

        this.state = state;
        this.transitioning = false;
    }

    /**
     * Reads the layout preference; true means linear results and false means the grid, with true
     * as the default.
     */
    public boolean isListModeSaved() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getBoolean("search_view_list_or_grid", true);
    }

    /**
     * Opens the tapped product and sets the state to ShowingSearchResults so that the list is in
     * place when the user returns.
     */
    @Override
    public void onProductClick(Product product) {
        setWhiteBackground(false);
        Intent intent = new Intent(this, ProductActivity.class);
        intent.putExtra("product", product);
        startActivity(intent);
        setState(SearchState.ShowingSearchResults);

    }

    @Override
    public void onCategoryClick(Category category) {

    }

    @Override
    public void onItemClick(int index, String text) {
        // The not-found row sends its own message text, which must not start a search.
        if (text.equals(getResources().getString(R.string.text_product_not_found))) return;
        this.searchView.setQuery(text, false);
        startSearch(text);
    }

    /**
     * Error code 4103 shows the not-found row with the NotFound state; any other code, or a null
     * exception, shows the Error view.
     */
    public void handleServiceError(ServiceException exception) {
        if (exception != null && exception.getErrorCode() == 4103) {
            java.util.List<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.text_product_not_found));
            this.recyclerView.setAdapter(new StringListAdapter(SearchActivity.this, list, R.layout.no_search_result_found, SearchActivity.this));
            setState(SearchState.NotFound);
        } else {
            setState(SearchState.Error);
        }
    }

    /**
     * apply writes the choice asynchronously, so a later isListModeSaved call in the same session
     * already reads the new value from memory.
     */
    public void saveListMode(boolean type) {
        // Read preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Save value of list or grid view
        editor.putBoolean("search_view_list_or_grid", type);
        editor.apply();
    }

    public void logSearchView() {
        HashMap map = getCodecheckApp().getConnectionParams();
        getCodecheckApp().logEventWithMap("search_view", map);
    }

    /**
     * Called for each edit, and directly by onSearchTextChanged and the close button; it always
     * cancels the running stream first.
     */
    @Override
    public boolean onQueryTextChange(String userQuery) {
        cancelSearch();

        // For example, "ab" fetches suggestions, while "" or "a" hides the layout button and shows
        // history.
        if (userQuery.length() > 1) {
            this.subscription = createSuggestionObservable(userQuery)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createSuggestionSubscriber());
            return true;
        }
        layoutButton.setVisibility(View.GONE);
        showHistory();
        return true;
    }

    /**
     * Submitting uses the same path as tapping a suggestion, and then logs the raw query.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        startSearch(query);

        BaseActivity.codecheckApp.logEventWithOneParam("search","search_input", query);
        return true;
    }

    /**
     * Finishing clears the white background first and fades out with the same animations as the
     * home button.
     */
    @Override
    public void onBackPressed() {
        if(openHomeOnBack){
            openHomeActivity();
        }else{
            setWhiteBackground(false);
            finish();
            overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
        }
    }

    /**
     * Finds the views, sets the rotating or offline hint, then picks the first content from the
     * intent: a view URL, query and category extras, or history with an empty query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        System.out.println("------------------------------------------------------------- SearchActivity");
        this.searchHistory = BaseActivity.codecheckApp.getDialogHelper();
        this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        this.layoutButton = findViewById(R.id.layout_btn);
        this.searchView = findViewById(R.id.search_view);
        this.progressContainer = (ViewGroup) findViewById(R.id.view_dim);
        this.viewSwitcher = (ViewFlipper) findViewById(R.id.view_switcher);
        this.loadingIndicator = (DotsLoadingIndicator) findViewById(R.id.loading_indicator);
        this.offlineLayout = findViewById(R.id.offline_mode_layout);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.backButton = findViewById(R.id.back_btn);
        openHomeOnBack = getIntent().getBooleanExtra("shouldOpenMainActivityOnBack", false);
        this.searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        // Counts 1, 2, 3 and then wraps: the fourth screen created in a process goes to 4, which
        // resets to 1.
        hintIndex = hintIndex + 1;

        if(hintIndex > 3) hintIndex = 1;
        // Subscription users get the offline hint and banner instead of a rotating hint.
        if(BaseActivity.codecheckApp.isSubscriptionUser()) {
            searchView.setQueryHint(getResources().getString(R.string.search_hint_offline_mode));
            offlineLayout.setVisibility(View.VISIBLE);
        }
        else {
            offlineLayout.setVisibility(View.GONE);
            if (hintIndex == 1) searchView.setQueryHint(getResources().getString(R.string.search_hint_1));
            else if (hintIndex == 2)
                searchView.setQueryHint(getResources().getString(R.string.search_hint_2));
            else if (hintIndex == 3)
                searchView.setQueryHint(getResources().getString(R.string.search_hint_3));
        }

        //Force reload data from find reload button
        findViewById(R.id.reload_view).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(searchView.getQuery().toString());
            }
        });
        //Process Intent values.
        Intent intent = getIntent();
        String action = intent.getAction();
        String data = intent.getDataString();
        Bundle extras = intent.getExtras();
        boolean consumed = false;
        String query = null;
        String intentQuery = null;
        // For a view URL, the text after the last slash is URL-decoded and searched; for example,
        // ".../search/milk%20tea" searches "milk tea", and a bad encoding is ignored.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            try {
                intentQuery = URLDecoder.decode(data.substring(data.lastIndexOf("/") + 1), "UTF-8");
                if (!intentQuery.isEmpty()) {
                    startSearch(intentQuery);
                    consumed = true;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                // noop
            }
        }

        // Handles intent.extras
        if (intentQuery == null && extras != null) {
            // Extras are read only when the URL gave no query; the categories extra is copied into
            // a Category array so results appear without a new search.
            intentQuery = extras.getString("query");

            // Fills in extra values
            Object[] objects = (Object[]) intent.getSerializableExtra("categories");
            if (intentQuery != null && objects != null) {
                this.showSearchResults(Arrays.copyOf(objects, objects.length, Category[].class), intentQuery);

                consumed = true;
                query = intentQuery;
            }
        } else {
            query = intentQuery;
        }

        // A null query, from no intent data or from extras without categories, shows history.
        if (query == null) {
            this.showHistory();
            this.setState(SearchState.ShowingHistory);
        }

        this.searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setIconifiedByDefault(false);
        // When nothing was searched or shown, the screen starts in Typing with suggestions or
        // history for the current query.
        if (!consumed) {
            this.onSearchTextChanged("");
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // While typing, the close button only clears the text and shows history; from
                // other states it also returns to Typing and focuses the field. Returning true
                // tells SearchView the close was handled.
                if(state == SearchState.Typing) {
                    searchView.setQuery("", false);
                    onQueryTextChange("");
                }else{
                onSearchTextChanged("");
                searchView.requestFocus();}
                return true;
            }
        });

        this.logSearchView();
    }

    /**
     * When the field loses focus during Typing, the saved results come back with their layout and
     * scroll position, or history is shown if none were saved.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && !transitioning && this.state == SearchState.Typing) {
            if (this.savedAdapter != null) {
                this.recyclerView.setAdapter(this.savedAdapter);
                if (listMode) {
                    this.recyclerView.setLayoutManager(linearLayoutManager);
                    linearLayoutManager.onRestoreInstanceState(savedLayoutState);
                } else {
                    this.recyclerView.setLayoutManager(gridLayoutManager);
                    gridLayoutManager.onRestoreInstanceState(savedLayoutState);
                }
                this.setState(SearchState.ShowingSearchResults);
            } else {
                this.setState(SearchState.ShowingHistory);
            }
        } else if (hasFocus) {
            // Gaining focus opens the keyboard for the focused view.
            inputMethodManager.showSoftInput(this.getCurrentFocus(), 0);
        }
    }

    /**
     * The home button acts like back: it opens the home activity or finishes with the fade
     * animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if(openHomeOnBack){
                openHomeActivity();
            }
            else{
                setWhiteBackground(false);
                finish();
                overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The white background is requested 400 ms later and only if no setWhiteBackground call has
     * cleared isVisible in the meantime.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(state == SearchState.Typing) {
            this.searchView.requestFocus();
        }else{this.searchView.clearFocus();}
        isVisible = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // If activity is running set background white
                if(isVisible) setWhiteBackground(true);
            }
        }, 400);

        Intent intent = getIntent();
        // A deep link needs the open_search_from_deeplink extra, ACTION_SEARCH and a user_query
        // extra; setIntent(null) stops a later resume from searching again.
        if (intent != null && intent.hasExtra("open_search_from_deeplink")) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // Check if the Intent has the action and extras for search
            if (Intent.ACTION_SEARCH.equals(action) && extras != null) {
                // Retrieve the search query or any other data from extras
                String userQuery = extras.getString("user_query");

                if (userQuery != null) {
                    startSearch(userQuery);
                }
            }

            // Consume the intent to prevent it from being handled again
            setIntent(null);
        }
    }

    /**
     * onStop cancels any running search, so a screen still in Searching with no subscription
     * starts the same query again here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SearchState initialState = SearchState.ShowingHistory;
        if (state == SearchState.Searching && this.subscription == null && searchQuery != null) {
            this.subscription = this.createSearchObservable(searchQuery)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createCategorySubscriber(searchQuery));
        }
    }

    /**
     * Saves the history and stops the running stream before the screen stops; onStart resumes an
     * unfinished search.
     */
    @Override
    protected void onStop() {
        this.searchHistory.saveNow();
        this.cancelSearch();
        super.onStop();
    }

}
