/*
 * Lets the user pick a product label or certificate name and returns it to the calling activity as
 * the PRODUCT_LABELS_AND_CERTIFICATE extra with RESULT_OK. onCreate binds the views, fills
 * labelList from the label_names remote config value and attaches it to an autocomplete field. For
 * country code DE it also shows popular labels for the food or cosmetic category. A label comes
 * back in one of three ways: a picked suggestion, a tapped popular entry, or a typed name of at
 * least two characters in the add-label form.
 */
package info.codecheck.android.ui.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * Also acts as the click listener for the popular-labels list; see onItemClick.
 */
public class LabelsSearchActivity extends BaseActivity implements OnItemClickListener {

    /**
     * Holds the suggestion names that loadLabelNames parses from remote config. It must be filled
     * before setUpAutoComplete wraps it in the adapter.
     */
    private List labelList = new ArrayList();

    /**
     * Holds the unparsed label_names remote config string; labelNames holds the same text with its
     * square brackets removed.
     */
    private String rawLabelNames;
    private String labelNames;
    /**
     * The suggestion picked from the drop-down, returned as the result.
     */
    private String selectedLabel;

    private ImageButton cancelButton;
    private ImageButton clearButton;
    private AutoCompleteTextView labelSearchView;
    private RelativeLayout noResultsLayout;

    private TextView labelNameLenErrorMsg;

    private Button addButton;

    private LinearLayout addLabelRootLayout;

    private EditText addLabelName;

    private TextView addNewLabelTextView;

    private RecyclerView popularSearchesRecycler;
    private LinearLayoutManager layoutManager;

    /**
     * Popular labels for the food category. Element 0 is a localized string resource, read through
     * the current activity when the class is initialized, and fixed label names follow it. Only
     * setUpPopularSearches uses this array.
     */
    private static final String[] foodLabels = {
            BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_labels),
            "Der grüne Punkt",
            "EU-Bio-Logo",
            "Bio-Siegel",
            "V-Label vegan",
            "UTZ Certified Good inside"
    };

    /**
     * Same layout as foodLabels, for the cosmetic category.
     */
    private static final String[] cosmeticLabels = {
            BaseActivity.getCurrentActivity().getString(R.string.ocr_popular_labels),
            "Der grüne Punkt",
            "Natrue",
            "Veganblume",
            "V-Label vegan",
            "Dermatologisch getestet"
    };

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Wires the add-new-label form: opening it, showing the keyboard, enabling the add button by
     * typed length, returning the typed name and clearing the form. onCreate calls it last, after
     * all views are bound.
     */
    private void setUpAddLabelListeners() {
        addNewLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search text fires the search watcher's empty branch, which hides
                // the cancel button and the no-results layout before the form opens.
                labelSearchView.setText("");
                addLabelRootLayout.setVisibility(View.VISIBLE);
                // Focusing the field fires the focus listener below, which raises the soft
                // keyboard.
                addLabelName.requestFocus();

            }
        });

        addLabelName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Show keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(addLabelName, InputMethodManager.SHOW_IMPLICIT);
                }
                // Runs on both gaining and losing focus. It re-enables the add button when the
                // name is already long enough, e.g. text kept after the cancel button hid the form
                // without clearing it.
                if (addLabelName.getText().toString().length() >= 2) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                }
            }
        });

        addLabelName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Three states by length. Two or more characters enables the blue add button with
                // white text. Exactly one character, the only length that is non-empty and below
                // two, grays the button and shows the length error. Empty grays it without the
                // error. E.g. typing "B" shows the error, and "Bi" hides it and enables the
                // button.
                if (addLabelName.getText().toString().length() >= 2) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                    addButton.setTextColor(Color.WHITE);
                    labelNameLenErrorMsg.setVisibility(View.GONE);
                } else if (addLabelName.getText().toString().length() < 3 && !addLabelName.getText().toString().isEmpty()) {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    labelNameLenErrorMsg.setVisibility(View.VISIBLE);
                } else {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    labelNameLenErrorMsg.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The length check repeats here, so a name shorter than two characters is never
                // returned, whatever the button's clickable state.
                if (addLabelName.getText() != null && !addLabelName.getText().toString().isEmpty() && addLabelName.getText().toString().length() >= 2) {
                    Intent returnIntent = new Intent();
                    // Uses the same result key as the autocomplete and popular-list paths, so the
                    // caller reads all three alike.
                    returnIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", addLabelName.getText().toString());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the field is already empty, and the form then stays open.
                if (addLabelName.getText() != null && addLabelName.getText().toString().length() > 0) {
                    addLabelName.getText().clear();
                    addLabelRootLayout.setVisibility(View.GONE);
                    addLabelName.clearFocus();
                    // Hides the keyboard through the clear button's window token, after focus has
                    // been cleared from the field.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Treats the label_names string as a bracketed, comma-separated list of quoted names. E.g.
     * ["Bio","Fairtrade"] loses its brackets and splits into "Bio" and "Fairtrade", and each piece
     * then loses one leading and one trailing quote. Spaces are not trimmed, and a comma inside a
     * name splits it into two entries.
     */
    private void loadLabelNames() {
        rawLabelNames = CCFirebaseAnalitycs.Companion.getInstance().getRemoteConfig().getString("label_names");
        String[] sRawLabels = null;

        labelNames = rawLabelNames.replaceAll("\\[", "");
        labelNames = labelNames.replaceAll("\\]", "");

        sRawLabels = labelNames.split("[,]");
        for (String s : sRawLabels) {
            // Strips a quote only at the very start or end of the piece; quotes inside a name
            // stay.
            String s1 = s.replaceAll("^\"|\"$", "");
            labelList.add(s1);
        }
    }

    /**
     * Shows the no-results layout when no suggestion drop-down is visible and hides it otherwise.
     * The 100 ms delay on the main looper gives autocomplete filtering time to open or close the
     * drop-down before isPopupShowing is read. Each keystroke posts its own check.
     */
    private void updateNoResultsLayout() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!labelSearchView.isPopupShowing()) {
                    noResultsLayout.setVisibility(View.VISIBLE);
                } else {
                    noResultsLayout.setVisibility(View.GONE);
                }
                noResultsLayout.postInvalidate();
            }

        }, 100);
    }

    /**
     * Configures the label autocomplete and the search field's listeners. For country code DE it
     * first builds the popular list, which also sets layoutManager. The text watcher later checks
     * that field to decide whether the list may be shown again.
     */
    private void setUpAutoComplete() {
        if (codecheckApp != null) {
            String countryCode = codecheckApp.getCountryCode();
            if (countryCode != null && countryCode.equalsIgnoreCase("DE"))
                setUpPopularSearches();
        }
        // Built over labelList, so loadLabelNames must run first.
        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, labelList);

        // Suggestions appear only from the second typed character on.
        labelSearchView.setThreshold(2);
        labelSearchView.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
        labelSearchView.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        labelSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Read from the adapter, which holds the filtered suggestions, so the position
                // matches the tapped row.
                selectedLabel = (String) adapter.getItem(position);
                // Intent to return the label name
                Intent returnIntent = new Intent();
                returnIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", selectedLabel);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        labelSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text of lengths 1–2 and of more than 2 takes the same steps: show the
                // cancel button, hide the popular list and schedule the no-results check. Empty
                // text hides the cancel button and the no-results layout. It restores the popular
                // list only if setUpPopularSearches created layoutManager.
                if (s.length() <= 2 && s.length() != 0) {
                    cancelButton.setVisibility(View.VISIBLE);
                    popularSearchesRecycler.setVisibility(View.GONE);
                    updateNoResultsLayout();
                } else if (s.length() == 0) {
                    cancelButton.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                    if (layoutManager != null)
                        popularSearchesRecycler.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    popularSearchesRecycler.setVisibility(View.GONE);
                    updateNoResultsLayout();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        labelSearchView.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key. Done or Enter closes any open drop-down and always
            // shows the no-results layout.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (labelSearchView.isPopupShowing()) {
                    labelSearchView.dismissDropDown();
                }
                noResultsLayout.setVisibility(View.VISIBLE);
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        });

    }

    /**
     * Shows the popular-labels recycler with a list chosen by OCR product category, compared
     * case-insensitively: foodLabels for food, cosmeticLabels for cosmetic. For any other or null
     * category the recycler is still made visible and layoutManager set, but no adapter is
     * attached. The chosen array is copied into a new ArrayList, and this activity is passed as
     * the item click listener.
     */
    private void setUpPopularSearches() {
        popularSearchesRecycler.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(this);
        popularSearchesRecycler.setLayoutManager(layoutManager);

        if (codecheckApp.getOcrProductCategory() != null && codecheckApp.getOcrProductCategory().equalsIgnoreCase("food")) {
            ArrayList<String> popularLabels = new ArrayList(Arrays.asList(foodLabels));
            StringListAdapter stringListAdapter = new StringListAdapter(this,
                    popularLabels, R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(stringListAdapter);
        } else if (codecheckApp.getOcrProductCategory() != null && codecheckApp.getOcrProductCategory().equalsIgnoreCase("cosmetic")) {
            ArrayList<String> popularLabels = new ArrayList(Arrays.asList(cosmeticLabels));
            StringListAdapter stringListAdapter = new StringListAdapter(this,
                    popularLabels, R.layout.plain_text_item, R.layout.plain_title_item, this);
            popularSearchesRecycler.setAdapter(stringListAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labels_search);

        // All views must be bound before loadLabelNames and setUpAutoComplete run, because their
        // listeners and the DE popular-list setup use them.
        labelSearchView = (AutoCompleteTextView) findViewById(R.id.label_search_autocomplete_view);
        cancelButton = (ImageButton) findViewById(R.id.cancelButtonLabelSearch);
        noResultsLayout = (RelativeLayout) findViewById(R.id.no_results_found_layout);
        addNewLabelTextView = (TextView) findViewById(R.id.add_new_label_text_view);
        addLabelRootLayout = (LinearLayout) findViewById(R.id.add_label_root_layout);
        addLabelName = (EditText) findViewById(R.id.add_label_name);
        addButton = (Button) findViewById(R.id.add_btn);
        labelNameLenErrorMsg = (TextView) findViewById(R.id.label_name_len_error_msg);
        clearButton = (ImageButton) findViewById(R.id.label_delete_button);
        popularSearchesRecycler = (RecyclerView) findViewById(R.id.label_popular_searches_recycler_view);

        // Order matters here: the label list is filled before setUpAutoComplete builds its
        // adapter.
        loadLabelNames();
        setUpAutoComplete();

        ImageButton backButton = (ImageButton) findViewById(R.id.up_button_label_search);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set on this path, so the caller receives the default canceled
                // result.
                onBackPressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the search watcher, which hides this button and may
                // restore the popular list.
                labelSearchView.setText("");
                noResultsLayout.setVisibility(View.GONE);
                addLabelRootLayout.setVisibility(View.GONE);
            }
        });
        setUpAddLabelListeners();
    }

    /**
     * Click callback registered with the popular-labels adapter in setUpPopularSearches. It
     * returns the tapped label under the same result key as the other two paths and closes the
     * screen.
     */
    @Override
    public void onItemClick(int position, String label) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", label);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
