/*
 * Lets the user choose a product brand for the category given in the "product_category" intent
 * extra. It returns the choice as the "PRODUCT_BRAND" result extra with RESULT_OK and finishes.
 * There are three routes to a result: an autocomplete list filled from a remote-config JSON array,
 * a fixed list of popular brands, or a new name of at least three characters typed into the
 * add-brand panel. onCreate binds the views first, loads the suggestions, then builds the
 * autocomplete and the popular list. The add-brand listeners are attached last.
 */
package info.codecheck.android.ui.ocr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.OnItemClickListener;
import info.codecheck.android.ui.StringListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the OnItemClickListener passed to StringListAdapter, so a tap on a popular brand reaches
 * onItemClick below.
 */
public class BrandSearchActivity extends BaseActivity implements OnItemClickListener {
    /**
     * Built when the class is initialised, so a current activity must already exist to resolve the
     * heading string. The first element is that localized heading and the other five are brand
     * names.
     */
    private static final String[] COSMETIC_BRANDS = {BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_brands),
            "L'Oreal Paris", "Maybelline", "Baylis & Harding", "Dove", "Rimmel"};

    private static final String[] FOOD_BRANDS = {BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_brands),
            "W\u00fcrttemberger Wein", "Hela", "Haribo", "Knorr", "Cadbury"};

    private AutoCompleteTextView brandAutoComplete;
    private ImageButton searchCancelButton;
    /**
     * Raw list that backs the autocomplete adapter; loadBrandNames fills it before
     * setupAutoComplete wraps it.
     */
    private List brandSuggestions = new ArrayList();
    private RelativeLayout noResultsLayout;
    private String selectedBrand;
    /**
     * Stays null when the category is neither "food" nor "cosmetic", which makes loadBrandNames
     * stop early.
     */
    private String brandNamesJson;
    /**
     * Only "food" and "cosmetic", compared without case, change behaviour; any other value, or
     * null, leaves both the suggestions and the popular list empty.
     */
    private String category;
    private TextView addNewBrandTextView;
    private LinearLayout addBrandLayout;
    private EditText brandNameEdit;
    private Button addButton;
    private LinearLayoutManager layoutManager;
    private RecyclerView popularSearchesRecycler;
    private TextView lengthErrorText;


    /**
     * Always makes the recycler visible and gives it a layout manager, but attaches an adapter
     * only for the two known categories. The brand array is copied into an ArrayList for the
     * adapter.
     */
    private void setupPopularSearches() {
        popularSearchesRecycler.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(this);
        popularSearchesRecycler.setLayoutManager(layoutManager);

        if (category != null && category.equalsIgnoreCase("food")) {
            ArrayList<String> childList = new ArrayList<>(Arrays.asList(FOOD_BRANDS));
            StringListAdapter topLevelListAdapter = new StringListAdapter(this, childList, R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(topLevelListAdapter);
        } else if (category != null && category.equalsIgnoreCase("cosmetic")) {
            ArrayList<String> childList = new ArrayList<>(Arrays.asList(COSMETIC_BRANDS));
            StringListAdapter topLevelListAdapter = new StringListAdapter(this, childList, R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(topLevelListAdapter);
        }
    }

    /**
     * Wires the add-brand panel: the link that opens it, keyboard handling, the length rule that
     * enables the add button, and the buttons that submit or dismiss it.
     */
    private void setupAddBrandListeners() {
        addNewBrandTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                brandAutoComplete.setText("");
                addBrandLayout.setVisibility(View.VISIBLE);
                brandNameEdit.requestFocus();
            }
        });
        brandNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Raises the soft keyboard whenever the field gains focus, including the
                    // requestFocus made by the add-brand link.
                    InputMethodManager imm = (InputMethodManager) BrandSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(brandNameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                // Runs on both focus gain and loss and enables the button only above three
                // characters. For example, "Dove" (4) qualifies here, while "Hel" (3) does not,
                // though the text watcher below would enable it.
                if (brandNameEdit.getText().toString().length() > 3) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                }
            }
        });
        brandNameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Three states: 3 or more characters enable a blue button with white text. 1 to 2
                // characters disable it, make it gray and show the length error. An empty field
                // disables it without the error, so clearing the field never shows a warning.
                if (brandNameEdit.getText().toString().length() >= 3) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                    addButton.setTextColor(Color.WHITE);
                    lengthErrorText.setVisibility(View.GONE);
                } else if (brandNameEdit.getText().toString().length() < 3 && !brandNameEdit.getText().toString().isEmpty()) {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    lengthErrorText.setVisibility(View.VISIBLE);
                } else {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    lengthErrorText.setVisibility(View.GONE);
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the length rule at click time, so a name shorter than three characters
                // is never returned even if the button's clickable state is stale.
                if (brandNameEdit.getText() != null && !brandNameEdit.getText().toString().isEmpty() && brandNameEdit.getText().toString().length() >= 3) {
                    Intent intent = new Intent();
                    intent.putExtra("PRODUCT_BRAND", brandNameEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Acts only when there is text. It clears the name, hides the panel, drops focus and
        // closes the keyboard through the tapped view's window token.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brandNameEdit.getText() != null && brandNameEdit.getText().toString().length() > 0) {
                    brandNameEdit.getText().clear();
                    addBrandLayout.setVisibility(View.GONE);
                    brandNameEdit.clearFocus();

                    InputMethodManager imm = (InputMethodManager) BrandSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * Assigned in bindViews, which must run before setupAddBrandListeners uses it.
     */
    private ImageButton deleteButton;

    private void setupAutoComplete() {
        setupPopularSearches();

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, brandSuggestions);
        // Filtering starts at two characters; enoughToFilter in updateNoResultsVisibility uses the
        // same threshold.
        brandAutoComplete.setThreshold(2);
        brandAutoComplete.setAdapter(adapter);
        brandAutoComplete.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        brandAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's filtered items, so getItem returns the
                // suggestion that was actually shown and tapped.
                selectedBrand = (String) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("PRODUCT_BRAND", selectedBrand);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        brandAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field takes this branch. The popular list is shown again here.
                if (s.length() <= 2 && s.length() == 0) {
                    searchCancelButton.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                    popularSearchesRecycler.setVisibility(View.VISIBLE);
                } else {
                    // Any non-empty text hides the popular list and schedules the delayed
                    // no-results check.
                    searchCancelButton.setVisibility(View.VISIBLE);
                    popularSearchesRecycler.setVisibility(View.GONE);
                    updateNoResultsVisibility();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // From three characters the popup state is checked at once. Filtering runs
                // asynchronously, so this early answer can be corrected by the delayed check
                // scheduled in onTextChanged.
                if (s.length() > 2) {
                    if (!brandAutoComplete.isPopupShowing()) {
                        noResultsLayout.setVisibility(View.VISIBLE);
                    } else {
                        noResultsLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        brandAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key of a hardware keyboard. Returning false lets the
                // default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    if (brandAutoComplete.isPopupShowing()) {
                        brandAutoComplete.dismissDropDown();
                    }
                    // After Done, the no-results area, with its add-brand option, is shown even
                    // when matches exist.
                    noResultsLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
    }

    private void loadBrandNames(String category) {
        if (category == null) return;
        // The remote-config key is picked by category; the lookup happens only for the two known
        // categories.
        if (category.equalsIgnoreCase("food"))
            brandNamesJson = CCFirebaseAnalitycs.Companion.getInstance().getRemoteConfig().getString("food_brand_names");
        else if (category.equalsIgnoreCase("cosmetic"))
            brandNamesJson = CCFirebaseAnalitycs.Companion.getInstance().getRemoteConfig().getString("cosmetic_brand_names");
        if (brandNamesJson == null)
            return;
        try {
            // The array is parsed before the list is cleared. If the JSON is malformed, the
            // exception skips the clear, and the existing suggestions, empty at startup, are kept.
            JSONArray brandNamesArray = new JSONArray(brandNamesJson);
            // Clearing first makes the list hold exactly the entries of this array.
            brandSuggestions.clear();
            for (int i = 0; i < brandNamesArray.length(); i++) {
                String brandName = brandNamesArray.getString(i);
                brandSuggestions.add(brandName);
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the autocomplete then simply offers no suggestions.
            e.printStackTrace();
        }
    }

    private void updateNoResultsVisibility() {
        // Waits 100 ms on the main looper so the asynchronous filter can open or close the popup
        // before its state is read.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // No-results shows only when no popup is open and the text meets the two-character
                // threshold. For example, "xq" with no match shows it, while "x" hides it.
                if (!brandAutoComplete.isPopupShowing() && brandAutoComplete.enoughToFilter()) {
                    noResultsLayout.setVisibility(View.VISIBLE);
                } else {
                    noResultsLayout.setVisibility(View.GONE);
                }
                noResultsLayout.postInvalidate();
            }
        }, 100);
    }

    /**
     * Must run before any setup method, since every listener reads these fields.
     */
    private void bindViews() {
        brandAutoComplete = findViewById(R.id.brand_search_autocomplete_view);
        searchCancelButton = findViewById(R.id.cancelButtonBrandSearch);
        noResultsLayout = findViewById(R.id.no_results_found_layout);
        addNewBrandTextView = findViewById(R.id.add_new_brand_text_view);
        addBrandLayout = findViewById(R.id.add_brand_root_layout);
        brandNameEdit = findViewById(R.id.add_brand_name);
        addButton = findViewById(R.id.add_btn);
        lengthErrorText = findViewById(R.id.brand_name_len_error_msg);
        deleteButton = findViewById(R.id.brand_delete_button);
        popularSearchesRecycler = findViewById(R.id.brand_popular_searches_recycler_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_search);

        bindViews();

        // A missing extra leaves category null, so no suggestions load and no popular list is
        // shown.
        if (getIntent() != null) {
            category = getIntent().getStringExtra("product_category");
        }


        // Loading first means the adapter built in setupAutoComplete wraps an already filled list.
        loadBrandNames(category);
        setupAutoComplete();

        ImageButton backButton = findViewById(R.id.up_button_brand_search);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the autocomplete watcher's empty branch, which
                // hides this button and brings back the popular list.
                brandAutoComplete.setText("");
                noResultsLayout.setVisibility(View.GONE);
                addBrandLayout.setVisibility(View.GONE);
            }
        });
        setupAddBrandListeners();
    }

    /**
     * Called by StringListAdapter for a tapped popular brand. It returns the name through the same
     * "PRODUCT_BRAND" extra as the other two routes.
     */
    @Override
    public void onItemClick(int pos, String brandName) {
        Intent intent = new Intent();
        intent.putExtra("PRODUCT_BRAND", brandName);
        setResult(RESULT_OK, intent);
        finish();
    }


}
