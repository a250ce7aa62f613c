/*
 * Lets the user choose a product label or certificate in one of three ways: from an autocomplete
 * list built from a remote-config string, from a fixed popular list shown to German-language
 * users, or by typing a new name of at least two characters. onCreate binds the views, fills
 * `labels` through loadLabels, and then wires the autocomplete and the add-new-label panel. Every
 * selection path ends the same way. It puts the chosen text in the
 * "PRODUCT_LABELS_AND_CERTIFICATE" extra, sets RESULT_OK and finishes.
 */
package info.codecheck.android.ocr;

import android.app.Activity;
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

public class LabelsSearchActivity extends BaseActivity implements BrandPickListener {
    /**
     * Fixed popular lists for the cosmetic and food categories, each starting with the
     * ocr_popular_labels string followed by five label names; because these are static
     * initializers, getCurrentActivity must already return an activity when this class is first
     * loaded.
     */
    private static final String[] cosmeticLabels = {getCurrentActivity().getString(R.string.ocr_popular_labels), "Der grüne Punkt",
            "Natrue", "Veganblume", "V-Label vegan", "Dermatologisch getestet"};
    private static final String[] foodLabels = {getCurrentActivity().getString(R.string.ocr_popular_labels), "Der grüne Punkt",
            "EU-Bio-Logo", "Bio-Siegel", "V-Label vegan", "UTZ Certified Good inside"};
    private AutoCompleteTextView labelSearchView;
    private ImageButton cancelButton;
    private String selectedLabel;
    /**
     * rawLabels keeps the remote-config value as read, and labelsJson keeps the same text with
     * every square bracket removed.
     */
    private String rawLabels, labelsJson;
    private RelativeLayout noResultsLayout;
    private TextView addNewLabelText;
    private LinearLayout addLabelRootLayout;
    private EditText addLabelName;
    private TextView labelNameLengthError;
    private Button addButton;
    private ImageButton deleteButton;
    private RecyclerView popularSearchesRecycler;
    /**
     * Stays null unless setupPopularSearches ran; the search text watcher uses this null check to
     * decide whether the popular list may be shown again on empty text.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Backing list for the autocomplete adapter, filled once by loadLabels before the adapter is
     * created.
     */
    private List<String> labels = new ArrayList<String>();

    /**
     * Wires the add-new-label panel: opening it, enabling the add button by name length, returning
     * the typed name, and closing it again.
     */
    private void setupListeners() {
        addNewLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search text runs the search watcher's empty branch, which hides the
                // cancel button and the no-results layout before the panel opens.
                labelSearchView.setText("");
                addLabelRootLayout.setVisibility(View.VISIBLE);
                addLabelName.requestFocus();
            }
        });

        addLabelName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {

                if (b) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(addLabelName, 0);
                    }
                }

                // On any focus change, a name that is already two or more characters long enables
                // the button; this listener never disables it, and the text watcher does that.
                if (addLabelName.getText().toString().length() >= 2) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                }
            }
        });

        addLabelName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three states by length: two or more characters enables the button in blue with
                // white text; one character disables it and shows the length error; empty disables
                // it without the error. For example, "a" shows the error and "ab" enables the
                // button.
                if (addLabelName.getText().toString().length() >= 2) {
                    addButton.setClickable(true);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_blue));
                    addButton.setTextColor(Color.WHITE);
                    labelNameLengthError.setVisibility(View.GONE);
                } else if (addLabelName.getText().toString().length() < 3 && !addLabelName.getText().toString().isEmpty()) {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    labelNameLengthError.setVisibility(View.VISIBLE);
                } else {
                    addButton.setClickable(false);
                    addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_done_btn_gray));
                    addButton.setTextColor(Color.BLACK);
                    labelNameLengthError.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the two-character minimum here, so a name is returned only when it is
                // long enough, whatever the button's clickable state.
                if (addLabelName.getText() != null && !addLabelName.getText().toString().isEmpty() && addLabelName.getText().toString().length() >= 2) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", addLabelName.getText().toString());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when there is text, so with an empty field the panel stays open;
                // clearing the field first makes the text watcher grey the button out.
                if (addLabelName.getText() != null && addLabelName.getText().toString().length() > 0) {
                    addLabelName.getText().clear();
                    addLabelRootLayout.setVisibility(View.GONE);
                    addLabelName.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Hides the keyboard using the window token of the clicked delete button.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

    }

    /**
     * Parses the remote-config value as a flat list of strings without a JSON parser: it removes
     * all brackets, splits on commas and strips one leading and one trailing quote. For example,
     * ["Bio","Fairtrade"] becomes "Bio" and "Fairtrade", and then Bio and Fairtrade. The value
     * must have no spaces after commas and no commas or brackets inside names.
     */
    private void loadLabels() {
        rawLabels = RemoteConfig.getInstance().getString("label_names");
        labelsJson = rawLabels.replaceAll("\\[", "").replaceAll("\\]", "");
        String[] elements = labelsJson.split("[,]");
        for (String element : elements) {
            element = element.replaceAll("^\"|\"$", "");
            labels.add(element);
        }
    }

    /**
     * Waits 100 ms on the main thread so the AutoCompleteTextView can filter and show or hide its
     * dropdown for the new text, then shows the no-results layout only when no popup is showing.
     * Each keystroke posts a new check and earlier ones are not cancelled, so the last one to run
     * decides.
     */
    private void updateNoResultsVisibility() {
        final Handler handler = new Handler(Looper.getMainLooper());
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

    private void setupAutocomplete() {

        // The popular list is set up only when the app language code is DE, ignoring case;
        // otherwise layoutManager stays null and the watcher never shows the recycler.
        if(app != null) {
            String language = app.getLanguageCode();
            if (language != null && language.equalsIgnoreCase("DE")) {

                setupPopularSearches();
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, labels);
        // Suggestions start after two typed characters; -1 is ViewGroup.LayoutParams.MATCH_PARENT,
        // so the dropdown takes the full available width.
        labelSearchView.setThreshold(2);
        labelSearchView.setAdapter(adapter);
        labelSearchView.setDropDownWidth(-1);

        labelSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // Reads the item from the adapter rather than from labels, because position refers
                // to the filtered suggestions and not to the full list.
                selectedLabel = adapter.getItem(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", selectedLabel);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        labelSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // This condition is true only for empty text. Any non-empty text hides the popular
                // list, and empty text shows it again if it was set up.
                if (s.length() <= 2 && s.length() == 0) {
                    cancelButton.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                    if (layoutManager != null) {
                        popularSearchesRecycler.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any non-empty text also schedules the no-results check; with a threshold of
                    // two, a single character never opens the popup, so the no-results layout
                    // appears after 100 ms.
                    cancelButton.setVisibility(View.VISIBLE);
                    popularSearchesRecycler.setVisibility(View.GONE);
                    updateNoResultsVisibility();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //For  DONE/Search btn on Keyboard .
        labelSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // KeyEvent.ACTION_DOWN is 0, so this also matches action id 0
                // (EditorInfo.IME_NULL), which is what an Enter key press reports.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.ACTION_DOWN) {

                    if (labelSearchView.isPopupShowing()) {

                        labelSearchView.dismissDropDown();
                    }
                    noResultsLayout.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the default editor-action handling in place after the
                // dropdown is dismissed.
                return false;
            }
        });

    }

    /**
     * Chooses the list by app category, food or cosmetic, ignoring case; with any other or null
     * category, the recycler is visible but has no adapter. The activity is passed as the
     * BrandPickListener, so a tapped entry ends in onBrandPicked.
     */
    private void setupPopularSearches() {
        popularSearchesRecycler.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(this);
        popularSearchesRecycler.setLayoutManager(layoutManager);
        if(app.getAppCategory() != null && app.getAppCategory().equalsIgnoreCase("food")){
            ArrayList<String> labelsList = new ArrayList<>(Arrays.asList(foodLabels));
            popularSearchesRecycler.setAdapter(new BrandListAdapter(this,labelsList,R.layout.plain_text_item,R.layout.plain_title_item,this));
        } else if(app.getAppCategory() != null && app.getAppCategory().equalsIgnoreCase("cosmetic")){
            ArrayList<String> labelsList = new ArrayList<>(Arrays.asList(cosmeticLabels));
            popularSearchesRecycler.setAdapter(new BrandListAdapter(this, labelsList,R.layout.plain_text_item,R.layout.plain_title_item,this));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labels_search);
        labelSearchView = findViewById(R.id.label_search_autocomplete_view);
        cancelButton = findViewById(R.id.cancelButtonLabelSearch);
        noResultsLayout = findViewById(R.id.no_results_found_layout);
        addNewLabelText = findViewById(R.id.add_new_label_text_view);
        addLabelRootLayout = findViewById(R.id.add_label_root_layout);
        addLabelName = findViewById(R.id.add_label_name);
        addButton = findViewById(R.id.add_btn);
        labelNameLengthError = findViewById(R.id.label_name_len_error_msg);
        deleteButton = findViewById(R.id.label_delete_button);
        popularSearchesRecycler = findViewById(R.id.label_popular_searches_recycler_view);

        // Must run before setupAutocomplete, because the ArrayAdapter is built over the labels
        // list.
        loadLabels();
        setupAutocomplete();

        ImageButton goBackButton = findViewById(R.id.up_button_label_search);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text lets the search watcher hide the cancel button; the add panel
                // is hidden here explicitly.
                labelSearchView.setText("");
                noResultsLayout.setVisibility(View.GONE);
                addLabelRootLayout.setVisibility(View.GONE);
            }
        });
        setupListeners();
    }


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

    @Override
    public void onBrandPicked(int brandId, String brandName) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", brandName);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
