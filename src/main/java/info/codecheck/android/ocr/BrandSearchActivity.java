/*
 * Lets the user choose a product brand and hands it back to the calling screen. Three paths end
 * the activity the same way, with the name under the extra PRODUCT_BRAND and RESULT_OK: tapping a
 * popular brand, picking an autocomplete suggestion from a remote-config JSON list, or typing a
 * new name of at least three characters. The product_category extra, matched against food or
 * cosmetic without regard to case, selects both the popular list and the remote list. Text
 * watchers, the editor action and a delayed dropdown check together decide when the no-results
 * panel shows.
 */
package info.codecheck.android.ocr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.BrandListAdapter;
import info.codecheck.android.ui.BrandPickListener;
import info.codecheck.android.util.RemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BrandSearchActivity extends BaseActivity implements BrandPickListener {

    /**
     * Built once when the class is initialized. The first entry is a localized heading rather than
     * a brand, resolved from whatever activity getCurrentActivity returns at that moment, so it
     * won't follow later language changes.
     */
    private static final String[] foodBrands =
            {BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_brands),"W\u00fcrttemberger Wein", "Hela","Haribo","Knorr", "Cadbury"};
    private static final String[] cosmeticBrands =
            {BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_brands),"L'Oreal Paris", "Maybelline","Baylis & Harding","Dove", "Rimmel"};

    private AutoCompleteTextView brandSearchView;
    private ImageButton cancelButton;
    private String selectedBrand;
    private RelativeLayout noResultsLayout;
    private RecyclerView popularSearchesRecycler;
    private LinearLayoutManager layoutManager;
    private TextView addNewBrandTextView ;
    private LinearLayout addBrandRootLayout;
    private EditText brandNameEditText;
    private Button addButton;
    private TextView brandNameLenErrorView;
    private ImageButton deleteButton;
    /**
     * Backs the autocomplete adapter. loadBrandNames fills it in onCreate before setUpAutoComplete
     * wraps it, and it stays empty for any category other than food or cosmetic.
     */
    private List<String> brandList = new ArrayList<>();
    private String brandNamesJson;
    private String productCategory;

    /**
     * Wires the add-new-brand form. The link opens it, the field's watcher keeps the add button in
     * line with the three-character minimum, add returns the typed name, and delete clears and
     * closes the form.
     */
    private void setUpAddBrandListeners() {

        addNewBrandTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search box fires its watcher's empty branch, which hides the cancel
                // button and the no-results panel before the form appears.
                brandSearchView.setText("");
                addBrandRootLayout.setVisibility(View.VISIBLE);
                brandNameEditText.requestFocus();
            }
        });

        brandNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is shown only on gaining focus, but the length check below runs on
                // both gain and loss of focus.
                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) BrandSearchActivity
                            .this.getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null)
                        imm.showSoftInput(brandNameEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                // Needs more than three characters, e.g. four, to restyle the button; this
                // listener only ever activates the button and never deactivates it.
                if(brandNameEditText.getText().toString().length() > 3) {
                    // done button is active
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat
                            .getDrawable(BrandSearchActivity.this.getActivity(),R.drawable.ocr_done_btn_blue));
                }
            }
        });

        brandNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three states: three or more characters activate the button with white text; one
                // or two deactivate it and show the length error; an empty field deactivates it
                // without an error. For example, ab gives a gray button and the error, while abc
                // gives a blue one.
                if(brandNameEditText.getText().toString().length() >= 3) {
                    // make done button active state
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat
                            .getDrawable(BrandSearchActivity.this.getActivity(),R.drawable.ocr_done_btn_blue));
                    addButton.setTextColor(Color.WHITE);
                    brandNameLenErrorView.setVisibility(View.GONE);
                } else if(brandNameEditText.getText().toString().length() < 3
                            && !brandNameEditText.getText().toString().isEmpty()) {

                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat
                            .getDrawable(BrandSearchActivity.this.getActivity(),R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    brandNameLenErrorView.setVisibility(View.VISIBLE);
                } else  {
                    // make done button inactive state
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat
                            .getDrawable(BrandSearchActivity.this.getActivity(),R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    brandNameLenErrorView.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the length here, so a name shorter than three characters is never
                // returned, whatever the button's clickable state.
                if(brandNameEditText.getText() != null
                    && !brandNameEditText.getText().toString().isEmpty() &&
                        brandNameEditText.getText().toString().length() >= 3) {
                    Intent data = new Intent();
                    // Same result key as the suggestion and popular-brand paths, so the caller
                    // reads one extra however the brand was chosen.
                    data.putExtra("PRODUCT_BRAND", brandNameEditText.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty field. The text is cleared before focus is dropped, so
                // the focus listener, which runs on focus loss too, sees an empty field and leaves
                // the button gray as the watcher just set it.
                if(brandNameEditText.getText() != null && brandNameEditText.getText().toString().length() > 0)  {
                    brandNameEditText.getText().clear();
                    addBrandRootLayout.setVisibility(View.GONE);
                    brandNameEditText.clearFocus();

                    InputMethodManager imm = (InputMethodManager) BrandSearchActivity
                            .this.getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                }
            }
        });
    }

    /**
     * Shows the popular list first, then attaches an adapter over brandList as loadBrandNames left
     * it, so loadBrandNames must run before this.
     */
    private void setUpAutoComplete() {
        setUpPopularSearches();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.select_dialog_item, brandList);

        // Suggestions start at the second character; updateNoResultsVisibility reads this same
        // threshold.
        brandSearchView.setThreshold(2);
        brandSearchView.setAdapter(adapter);
        // -1 equals MATCH_PARENT for the dropdown width.
        brandSearchView.setDropDownWidth(-1);
        brandSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the adapter, not brandList, because the position indexes the filtered
                // suggestions on screen, not the full list.
                selectedBrand = adapter.getItem(position);
                Intent data = new Intent();
                data.putExtra("PRODUCT_BRAND", selectedBrand);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        brandSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text hides the popular list and queues the delayed dropdown check; emptying
                // the field hides the cancel button and the panel at once.
                if(s.length() > 0) {
                    cancelButton.setVisibility(View.VISIBLE);
                    popularSearchesRecycler.setVisibility(View.GONE);
                    updateNoResultsVisibility();
                }
                else if(s.length() == 0) {
                    cancelButton.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // From three characters on, this guesses the panel state from the popup at this
                // instant. Filtering runs off the main thread, so the popup may not be up yet; the
                // check queued in onTextChanged corrects this 100 ms later.
                if(s.length() > 2) {
                    if(!brandSearchView.isPopupShowing())
                        noResultsLayout.setVisibility(View.VISIBLE);
                    else
                        noResultsLayout.setVisibility(View.GONE);

                }
            }
        });

        brandSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL also covers an Enter key press. This closes any open dropdown and
                // always shows the panel; returning false leaves the event unconsumed, so default
                // handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if(brandSearchView.isPopupShowing())
                        brandSearchView.dismissDropDown();
                    noResultsLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

    }

    /**
     * A null category, or one other than food or cosmetic, leaves brandList untouched. The list is
     * cleared only after the JSON text parses, so a malformed string keeps the old list; for
     * example, the text ["A","B"] yields A then B.
     */
    private void loadBrandNames(String productCategory) {
        if(productCategory == null)
            return;
        if(productCategory.equalsIgnoreCase("food"))
            brandNamesJson = RemoteConfig.getInstance().getString("food_brand_names");
        else if(productCategory.equalsIgnoreCase("cosmetic"))
            brandNamesJson = RemoteConfig.getInstance().getString("cosmetic_brand_names");
        // Also reached when neither category matched, since brandNamesJson is then still unset.
        if(brandNamesJson == null)
            return;
        try {
            final JSONArray brandArray = new JSONArray(brandNamesJson);
            brandList.clear();
            for(int i = 0; i< brandArray.length(); i++) {
                brandList.add(brandArray.getString(i));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void updateNoResultsVisibility() {
        // checks the dropdown state after a short delay to set the no-results layout visibility
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each keystroke posts its own check to the main looper and none is cancelled, so they run
        // in order and the last one reflects the latest text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Hidden while the text is below the threshold or suggestions are showing, and
                // shown otherwise. For example, x stays hidden at length 1, while a three-letter
                // term with no matches shows the panel.
                if(brandSearchView.getText().length() < brandSearchView.getThreshold()
                        || brandSearchView.isPopupShowing())
                    noResultsLayout.setVisibility(View.GONE);
                else
                    noResultsLayout.setVisibility(View.VISIBLE);
                noResultsLayout.postInvalidate();
            }
        }, 100);
    }

    /**
     * Must run before any setup in onCreate, since every listener and setup method dereferences
     * these fields.
     */
    private void bindViews() {
        brandSearchView = (AutoCompleteTextView) findViewById(R.id.brand_search_autocomplete_view);
        cancelButton = (ImageButton) findViewById(R.id.cancelButtonBrandSearch);
        noResultsLayout = (RelativeLayout) findViewById(R.id.no_results_found_layout);

        addNewBrandTextView = (TextView) findViewById(R.id.add_new_brand_text_view);
        addBrandRootLayout = (LinearLayout) findViewById(R.id.add_brand_root_layout);
        brandNameEditText = (EditText) findViewById(R.id.add_brand_name);
        addButton = (Button) findViewById(R.id.add_btn);
        brandNameLenErrorView = (TextView) findViewById(R.id.brand_name_len_error_msg);
        deleteButton = (ImageButton) findViewById(R.id.brand_delete_button);
        popularSearchesRecycler = (RecyclerView) findViewById(R.id.brand_popular_searches_recycler_view);
    }

    private void setUpPopularSearches() {

        popularSearchesRecycler.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(this);
        popularSearchesRecycler.setLayoutManager(layoutManager);

        // The local list copies the static array, so the adapter gets its own list, separate from
        // the brandList field. Any other category leaves the recycler visible with no adapter.
        if(productCategory != null && productCategory.equalsIgnoreCase("food")) {
            ArrayList<String> brandList = new ArrayList<>(Arrays.asList(foodBrands));
            // Passes this as the BrandPickListener, so a tapped brand arrives in onBrandPicked.
            BrandListAdapter adapter = new BrandListAdapter(this, brandList,
                    R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(adapter);
        }
        else if(productCategory != null && productCategory.equalsIgnoreCase("cosmetic")) {
            ArrayList<String> brandList = new ArrayList<>(Arrays.asList(cosmeticBrands));
            BrandListAdapter adapter = new BrandListAdapter(this, brandList,
                    R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(adapter);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_search);
        bindViews();
        if(getIntent() != null) {
            // A missing extra leaves productCategory null, which yields no remote names and no
            // popular list.
            productCategory = getIntent().getStringExtra("product_category");
        }
        loadBrandNames(productCategory);
        setUpAutoComplete();

        ImageButton ib = findViewById(R.id.up_button_brand_search);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without setting a result, so the caller receives RESULT_CANCELED.
                onBackPressed();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also runs the watcher's empty branch; the explicit hides below
                // cover the add form, which that watcher never touches.
                brandSearchView.setText("");
                noResultsLayout.setVisibility(View.GONE);
                addBrandRootLayout.setVisibility(View.GONE);
            }
        });
        setUpAddBrandListeners();
    }

    @Override
    public void onBrandPicked(int position, String brandName) {

        // Ignores position and returns the tapped name under the shared PRODUCT_BRAND key.
        Intent data = new Intent();
        data.putExtra("PRODUCT_BRAND", brandName);
        setResult(RESULT_OK, data);
        finish();
    }
}
