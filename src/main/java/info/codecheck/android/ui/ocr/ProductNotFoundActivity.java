/*
 * Collects a new product entry for the EAN passed in: a front photo, name, brand, ingredients,
 * labels and, for the food category only, nutrition values and dietary flags, and then uploads it.
 * Captured values move between this screen and the camera, ingredient editor and success screens
 * as one set of intent extras, read by readIntentExtras and written by writeIntentExtras.
 * Nutrition inputs are parsed into double fields whenever the user edits or leaves a field, and
 * paired validate methods color each input and show its error text; isFormValid re-checks them as
 * a whole. Pressing Save runs showMissingFields, which either lists what is missing or, when the
 * form is valid, lets submitProduct build a JSON payload and hand it with the photo file to
 * OcrIntentHandler, whose callbacks lead to dialogs or the success screen.
 */
package info.codecheck.android.ui.ocr;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import app.ocr.EditLabelDialog;
import app.ocr.OcrCallback;
import app.ocr.OcrIntentHandler;

import app.ui.FontManager;
import app.ui.LocaleHelper;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.view.DotsLoadingIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import info.codecheck.android.model.SessionManager;

/**
 * The form state lives in fields shared by every listener, so parse, validate and refresh methods
 * all read and write the same values regardless of which input triggered them.
 */
public class ProductNotFoundActivity extends BaseActivity {

    /**
     * Unit chosen for the alcohol input: ON stands for percent and OFF for grams, flipped by the
     * switch in setUpAlcoholSwitch together with alcoholUnit.
     */
    enum AlcoholSwitchState {
        ON, OFF
    }

    private RelativeLayout noPhotoLayout;
    private ImageView productImage, cameraIcon;
    private LinearLayout productNameLayout, brandLayout, headContainer, nutritionLayout, additionalInfoLayout;
    private EditText productNameEdit, energyEdit, fatEdit, satFatEdit, carbsEdit, sugarEdit, fiberEdit, proteinEdit, saltEdit, sodiumEdit,
            alcoholEdit, brandEdit;
    private TextView
            energyLabel, energyError,
            fatLabel, fatError,
            saltLabel, saltError,
            sodiumLabel, sodiumError,
            carbsLabel,  carbsError,
            fiberLabel, fiberError,
            proteinLabel, proteinError,
            alcoholLabel, alcoholError, alcoholUnitView, alcoholSwitch,
            totalSumError,
            ingredientText,
            productNameError;
    private TextView addLabelText, labelLimitError;
    private ImageView addLabelPlusIcon;
    private ImageView ingredientPlusIcon, ingredientEditIcon;
    private TextView brandError;
    private TextView bannerTitle;
    private Button glutenFreeButton, lactoseFreeButton, glutenTracesButton;
    private LinearLayout infoCorrectLayout, addLabelLayout;
    private Button saveButton;
    private ImageView productNamePlusIcon, productNameEditIcon;
    private ImageView brandPlusIcon, brandEditIcon;
    /**
     * Parallel lists: the name at index i belongs to the chip view at index i. addLabel appends to
     * both, removeLabel removes the same index from both, and dismissLabelDialog copies chip texts
     * back into the names, so any new code must keep lengths and order in step.
     */
    private ArrayList labelNames = new ArrayList(), labelViews = new ArrayList();
    /**
     * Starts at OFF, matching the initial grams unit below; the two fields are always changed
     * together by the switch listener.
     */
    private AlcoholSwitchState alcoholState = AlcoholSwitchState.OFF;
    /**
     * Sent as alcohol_unit next to the alcohol value in putNutritionTable; the switch toggles it
     * between "g" and "%".
     */
    private String alcoholUnit = "g";
    /**
     * The dialog opened most recently from a chip; removeLabel and dismissLabelDialog dismiss it,
     * so both rely on a chip having been clicked first.
     */
    private EditLabelDialog labelDialog;
    private RelativeLayout labelListLayout;
    /**
     * Counts chips actually added; duplicates rejected by addLabel do not raise it, and
     * removeLabel lowers it by one.
     */
    private int labelCount = 0;
    /**
     * Cap on chips: when labelCount reaches 6 the add controls turn grey, and handleAddLabel and
     * onActivityResult refuse further labels.
     */
    private static int maxLabels = 6;

    /**
     * Captured values mirrored into intent extras. productName and brand are overwritten from the
     * inputs by refreshSaveState, so they hold typed text once the user has edited the form.
     */
    private String
            productEan,
            productName,
            brand,
            frontImageUri,
            ingredientsImageUri,
            ingredients,
            labels,
            category;
    private CodecheckService productModel;

    private int screenWidth;

    /**
     * Values parsed from the nutrition inputs, 0.0 until parsed. A parse failure, including empty
     * text, stores 0.0. A value changes only when its parse method runs, so putNutritionTable
     * decides what to send by the field text rather than by the number.
     */
    private double calories, satFat, carbs, sugar, fiber, protein, fat, salt, sodium, alcohol;

    /**
     * Toggled by the dietary buttons; only read by putDietaryCodes when a food product is
     * submitted.
     */
    private boolean glutenFree, lactoseFree, glutenTraces;

    /**
     * Request codes that tell onActivityResult whether a result came from the brand search or the
     * labels search.
     */
    int brandRequest = 1;
    int labelsRequest = 2;
    /**
     * Indefinite overlay shown while an upload runs; the buttons of the error dialogs dismiss it.
     */
    private Snackbar snackbar;

    /**
     * This callback is invoked after the activity creation of activity.
     *
     * @param savedInstanceState state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_not_found);

        // The toolbar must become the support action bar before setUpActionBar asks
        // getSupportActionBar for it, otherwise that call returns null and the custom bar is
        // skipped.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.ocr_toolbar);
        setSupportActionBar(mToolbar);

        setUpActionBar();
        // Extras are read before setUpViews because the set-up methods prefill and choose focus
        // from productName, brand, ingredients and frontImageUri.
        readIntentExtras(getIntent());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        // The service wraps the session taken from the shared application object held by
        // BaseActivity.
        productModel = new CodecheckService(BaseActivity.codecheckApp.getSession());
        // Runs after all fields and the action bar are ready; it looks up every view and attaches
        // the listeners that later call refreshSaveState.
        setUpViews();
        HashMap map = getCodecheckApp().getConnectionParams();
        // The logged EAN is taken from the application object, not from the productEAN extra read
        // above.
        map.put("product_ean", String.valueOf(BaseActivity.codecheckApp.getProductNotFoundEan()));
        getCodecheckApp().logEventWithMapAndConnection("ocr_empty", map);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces all captured fields and refreshes the views that show them. refreshSaveState(true)
        // then re-evaluates Save and clears focus from name and brand when the form is complete.
        readIntentExtras(intent);
        // Saved before any view is touched: setting brandEdit text fires its watcher, which calls
        // refreshSaveState and overwrites productName with the edit's current, older text before
        // the new name could be written back.
        String newName = productName;
        String newBrand = brand;
        // Photo and ingredient rows are rebuilt because the new intent may carry a new front image
        // or new ingredients, which change the placeholder, icons and texts.
        setUpPhotoViews();
        setUpIngredientViews();
        // Empty or missing extras leave the current input text as it is rather than clearing it.
        if (newBrand != null && !newBrand.isEmpty()) {
            brandEdit.setText(newBrand);
        }
        if (newName != null && !newName.isEmpty()) {
            productNameEdit.setText(newName);
        }
        refreshSaveState(true);
    }

    /**
     * This callback is invoked when the activity becomes visible for the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Focuses the name only when the name extra is present but empty while photo and
        // ingredients exist; a null name, such as on first arrival without the extra, does not
        // trigger this.
        if (productName != null && productName.isEmpty() && frontImageUri != null && ingredients != null && ingredients.length() > 0) {
            productNameEdit.requestFocus();
            productNameEdit.setCursorVisible(true);
        }
    }

    /**
     * Reads the intent extras and assigns them to the fields.
     */
    private void readIntentExtras(Intent intent) {
        // Each call replaces every field, so an extra absent from the intent sets its field to
        // null even if a value was captured before.
        productEan = intent.getStringExtra("productEAN");
        productName = intent.getStringExtra("PRODUCT_NAME");
        brand = intent.getStringExtra("PRODUCT_BRAND");
        ingredients = intent.getStringExtra("PRODUCT_INGREDIENTS");
        frontImageUri = intent.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        labels = intent.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
        ingredientsImageUri = intent.getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");
    }

    /**
     * Writes the intent extras.
     */
    private void writeIntentExtras(Intent intent) {

        // Uses the same keys readIntentExtras reads, so a screen that receives this intent and
        // later returns it hands all captured values back unchanged.
        intent.putExtra("productEAN", productEan);
        intent.putExtra("PRODUCT_NAME", productName);
        intent.putExtra("PRODUCT_BRAND", brand);
        intent.putExtra("PRODUCT_INGREDIENTS", ingredients);
        intent.putExtra("PRODUCT_FRONT_IMAGE_URI", frontImageUri);
        intent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", labels);
        intent.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", ingredientsImageUri);
    }

    private void setUpActionBar() {

        // Inflated without a parent; the action bar supplies layout parameters when the view
        // becomes its custom view.
        View view = getLayoutInflater().inflate(R.layout.ocr_action_bar, null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(view);
            // Replaces all display option flags with DISPLAY_SHOW_CUSTOM alone, so the bar shows
            // only the custom view; going back is handled by the custom view's own button below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


            // Found through the activity because the custom view is part of the window once set;
            // the null check covers a custom layout without this title.
            TextView scanFailedTitle = (TextView) findViewById(R.id.prod);
            if (scanFailedTitle != null) {
                Typeface font1 = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
                scanFailedTitle.setTypeface(font1, Typeface.BOLD);
            }

            LinearLayout backBtn = (LinearLayout) findViewById(R.id.action_bar_back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routes the custom back button through the same handling as the system back
                    // key.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity; moveTaskToBack(false) then only acts when
        // this activity is the root of its task, sending the whole task to the background.
        super.onBackPressed();
        moveTaskToBack(false);
    }


    /**
     * Sets up the ocr view.
     */
    private void setUpViews() {
        // Order matters: the header registers the layout listener, name and brand views must exist
        // before any watcher calls refreshSaveState, and the banner creates the Save button and
        // confirmation row that refreshSaveState changes.
        setUpHeaderViews();
        setUpPhotoViews();
        setUpNameViews();
        setUpBrandViews();
        setUpIngredientViews();

        // Nutrition views are looked up only in the food branch, so isFormValid and submitProduct
        // guard every use of them with the same category test. A null category leaves both
        // sections as the layout defines them.
        category = BaseActivity.codecheckApp.getOcrProductCategory();
        if (category != null) {
            if (category.equalsIgnoreCase("food")) {
                nutritionLayout.setVisibility(View.VISIBLE);
                setUpNutritionViews();
                additionalInfoLayout.setVisibility(View.VISIBLE);
                setUpDietaryButtons();
            } else {
                nutritionLayout.setVisibility(View.GONE);
                additionalInfoLayout.setVisibility(View.GONE);
            }
        }

        setUpBannerViews();
        setUpLabelViews();
    }

    private void setUpHeaderViews() {

        headContainer = findViewById(R.id.ocr_head_container);
        nutritionLayout = findViewById(R.id.nutrition_container);
        additionalInfoLayout = findViewById(R.id.additional_info_container);
        // Calls refreshSaveState(false) after every layout pass of the header, for example when
        // the keyboard changes the layout, so the confirmation row appears as soon as the form
        // becomes complete. The listener is never removed.
        headContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        refreshSaveState(false);
                    }
                }
        );
    }

    private void setUpPhotoViews() {
        noPhotoLayout = findViewById(R.id.no_photo_container);
        productImage = findViewById(R.id.product_image);
        cameraIcon = findViewById(R.id.camera_img);
        // Read again here because onNewIntent calls this method without setUpViews.
        category = BaseActivity.codecheckApp.getOcrProductCategory();
        if (category != null && category.equalsIgnoreCase("food")) {
            // Category-specific placeholder, replaced below when a front photo has been captured.
            productImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.prod_food));
        } else {
            productImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.prod_cosmetic));
        }

        // Tapping the photo area retakes the front photo and also asks for an ingredient photo
        // when no ingredients exist yet, passing all captured values along.
        noPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductNotFoundActivity.this, CameraActivity.class);
                writeIntentExtras(intent);
                intent.putExtra("TAKE_FRONT_PHOTO", true);
                intent.putExtra("TAKE_INGREDIENTS_PHOTO", ingredients == null);
                startActivity(intent);
            }
        });

        if (frontImageUri != null) {
            // loadBitmap returns null on any failure, in which case the placeholder stays.
            Bitmap bitmap = loadBitmap(getApplicationContext(), Uri.parse(frontImageUri));
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                productImage.setImageDrawable(drawable);
            }
            // Once a photo exists, the camera icon switches to its edit variant, with a separate
            // drawable for German.
            if (LocaleHelper.isGerman(getActivity()) ){
                cameraIcon.setImageDrawable(getDrawable(R.drawable.camera_edit_de));
            } else {
                cameraIcon.setImageDrawable(getDrawable(R.drawable.camera_edit));
            }

        }
    }

    private void setUpNameViews() {

        productNameLayout = findViewById(R.id.add_prod_name_layout);
        productNamePlusIcon = findViewById(R.id.add_prod_name_plus_icon);
        productNameEdit = findViewById(R.id.add_product_name_edit_text);
        productNameEditIcon = findViewById(R.id.add_prod_name_edit_icon);
        productNameError = findViewById(R.id.add_prod_name_error);

        // The plus icon, the input and the edit icon all lead to the same focus handling.
        productNamePlusIcon.setOnClickListener(v -> focusProductName());
        productNameEdit.setOnClickListener(v -> focusProductName());
        productNameEditIcon.setOnClickListener(v -> focusProductName());

        // Prefilled before the text watcher is attached at the end of this method, so this setText
        // does not call refreshSaveState while brandEdit is still unset.
        if (productName != null && !productName.isEmpty()) {
            productNameEdit.setText(productName);
        } else {
            if (frontImageUri != null) {
                // With a photo but no name the input takes focus at once, pointing the user to the
                // next missing field.
                productNameEdit.requestFocus();
            }
        }

        productNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Gaining focus shows the keyboard and the blue editing border and hides the
                    // error; losing focus hides the keyboard and checks length.
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(productNameEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                    productNameEditIcon.setVisibility(View.INVISIBLE);
                    productNameEdit.setTextColor(getColor(R.color.master_blue_color));
                    productNameLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_blue_border));
                    productNameError.setVisibility(View.INVISIBLE);

                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }


                    // More than three characters count as a valid name, the same rule
                    // refreshSaveState and showMissingFields apply: "Milk" (4) passes, "Tea" (3)
                    // shows the error styling and the plus icon.
                    if (productNameEdit.getText().length() > 3){
                        productNameEditIcon.setVisibility(View.VISIBLE);
                        productNameEdit.setTextColor(getColor(R.color.master_blue_color));
                        productNameLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        productNameError.setVisibility(View.INVISIBLE);
                        productNamePlusIcon.setImageDrawable(getActivity().getDrawable(R.drawable.done));

                    } else {
                        productNameEditIcon.setVisibility(View.INVISIBLE);
                        productNameEdit.setTextColor(getColor(R.color.black));
                        productNameLayout.setBackground(getDrawable(R.drawable.ocr_product_name_short_error));
                        productNameError.setVisibility(View.VISIBLE);
                        productNamePlusIcon.setImageDrawable(getActivity().getDrawable(R.drawable.plus_green));
                    }
                }
            }
        });
        productNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard. Clearing focus runs the
                // blur check above before refreshSaveState(true) re-evaluates Save; returning
                // false keeps the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    productNameEdit.clearFocus();
                    refreshSaveState(true);
                }
                return false;
            }
        });

        productNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refreshes the stored name and the Save state.
                refreshSaveState(false);
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Nothing
            }
        });
    }

    private void setUpIngredientViews() {
        ingredientText = findViewById(R.id.add_ingrd_text_view);
        ingredientPlusIcon = findViewById(R.id.add_ingrd_plus_icon);
        ingredientEditIcon = findViewById(R.id.add_ingrd_edit_icon);

        // All three parts of the ingredient row open the same screen, which picks editor or
        // camera.
        ingredientPlusIcon.setOnClickListener(v -> openIngredientsScreen());
        ingredientText.setOnClickListener(v -> openIngredientsScreen());
        ingredientEditIcon.setOnClickListener(v -> openIngredientsScreen());

        // With ingredients captured the row shows the added text, an edit icon and the done
        // drawable; otherwise it shows the prompt text and the plus icon without the edit icon.
        if (ingredients != null && !ingredients.isEmpty()) {
            ingredientText.setText(R.string.ingr_added);
            ingredientText.setTextColor(getColor(R.color.detail_title));
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.green_tick));
            ingredientEditIcon.setVisibility(View.VISIBLE);
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.done));

        } else {
            ingredientText.setText(R.string.add_ingr_photo_msg);
            ingredientText.setTextColor(getColor(R.color.detail_text));
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.plus_green));
            ingredientEditIcon.setVisibility(View.INVISIBLE);
            ingredientPlusIcon.setImageDrawable(getActivity().getDrawable(R.drawable.plus_green));
        }
    }

    private void setUpBrandViews() {

        brandLayout = findViewById(R.id.add_prod_brand_layout);
        brandPlusIcon = findViewById(R.id.add_prod_brand_plus_icon);
        brandEdit = findViewById(R.id.add_product_brand_edit_text);
        brandEditIcon = findViewById(R.id.add_prod_brand_edit_icon);
        brandError = findViewById(R.id.add_prod_brand_name_error);
        // All three brand targets focus the input and open the brand search screen.
        brandPlusIcon.setOnClickListener(v -> focusBrandInput());
        brandEdit.setOnClickListener(v -> focusBrandInput());
        brandEditIcon.setOnClickListener(v -> focusBrandInput());

        // Prefilled before the watcher below is attached, so this does not trigger
        // refreshSaveState.
        if (brand != null && !brand.isEmpty()) {
            brandEdit.setText(brand);
        }

        brandEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    brandEdit.setTextColor(getColor(R.color.master_blue_color));
                    brandError.setVisibility(View.INVISIBLE);
                    // Brand entry happens on the search screen; its result comes back through
                    // onActivityResult under brandRequest.
                    openBrandSearchScreen();
                } else {
                    // Two characters or fewer show the error, matching the brand.length() > 2 rule
                    // of refreshSaveState and showMissingFields: "AB" fails, "ABC" passes.
                    if (brandEdit.getText().length() <= 2) {
                        brandEditIcon.setVisibility(View.INVISIBLE);
                        brandEdit.setTextColor(getColor(R.color.black));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_product_name_short_error));
                        brandError.setVisibility(View.VISIBLE);
                        brandPlusIcon.setImageDrawable(getDrawable(R.drawable.plus_green));
                    } else {
                        brandEditIcon.setVisibility(View.VISIBLE);
                        brandEdit.setTextColor(getColor(R.color.master_blue_color));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        brandError.setVisibility(View.INVISIBLE);
                        brandPlusIcon.setImageDrawable(getDrawable(R.drawable.done));

                    }
                }
            }
        });

        brandEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Keeps the stored brand and the Save state in step with every edit, including
                // text set from the search result.
                refreshSaveState(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void setUpLabelViews() {

        addLabelText = findViewById(R.id.add_new_label_text);
        addLabelLayout = findViewById(R.id.add_new_label_layout);
        addLabelPlusIcon = findViewById(R.id.add_new_label_plus_icon);
        labelListLayout = findViewById(R.id.new_label_list_layout);
        labelLimitError = findViewById(R.id.label_limit_reached_error_msg);

        // Both add controls go through handleAddLabel, which enforces the six-chip cap before
        // opening the labels search.
        addLabelPlusIcon.setOnClickListener(v -> handleAddLabel());
        addLabelText.setOnClickListener(v -> handleAddLabel());
    }

    private void setUpEnergyListeners() {

        energyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // While editing, the input shows its neutral background and the energy error
                    // is hidden; leaving it parses and validates.
                    energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    energyError.setVisibility(View.GONE);
                } else {
                    // Leaving an empty field still parses, giving 0.0, so validateEnergy then
                    // reports the empty-value error.
                    parseCalories();
                    validateEnergy();
                }
            }
        });


        energyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    // Clearing focus triggers the blur parse and validation above before the Save
                    // state is refreshed.
                    energyEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        energyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text is parsed and validated on each change; empty text only restores
                // the neutral background and leaves calories at its last parsed value until the
                // field loses focus.
                if (!(energyEdit.getText().toString().length() > 0 && !energyEdit.getText().toString().isEmpty())) {
                    if (energyEdit.getText().toString().isEmpty()) {
                        energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));

                    }
                } else {
                    parseCalories();
                    validateEnergy();
                }
            }
        });
    }

    private void setUpFatListeners() {

        fatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // The fat error view is shared by fat and saturated fat, so focusing either
                    // input hides it.
                    fatError.setVisibility(View.GONE);
                    fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                } else {
                    parseFat();
                    validateFat();
                }
            }
        });

        fatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    fatEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        fatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A fat change also re-checks saturated fat, because the rule that saturated fat
                // may not exceed fat depends on both values.
                if (fatEdit.getText().toString().length() > 0 && !fatEdit.getText().toString().isEmpty()) {
                    parseFat();
                    validateFat();
                    parseSatFat();
                    validateSatFat();
                } else if (fatEdit.getText().toString().isEmpty()) {
                    // Clearing fat restores only the background; fat keeps its previous number
                    // until the next parse.
                    fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });

        satFatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    // Hides the shared fat error while saturated fat is being edited.
                    fatError.setVisibility(View.GONE);
                } else {
                    parseSatFat();
                    validateSatFat();
                }
            }
        });

        satFatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    satFatEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        satFatEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saturated fat changes re-check only saturated fat; validateSatFat compares
                // against the stored fat value.
                if (satFatEdit.getText().toString().length() > 0 && !satFatEdit.getText().toString().isEmpty()) {
                    parseSatFat();
                    validateSatFat();
                } else if (satFatEdit.getText().toString().isEmpty()) {
                    satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    private void setUpCarbsListeners() {

        carbsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    // Only hides the error; unlike the other nutrition inputs, carbs keeps its
                    // current background while focused.
                    carbsError.setVisibility(View.GONE);
                } else {
                    parseCarbs();
                    validateCarbs();
                }
            }
        });

        carbsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    carbsEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        carbsEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A carbs change also re-checks sugar, since sugar may not exceed carbs.
                if (carbsEdit.getText().toString().length() > 0 && !carbsEdit.getText().toString().isEmpty()) {
                    parseCarbs();
                    validateCarbs();
                    parseSugar();
                    validateSugar();
                } else {
                    if (carbsEdit.getText().toString().isEmpty()) {
                        carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                }
            }
        });

        sugarEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    // Sugar shares the carbs error view, so focusing sugar hides it.
                    carbsError.setVisibility(View.GONE);
                } else {
                    parseSugar();
                    validateSugar();
                }
            }
        });

        sugarEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    sugarEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        sugarEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sugar edits are validated against the stored carbs value without reparsing
                // carbs.
                if (sugarEdit.getText().toString().length() > 0 && !sugarEdit.getText().toString().isEmpty()) {
                    parseSugar();
                    validateSugar();
                } else {
                    if (sugarEdit.getText().toString().isEmpty()) {
                        sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                }
            }
        });
    }

    private void setUpProteinListeners() {

        proteinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    proteinError.setVisibility(View.GONE);
                } else {
                    parseProtein();
                    validateProtein();
                }
            }
        });

        proteinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    proteinEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        proteinEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Protein has a single bound, so it is checked alone; the total-sum rule is
                // applied only by isFormValid.
                if (proteinEdit.getText().toString().length() > 0 && !proteinEdit.getText().toString().isEmpty()) {
                    parseProtein();
                    validateProtein();
                } else if (proteinEdit.getText().toString().isEmpty()) {
                    proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    private void setUpSaltSodiumListeners() {

        saltEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    saltError.setVisibility(View.GONE);
                } else {
                    // Salt and sodium are compared with each other, so leaving either input parses
                    // and validates both.
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                }
            }
        });

        saltEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    // An empty salt field gets the neutral background before focus is cleared.
                    if (saltEdit.getText() != null && saltEdit.getText().toString().isEmpty()) {
                        saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                    saltEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        saltEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every salt change re-checks sodium as well, and clearing salt still re-checks
                // sodium, because validateSodium decides its outcome partly from whether the salt
                // text is empty.
                if (saltEdit.getText().toString().length() > 0 && !saltEdit.getText().toString().isEmpty()) {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                } else if (saltEdit.getText().toString().isEmpty()) {
                    saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    parseSodium();
                    validateSodium();
                }
            }
        });

        sodiumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    // Focusing sodium hides the salt error, which can carry the message about the
                    // pair.
                    saltError.setVisibility(View.GONE);
                } else {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                }
            }
        });

        sodiumEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    sodiumEdit.clearFocus();
                    if (sodiumEdit.getText() != null && sodiumEdit.getText().toString().isEmpty()) {
                        sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                    sodiumEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        sodiumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (sodiumEdit.getText().toString().length() > 0 && !sodiumEdit.getText().toString().isEmpty()) {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                } else if (sodiumEdit.getText().toString().isEmpty()) {
                    // Clearing sodium sets it to 0.0 directly so the following salt check no
                    // longer compares against the removed value; the sodium error is hidden at
                    // once.
                    sodium = 0.0;
                    sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    sodiumError.setVisibility(View.GONE);
                    parseSalt();
                    validateSalt();
                }
            }
        });
    }

    private void setUpFiberListeners() {

        fiberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    fiberEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    fiberError.setVisibility(View.GONE);
                } else {
                    // Fiber is checked against its own upper bound only; its energy contribution
                    // is used by validateEnergy.
                    parseFiber();
                    validateFiber();
                }
            }
        });

        fiberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    fiberEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        fiberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (fiberEdit.getText().toString().length() > 0 && !fiberEdit.getText().toString().isEmpty()) {
                    parseFiber();
                    validateFiber();
                } else if (fiberEdit.getText().toString().isEmpty()) {
                    fiberEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    private void setUpAlcoholSwitch() {

        alcoholSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips state, unit and error message together. The stored alcohol value
                // and its limit of 100 are the same in both units, and the value is not
                // re-validated on a switch.
                if (alcoholState == AlcoholSwitchState.OFF) {
                    alcoholSwitch.setBackground(getDrawable(R.drawable.switch_on));
                    alcoholState = AlcoholSwitchState.ON;
                    alcoholUnit = "%";
                    alcoholError.setText(getResources().getString(R.string.ocr_nutrition_alcohol_pers_error));
                } else if (alcoholState == AlcoholSwitchState.ON) {
                    alcoholSwitch.setBackground(getDrawable(R.drawable.switch_off));
                    alcoholState = AlcoholSwitchState.OFF;
                    alcoholUnit = "g";
                    alcoholError.setText(getResources().getString(R.string.ocr_nutrition_alcohol_gram_error));
                }
                // The unit label beside the input always shows the current alcoholUnit.
                alcoholUnitView.setText(alcoholUnit);
            }
        });

        alcoholEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    alcoholError.setVisibility(View.GONE);
                } else {
                    // Leaving a non-empty field parses and validates; leaving it empty only
                    // restores the neutral background.
                    if (!(alcoholEdit.getText().toString().length() > 0 && !alcoholEdit.getText().toString().isEmpty())) {
                        if (alcoholEdit.getText().toString().isEmpty()) {
                            alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                        }
                    } else {
                        parseAlcohol();
                        validateAlcohol();
                    }
                }
            }
        });

        alcoholEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    alcoholEdit.clearFocus();
                    refreshSaveState(false);
                }
                return false;
            }
        });

        alcoholEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same split as the focus handler: only non-empty text is parsed and validated
                // while typing.
                if (!(alcoholEdit.getText().toString().length() > 0 && !alcoholEdit.getText().toString().isEmpty())) {
                    if (alcoholEdit.getText().toString().isEmpty()) {
                        alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                } else {
                    parseAlcohol();
                    validateAlcohol();
                }
            }
        });
    }

    private void setUpNutritionViews() {

        // These views exist only for food products; every other method touching them runs behind a
        // food category check.
        energyEdit = findViewById(R.id.ocr_nutrition_energy_edit_text);
        fatEdit = findViewById(R.id.ocr_nutrition_fat_edit_text);
        satFatEdit = findViewById(R.id.ocr_nutrition_fat_hint_edit_text);
        carbsEdit = findViewById(R.id.ocr_nutrition_carbs_edit_text);
        sugarEdit = findViewById(R.id.ocr_nutrition_carbs_hint_edit_text);
        fiberEdit = findViewById(R.id.ocr_nutrition_fiber_edit_text);
        proteinEdit = findViewById(R.id.ocr_nutrition_protein_edit_text);
        saltEdit = findViewById(R.id.ocr_nutrition_salt_edit_text);
        sodiumEdit = findViewById(R.id.ocr_nutrition_sodium_hint_edit_text);
        alcoholEdit = findViewById(R.id.ocr_nutrition_alcohol_edit_text);
        alcoholSwitch = findViewById(R.id.alcohol_switch);
        alcoholUnitView = findViewById(R.id.ocr_alcohol_unit);

        energyLabel = findViewById(R.id.ocr_nutrition_energy);
        fatLabel = findViewById(R.id.ocr_nutrition_fat);
        saltLabel = findViewById(R.id.ocr_nutrition_salt);
        sodiumLabel = findViewById(R.id.ocr_nutrition_sodium);
        carbsLabel = findViewById(R.id.ocr_nutrition_carbs);
        fiberLabel = findViewById(R.id.ocr_nutrition_fiber);
        proteinLabel = findViewById(R.id.ocr_nutrition_protein);
        alcoholLabel = findViewById(R.id.ocr_nutrition_alcohol);

        carbsError = findViewById(R.id.nutri_carbs_error);
        energyError = findViewById(R.id.nutri_energy_error);
        fatError = findViewById(R.id.nutri_fat_error);
        saltError = findViewById(R.id.nutri_salt_error);
        sodiumError = findViewById(R.id.nutri_sodium_error);
        fiberError = findViewById(R.id.nutri_fiber_error);
        proteinError = findViewById(R.id.nutri_protein_error);
        alcoholError = findViewById(R.id.nutri_alcohol_error);
        totalSumError = findViewById(R.id.nutri_total_sum_error);

        // Every nutrition label uses the same bold font from the shared font manager.
        FontManager.Companion fontManager = FontManager.Companion;

        this.energyLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.fatLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.carbsLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.fiberLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.proteinLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.alcoholLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.saltLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        this.sodiumLabel.setTypeface(fontManager.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);

        // Listeners are attached after all lookups because several of them touch a partner input,
        // such as fat and saturated fat or salt and sodium.
        setUpEnergyListeners();
        setUpFiberListeners();
        setUpProteinListeners();
        setUpFatListeners();
        setUpCarbsListeners();
        setUpSaltSodiumListeners();
        setUpAlcoholSwitch();
    }

    private void setUpDietaryButtons() {

        lactoseFreeButton = findViewById(R.id.lactose_free_btn);
        glutenFreeButton = findViewById(R.id.gluten_free_btn);
        glutenTracesButton = findViewById(R.id.gluten_traces_btn);


        lactoseFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button toggles its own flag and swaps between blue with white text and
                // white with black text. Gluten free and gluten traces are independent, so both
                // can be on at once.
                if (!lactoseFree) {
                    lactoseFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_blue));
                    lactoseFreeButton.setTextColor(Color.WHITE);
                    lactoseFree = true;
                } else {
                    lactoseFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_white));
                    lactoseFreeButton.setTextColor(Color.BLACK);
                    lactoseFree = false;
                }
            }
        });

        glutenFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!glutenFree) {
                    glutenFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_blue));
                    glutenFreeButton.setTextColor(Color.WHITE);
                    glutenFree = true;
                } else {
                    glutenFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_white));
                    glutenFreeButton.setTextColor(Color.BLACK);
                    glutenFree = false;
                }
            }
        });

        glutenTracesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!glutenTraces) {
                    glutenTracesButton.setBackground(getDrawable(R.drawable.ocr_gluten_traces_oval_blue));
                    glutenTracesButton.setTextColor(Color.WHITE);
                    glutenTraces = true;
                } else {
                    glutenTracesButton.setBackground(getDrawable(R.drawable.ocr_gluten_traces_oval_white));
                    glutenTracesButton.setTextColor(Color.BLACK);
                    glutenTraces = false;
                }
            }
        });
    }

    private void setUpBannerViews() {

        bannerTitle = (TextView) findViewById(R.id.product_not_found_banner_title1);
        infoCorrectLayout = (LinearLayout) findViewById(R.id.info_correct_msg);

        Typeface font1 = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
        bannerTitle.setTypeface(font1, Typeface.BOLD);

        // Save starts green and clickable; refreshSaveState sets the same state again, and the
        // checks that matter run in onSaveClicked.
        saveButton = findViewById(R.id.save_btn);
        saveButton.setBackground(getDrawable(R.drawable.ocr_yes_validate_green_btn));
        saveButton.setClickable(true);
        // Routes clicks through onSaveClicked, which only delegates to showMissingFields.
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Reads name and brand from the inputs and, when the form is complete and valid, shows the confirmation
     * and enables the Save button.
     *
     * @param clearInputFocus If true, the name and brand inputs lose their focus once the form is valid.
     */
    private void refreshSaveState(boolean clearInputFocus) {

        // Copies the typed name and brand into the fields, so showMissingFields, writeIntentExtras
        // and reportSave see what the user entered.
        productName = productNameEdit.getText().toString();
        brand = brandEdit.getText().toString();

        // Example: name "Milk" (4 characters), a front photo, ingredients "water, sugar" and brand
        // "ABC" pass the text checks, and then isFormValid decides. isFormValid runs only when the
        // other checks pass, and it also updates error views and backgrounds as a side effect, on
        // every layout pass.
        if (productName.length() > 3 && frontImageUri != null) {
            if (ingredients != null && ingredients.length() > 0 && brand.length() > 2 && isFormValid()) {
                infoCorrectLayout.setVisibility(View.VISIBLE);
                saveButton.setBackground(getDrawable(R.drawable.ocr_yes_validate_green_btn));
                saveButton.setClickable(true);
                if (clearInputFocus) {
                    productNameEdit.clearFocus();
                    brandEdit.clearFocus();
                }
            }
        }
    }

    /**
     * Called when the user clicks the Save button.
     */
    private void onSaveClicked(View view) {

        // All required-field and nutrition checks happen on press, regardless of how the Save
        // button currently looks.
        showMissingFields();
    }

    private void focusProductName() {

        productNameEdit.requestFocus();
        // When focus actually moves, the focus listener first applies the blue editing border;
        // this line then replaces it with the grey variant with blue border. If the input already
        // had focus, only this background is set.
        productNameLayout.setBackground(getDrawable(R.drawable.ocr_add_prod_name_gray_oval_blue_border));
    }

    /**
     * Opens the ingredient editor, or the camera when no ingredients were captured yet.
     */
    private void openIngredientsScreen() {

        if (ingredients != null && !ingredients.isEmpty()) {
            Intent intent = new Intent(this, EditRecognisedIngredientsActivity.class);
            writeIntentExtras(intent);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            writeIntentExtras(intent);
            // Only the ingredient photo is missing in this branch, so the front photo is not
            // retaken.
            intent.putExtra("TAKE_FRONT_PHOTO", false);
            intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
            startActivity(intent);
        }
    }

    private void focusBrandInput() {

        brandEdit.requestFocus();
        openBrandSearchScreen();
    }

    private void openBrandSearchScreen() {

        Intent intent = new Intent(this, BrandSearchActivity.class);
        // Opens the search with an empty query and the OCR category; the chosen brand returns as
        // PRODUCT_BRAND under brandRequest.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        intent.putExtra("product_category", BaseActivity.codecheckApp.getOcrProductCategory());
        // REORDER_TO_FRONT brings an existing instance of the search activity to the front instead
        // of creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, brandRequest);
        // Applies the fade transition to this activity switch.
        overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
    }

    private int newLabelId() {
        // A random int used as the chip's view id; the RelativeLayout rules in layoutLabelChipsIn
        // and the lookup in indexOfLabel both key on it.
        return new Random().nextInt();
    }

    /**
     * Adds a label textbox.
     */
    private void addLabel(String name) {
        // Hides any earlier limit error before trying to add.
        labelLimitError.setVisibility(View.GONE);
        // A repeated name is ignored without adding a chip or changing labelCount.
        if (labelNames.contains(name)) return;

        TextView labelText = new TextView(this);
        labelText.setText(name);
        labelText.setId(newLabelId());
        labelText.setTextColor(Color.WHITE);
        labelText.setGravity(Gravity.CENTER);
        labelText.setBackground(getDrawable(R.drawable.confirm_btn_oval_blue));
        // Text size is in scaled pixels; the padding of 14 on each side is in raw pixels.
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        labelText.setPaddingRelative(14,14,14,14);
        if (labelNames != null){
            labelNames.add(name);
        }

        if (labelViews != null){
            labelViews.add(labelText);
        }

        // Tapping a chip opens EditLabelDialog for that chip and keeps the dialog in labelDialog
        // for removeLabel and dismissLabelDialog.
        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                labelDialog = new EditLabelDialog(ProductNotFoundActivity.this, (TextView) v);
                labelDialog.show(fm, "");
            }
        });
        labelListLayout.addView(labelText);
        if (!labelViews.isEmpty()){
            // The chip arrangement is posted so it runs after addView returns, when
            // layoutLabelChipsIn reads measured widths; it needs at least one chip, which the
            // isEmpty check ensures.
            labelListLayout.post(new Runnable() {
                @Override
                public void run() {
                    layoutLabelChipsIn(labelListLayout);
                }
            });
        }

        labelCount++;
        // At the sixth chip the add controls are greyed; the limit error itself appears on the
        // next attempt, in handleAddLabel or onActivityResult.
        if (labelCount == maxLabels) {
            addLabelText.setTextColor(Color.parseColor("#AFB6B9"));
            addLabelPlusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.grey_plus));
        }
    }

    public void removeLabel(int id) {
        // Assumes a chip dialog was shown, since the id comes from the chip the dialog was opened
        // for.
        labelDialog.dismiss();
        // Removes the same index from both lists so names and chips stay paired; an unknown id
        // changes nothing apart from closing the dialog.
        int index = indexOfLabel(id);
        if (index >= 0) {
            if (index < labelNames.size()) {
                labelNames.remove(index);
            }
            if (index < labelViews.size()) {
                View view = (View) labelViews.remove(index);
                labelListLayout.removeView(view);
                if (!labelViews.isEmpty()){
                    // Remaining chips are arranged again so chips after the removed one take its
                    // place in the rows.
                    labelListLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutLabelChipsIn(labelListLayout);
                        }
                    });
                }
            }
            labelCount--;

            // Re-enables the add controls that handleAddLabel or onActivityResult disabled at the
            // cap and restores their active colors.
            if (labelCount < maxLabels) {
                labelLimitError.setVisibility(View.GONE);
                addLabelText.setTextColor(getColor(R.color.master_blue_color));
                addLabelPlusIcon.setClickable(true);
                addLabelText.setClickable(true);
                addLabelPlusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.plus_green));


            }
        }
    }

    /**
     * Linear search over the chips by view id; returns -1 when no chip carries the id.
     */
    private int indexOfLabel(int id) {
        for (int i = 0; i < labelViews.size(); i++) {
            if (((TextView) labelViews.get(i)).getId() == id) return i;
        }
        return -1;
    }


    private void showAlert(String message) {

        final String title = getResources().getString(R.string.ocr_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The OK button has no listener, so it only closes the dialog.
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private void showMissingFields() {

        StringBuilder missing = new StringBuilder();

        // Uses the fields last written by refreshSaveState or the intent. Example: name "Tea" and
        // brand "AB" yield the name and brand messages, one per line, in this order.
        if (productName == null || productName.length() <= 3) {
            missing.append(getString(R.string.ocr_need_product_name));
            missing.append("\n");

        }
        if (frontImageUri == null) {
            missing.append(getString(R.string.ocr_need_product_image));
            missing.append("\n");
        }
        if (ingredients == null || ingredients.length() == 0) {
            missing.append(getString(R.string.ocr_need_product_ingredients));
            missing.append("\n");
        }
        if (brand == null || brand.length() <= 2) {
            missing.append(getString(R.string.ocr_need_product_brand));
            missing.append("\n");
        }

        // The upload starts only when nothing is missing and the nutrition values are valid.
        if (missing.length() > 0) {
            showAlert(missing.toString());
        } else if (isFormValid()) {
            submitProduct();
        }
    }

    private void submitProduct() {
        // Guard checks repeat the required-field rules so the payload is never built without
        // photo, ingredients or name.
        if (frontImageUri == null) {
            return;
        }
        if (ingredients == null || ingredients.isEmpty()) {
            return;
        }
        if (productName == null || productName.isEmpty()) {
            return;
        }

        // Read from the input again so the payload carries the current text.
        productName = productNameEdit.getText().toString();
        // Splits on a character class of comma, period, colon and middle dot without trimming:
        // "water, sugar. salt" gives "water", " sugar" and " salt", keeping the leading spaces.
        String ingredients[] = this.ingredients.split("["+"\\" + "," +"\\" + "."+"\\" + ":"+"\\" + "·"+"]");

        // Input made only of separators, such as ",.", yields no pieces because split drops
        // trailing empty strings, and the upload stops here.
        if (ingredients.length == 0) {
            return;
        }
        if (brandEdit.getText() != null && !brandEdit.getText().toString().isEmpty()) {
            brand = brandEdit.getText().toString();
        }


        JSONArray ingredientsArray;
        try {
            // Builds the JSON array from the split pieces, one string per ingredient.
            ingredientsArray = new JSONArray(ingredients);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        List<String> labels = new ArrayList<>(this.labelNames);
        // An empty label list becomes null so putOpt below leaves the labels key out.
        JSONArray labelsArray = labels.isEmpty() ? null : new JSONArray(labels);
        // Stores the list's string form, for example "[Organic, Vegan]", which reportSave logs and
        // writeIntentExtras passes on.
        this.labels = labels.toString();

        // The save event is logged before the payload is built, so it is sent even if a later step
        // returns early.
        reportSave();

        JSONObject product = new JSONObject();
        try {
            product.put("name", productName);
            // Requires productEan to be a numeric string: "4001234567890" becomes a number, while
            // a null or non-numeric EAN throws NumberFormatException, which the JSONException
            // handler here does not catch.
            product.put("ean", Long.parseLong(productEan));
            product.put("ingredients", ingredientsArray);
            // putOpt skips a null brand instead of writing a null entry.
            product.putOpt("brand", brand);
            product.putOpt("labels", labelsArray);
            // Dietary codes and the nutrition table are added only for food, the same case in
            // which their views exist.
            if (category != null && category.equalsIgnoreCase("food")) {
                putDietaryCodes(product);
                putNutritionTable(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONObject user = new JSONObject();
        // Null when no login hash or email exists; put with a null value then leaves the email key
        // out of the user object.
        String email = getUserEmail();
        try {
            user.put("email", email);
            // Sends the two-letter language taken from LocaleHelper with the user data.
            user.put("language", LocaleHelper.getLanguage2(this));

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("product", product);
            data.put("user", user);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Uri productImageUri = Uri.parse(this.frontImageUri);

        // The image is handed over as a file built from the URI's path and sent as a file URI
        // string.
        File productImage = productImageUri.getPath() != null ? new File(productImageUri.getPath()) : null;
        if (productImage == null) {
            return;
        }

        Intent serviceIntent = new Intent(this, OcrIntentHandler.class);
        serviceIntent.putExtra("Product_Image", productImage.toURI().toString());
        serviceIntent.putExtra("Ocr_data", data.toString());
        serviceIntent.putExtra("product_category", BaseActivity.codecheckApp.getOcrProductCategory());

        data.toString();

        // Callbacks map to screens: onRequestFailed opens the abort/retry dialog, onStart the
        // conflict dialog, onFinish the success screen and onError the retake dialog. The photo
        // file is deleted only in onStart and onFinish, so after the two error paths a new press
        // of Save still finds it.
        OcrIntentHandler.handleOcrIntent(BaseActivity.codecheckApp, serviceIntent, new OcrCallback() {
            @Override
            public void onRequestFailed(String error) {
                showValidationError(error);
            }

            @Override
            public void onStart() {
                showConflictError();
                deleteFile(productImage);
            }

            @Override
            public void onFinish() {
                openSuccessScreen();
                deleteFile(productImage);
            }

            @Override
            public void onError(String error) {
                showRetryableError(error);
            }
        });

        // The overlay covers the screen until a dialog button dismisses it or the success screen
        // replaces this activity.
        showUploadOverlay();

    }
    private void reportSave() {
        HashMap map = getCodecheckApp().getConnectionParams();
        // String.valueOf writes "null" for a missing brand, label list or name, so every key is
        // always present in the logged map.
        map.put("ocr_prod_brand", String.valueOf(brand));
        map.put("ocr_prod_label", String.valueOf(labels));
        map.put("ocr_prod_name", String.valueOf(productName));
        getCodecheckApp().logEventWithMapAndConnection("ocr_save", map);
    }
    private void showUploadOverlay() {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // An indefinite snackbar on the content view acts as a full-screen waiting overlay.
        snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        getNavigationBarHeight(getApplicationContext());
        ViewGroup.MarginLayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        // Margins and padding are zeroed so the overlay spans the whole snackbar area.
        params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(params);
        layout.setPadding(0, 0, 0, 0);
        layout.setLayoutParams(params);
        View popUp = getLayoutInflater().inflate(R.layout.ocr_hold_minute_overlay, null);
        DotsLoadingIndicator indicator = (DotsLoadingIndicator) popUp.findViewById(R.id.loading_indicator);
        indicator.startAnimation();
        // The inflated overlay fills the snackbar layout; its dots indicator is already animating.
        layout.addView(popUp, params1);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));
        // onShown sets the dark transparent background again after the snackbar has appeared.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                onSnackbarDismissed((Snackbar) transientBottomBar, event);
            }

            @Override
            public void onShown(Snackbar transientBottomBar) {
                onSnackbarShown((Snackbar) transientBottomBar);
            }

            public void onSnackbarDismissed(Snackbar snackbar, int event) {
            }

            public void onSnackbarShown(Snackbar snackbar) {
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));
            }
        });
        indicator.startAnimation();
        snackbar.show();
    }

    private int getNavigationBarHeight(Context context) {
        int result = 0;
        // Looks up the platform dimension by name in the "android" package; a result of 0 means it
        // is absent and the method returns 0.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void putNutritionTable(JSONObject product) {
        // Only non-empty inputs are included, each with the value from its last parse; fat typed
        // as "3,5" is sent as 3.5. Alcohol is sent with its unit.
        JSONObject nutritionTable = new JSONObject();
        try {
            if (!alcoholEdit.getText().toString().isEmpty()) {
                nutritionTable.put("alcohol", alcohol);
                nutritionTable.put("alcohol_unit", alcoholUnit);
            }
            if (!energyEdit.getText().toString().isEmpty()) {
                nutritionTable.put("calories", calories);
            }
            if (!carbsEdit.getText().toString().isEmpty()) {
                nutritionTable.put("carbohydrate", carbs);
            }
            if (!fatEdit.getText().toString().isEmpty()) {
                nutritionTable.put("fat", fat);
            }
            if (!fiberEdit.getText().toString().isEmpty()) {
                nutritionTable.put("fibers", fiber);
            }
            if (!proteinEdit.getText().toString().isEmpty()) {
                nutritionTable.put("protein", protein);
            }
            if (!saltEdit.getText().toString().isEmpty()) {
                nutritionTable.put("salt", salt);
            }
            if (!sugarEdit.getText().toString().isEmpty()) {
                nutritionTable.put("sugar", sugar);
            }
            if (!satFatEdit.getText().toString().isEmpty()) {
                nutritionTable.put("saturated_fat", satFat);
            }
            if (!sodiumEdit.getText().toString().isEmpty()) {
                nutritionTable.put("sodium", sodium);
            }
            // The table object is never null, so it is always attached, even as an empty object
            // when no field was filled.
            product.putOpt("nutrition_table", nutritionTable);
            String data = "Json: " + nutritionTable.toString();

        } catch (JSONException e) {
            e.getLocalizedMessage();
        }

    }

    private void putDietaryCodes(JSONObject product) {
        try {

            // Confirm code is 0 and traces code is 2
            if (glutenFree) {
                product.put("gluten_code", 0);
            }
            if (lactoseFree) {
                product.put("lactose_code", 0);
            }
            if (glutenTraces) {
                product.put("gluten_code", 2);
            }
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
    }

    private void parseCalories() {
        try {
            // A decimal comma is accepted by replacing every comma with a period: "12,5" becomes
            // 12.5, while "1,234,5" becomes "1.234.5", fails, and stores 0.0.
            if (this.energyEdit.getText().toString().contains(",")) {
                this.calories = Double.parseDouble(this.energyEdit.getText().toString().replace(",", "."));
            } else {
                this.calories = Double.parseDouble(this.energyEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            // Any unparsable text, including an empty field, leaves 0.0 rather than the previous
            // value.
            this.calories = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseFat() {
        try {
            if (this.fatEdit.getText().toString().contains(",")) {
                // Same comma handling as calories; "3,5" stores 3.5.
                this.fat = Double.parseDouble(this.fatEdit.getText().toString().replace(",", "."));
            } else {
                this.fat = Double.parseDouble(this.fatEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.fat = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseSatFat() {
        try {
            if (this.satFatEdit.getText().toString().contains(",")) {
                // An unparsable value stores 0.0 and is logged.
                this.satFat = Double.parseDouble(this.satFatEdit.getText().toString().replace(",", "."));
            } else {
                this.satFat = Double.parseDouble(this.satFatEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.satFat = 0.0;
            Log.e("Exception", String.format("Received invalid satFatValue", e.getLocalizedMessage()));
        }
    }

    private void parseSugar() {
        try {
            if (this.sugarEdit.getText().toString().contains(",")) {
                // Sugar uses the same comma-to-period conversion; a failure stores 0.0 and is
                // logged.
                this.sugar = Double.parseDouble(this.sugarEdit.getText().toString().replace(",", "."));
            } else {
                this.sugar = Double.parseDouble(this.sugarEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.sugar = 0.0;
            Log.e("Exception", String.format("Received invalid satFatValue", e.getLocalizedMessage()));
        }
    }

    private void parseCarbs() {
        try {
            if (this.carbsEdit.getText().toString().contains(",")) {
                // "45,2" stores 45.2; invalid or empty text stores 0.0.
                this.carbs = Double.parseDouble(this.carbsEdit.getText().toString().replace(",", "."));
            } else {
                this.carbs = Double.parseDouble(this.carbsEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.carbs = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseFiber() {
        try {
            if (this.fiberEdit.getText().toString().contains(",")) {
                // Same parsing rule; fiber later feeds the energy estimate in validateEnergy.
                this.fiber = Double.parseDouble(this.fiberEdit.getText().toString().replace(",", "."));
            } else {
                this.fiber = Double.parseDouble(this.fiberEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.fiber = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseProtein() {
        try {
            if (this.proteinEdit.getText().toString().contains(",")) {
                // Same parsing rule; protein feeds the energy estimate and the total sum.
                this.protein = Double.parseDouble(this.proteinEdit.getText().toString().replace(",", "."));
            } else {
                this.protein = Double.parseDouble(this.proteinEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.protein = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseAlcohol() {
        try {
            String s = alcoholEdit.getText().toString();

            // The value is stored without regard to the unit; "4,8" stores 4.8 in either grams or
            // percent.
            if (s.contains(",")) {
                this.alcohol = Double.parseDouble(this.alcoholEdit.getText().toString().replace(",", "."));
            } else {
                this.alcohol = Double.parseDouble(this.alcoholEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.alcohol = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseSalt() {
        try {
            String s = this.saltEdit.getText().toString();
            // Same comma handling; "1,2" stores 1.2 and empty text stores 0.0.
            if (s.contains(",")) {
                this.salt = Double.parseDouble(this.saltEdit.getText().toString().replace(",", "."));
            } else {
                this.salt = Double.parseDouble(this.saltEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.salt = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void parseSodium() {

        try {
            String s = this.sodiumEdit.getText().toString();
            // Same comma handling; "0,4" stores 0.4.
            if (s.contains(",")) {
                this.sodium = Double.parseDouble(this.sodiumEdit.getText().toString().replace(",", "."));
            } else {
                this.sodium = Double.parseDouble(this.sodiumEdit.getText().toString());
            }

        } catch (NumberFormatException e) {
            this.sodium = 0.0;
            e.getLocalizedMessage();
        }
    }

    private void validateEnergy() {

        // Checked in order: above 1000 first, then empty text, then the estimate from the
        // macronutrients. It runs only from the energy listeners, so a later change to fat,
        // protein, carbs or fiber does not update this error until energy is edited or left again.
        if (this.calories > 1000.0) {
            this.energyError.setVisibility(View.VISIBLE);
            this.energyError.setText(getResources().getString(R.string.ocr_energy_nutrition_error));
            this.energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));

        } else if (this.energyEdit.getText().toString().isEmpty()) {
            this.energyError.setVisibility(View.VISIBLE);
            this.energyError.setText(getResources().getString(R.string.ocr_energy_value_empty_error));
            this.energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));

        } else {

            // energy estimated from the macronutrients must be within half and twice the entered value
            double sum = (protein * 4.1) + (fat * 9.1) + (carbs * 4.1) + (fiber * 2);
            // Example: protein 10, fat 10, carbs 20 and no fiber give 41 + 91 + 82 = 214, more
            // than twice an entered 100, so the entered energy is flagged as too small. With 300
            // entered, 214 lies between 150 and 600 and passes.
            if (sum > 2 * calories) {
                this.energyError.setText(getResources().getString(R.string.ocr_energy_value_too_small_error));
                this.energyError.setVisibility(View.VISIBLE);
                this.energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else {
                // Example: protein 2, fat 1, carbs 5 give 8.2 + 9.1 + 20.5 = 37.8, less than half
                // of an entered 100, so the entered energy is flagged as too large.
                if (sum < 0.5 * calories) {
                    this.energyError.setText(getResources().getString(R.string.ocr_energy_value_too_large_error));
                    this.energyError.setVisibility(View.VISIBLE);
                    this.energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                } else {

                    this.energyError.setVisibility(View.GONE);
                    this.energyEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                }
            }
        }
    }

    private void validateFat() {

        // Within the bound, saturated fat above fat marks the saturated fat input, not the fat
        // input. Example: fat 5 and saturated fat 7 show the fat comparison message on the
        // saturated fat field.
        if (this.fat <= 100.0) {
            if (this.fat < this.satFat) {
                this.fatError.setVisibility(View.VISIBLE);
                this.fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
                this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else if (!this.fatEdit.getText().toString().isEmpty()) {
                this.fatError.setVisibility(View.GONE);
                this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        } else if (this.fatEdit.getText().toString().isEmpty()) {
            this.fatError.setVisibility(View.GONE);
            this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            fat = 0;
        } else {
            this.fatError.setVisibility(View.VISIBLE);
            this.fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
    }

    private void validateSatFat() {

        // The comparison with fat is tested before the bound: saturated fat 120 with fat 150
        // passes the comparison and then fails the limit of 100.
        if (this.fat < this.satFat) {

            this.fatError.setVisibility(View.VISIBLE);
            this.fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
            this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));

        } else if (this.satFat > 100.0) {
            this.fatError.setVisibility(View.VISIBLE);
            this.fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            this.fatError.setVisibility(View.GONE);
            if (this.satFatEdit.getText().toString().isEmpty()) {
                this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        }
    }

    private void validateSugar() {

        // Sugar above carbs wins over the bound, both reported through the shared carbs error view
        // on the sugar input.
        if (this.carbs < this.sugar) {
            this.carbsError.setVisibility(View.VISIBLE);
            this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
            this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.sugar > 100) {
            this.carbsError.setVisibility(View.VISIBLE);
            this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (sugarEdit.getText().toString().isEmpty()) {
            this.carbsError.setVisibility(View.GONE);
            this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            this.carbsError.setVisibility(View.GONE);
            this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    private void validateCarbs() {

        // Above 100, an empty field only resets its look; a filled one shows the general error.
        // Within the bound, carbs below sugar marks the sugar input.
        if (this.carbs > 100.0) {
            if (this.carbsEdit.getText().toString().isEmpty()) {
                this.carbsError.setVisibility(View.GONE);
                this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                this.carbsError.setVisibility(View.VISIBLE);
                this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
        } else {
            if (this.carbs < this.sugar) {
                this.carbsError.setVisibility(View.VISIBLE);
                this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
                this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else {
                if (!this.carbsEdit.getText().toString().isEmpty()) {
                    this.carbsError.setVisibility(View.GONE);
                    this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                }
            }
        }
    }

    private void validateProtein() {

        // The protein error view keeps the text it already has; only its visibility changes.
        if (this.protein > 100.0) {
            this.proteinError.setVisibility(View.VISIBLE);
            this.proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.proteinEdit.getText().toString().isEmpty()) {
            this.proteinError.setVisibility(View.GONE);
            this.proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            this.proteinError.setVisibility(View.GONE);
            this.proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    private void validateFiber() {

        // Like protein, fiber only toggles its error view and background around the bound of 100.
        if (this.fiber > 100.0) {
            this.fiberError.setVisibility(View.VISIBLE);
            this.fiberEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.fiberEdit.getText().toString().isEmpty()) {
            this.fiberError.setVisibility(View.GONE);
            this.fiberEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            this.fiberError.setVisibility(View.GONE);
            this.fiberEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    private void validateSalt() {

        // Checked in order: bound, salt below sodium when both are positive, empty salt, then
        // sodium with a salt of exactly 0. Example: salt 1.0 and sodium 2.0 show the comparison
        // error; salt "0" with sodium 0.4 shows the missing-salt error.
        if (this.salt > 100.0) {
            this.saltError.setVisibility(View.VISIBLE);
            this.saltError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));

        } else if (this.salt > 0.0 && this.sodium > 0.0 && this.salt < this.sodium) {
            this.saltError.setVisibility(View.VISIBLE);
            this.saltError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.saltEdit.getText().toString().isEmpty()) {
            this.saltError.setVisibility(View.GONE);
            this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {

            if (this.sodium > 0.0 && this.salt == 0.0) {
                this.saltError.setVisibility(View.VISIBLE);
                this.saltError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
                this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else {
                this.saltError.setVisibility(View.GONE);
                if (this.saltEdit.getText().toString().isEmpty()) {
                    this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                } else {
                    this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                }
            }
        }
    }

    private void validateSodium() {

        // Mirrors validateSalt on the sodium input, but the third branch tests the salt text:
        // while salt is empty, the sodium error is hidden and sodium gets the neutral background.
        if (this.sodium > 100.0) {
            this.sodiumError.setVisibility(View.VISIBLE);
            this.sodiumError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.salt > 0.0 && this.sodium > 0.0 && this.salt < this.sodium) {
            this.sodiumError.setVisibility(View.VISIBLE);
            this.sodiumError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.saltEdit.getText().toString().isEmpty()) {
            this.sodiumError.setVisibility(View.GONE);
            this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else if (this.sodium > 0.0 && this.salt == 0.0) {
            this.sodiumError.setVisibility(View.VISIBLE);
            this.sodiumError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
            this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            this.sodiumError.setVisibility(View.GONE);
            if (this.sodiumEdit.getText().toString().isEmpty()) {
                this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        }
    }

    private void validateAlcohol() {

        // The same limit of 100 applies in grams and in percent.
        if (this.alcohol > 100) {
            this.alcoholError.setVisibility(View.VISIBLE);
            this.alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (this.alcoholEdit.getText().toString().isEmpty()) {
            this.alcoholError.setVisibility(View.GONE);
            this.alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            this.alcoholError.setVisibility(View.GONE);
            this.alcoholEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    private boolean isTotalSumValid() {

        // Only carbs, fat, salt and protein are summed. Example: carbs 60, fat 30, salt 2 and
        // protein 10 give 102, above 100, so the error row appears and every filled input among
        // those four turns red.
        double sum = this.carbs + this.fat + this.salt + this.protein;
        if (sum <= 100.0) {
            this.totalSumError.setVisibility(View.GONE);
            // re-apply background color of widgets linked to the total sum
            validateSalt();
            validateFat();
            validateCarbs();
            validateProtein();
            return true;
        }
        this.totalSumError.setVisibility(View.VISIBLE);
        // Empty inputs keep their look; only inputs holding text are marked.
        if (!this.saltEdit.getText().toString().isEmpty()) {
            this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        if (!this.carbsEdit.getText().toString().isEmpty()) {
            this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        if (!this.proteinEdit.getText().toString().isEmpty()) {
            this.proteinEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        if (!this.fatEdit.getText().toString().isEmpty()) {
            this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        return false;
    }

    private boolean isFormValid() {

        boolean isValueCorrect = true;
        // Non-food products always pass; for food the checks run in order and the first failure
        // returns, so later checks and their error views are not updated.
        if (category != null && category.equalsIgnoreCase("food")) {

            // The first four bounds compare stored values as last parsed by the listeners; the
            // salt, carbs and fat helpers parse their fields again from the text.
            if (this.calories > 1000.0) {
                return false;
            }

            if (this.protein > 100.0) {
                return false;
            }

            if (this.fiber > 100.0) {
                return false;
            }

            if (this.alcohol > 100.0) {
                return false;
            }

            if (!isSaltAndSodiumValid()) {
                return false;
            }

            if (!isCarbsValid()) {
                return false;
            }

            if (!isFatValid()) {
                return false;
            }

            // The total is checked last; when it passes it also re-applies the backgrounds of its
            // four inputs.
            if (!isTotalSumValid()) {
                return false;
            }
        }
        return isValueCorrect;
    }

    private boolean isFatValid() {

        boolean isValueCorrect = false;
        // Filled fat is parsed again and must be at most 100 and not below the stored saturated
        // fat. Without fat, a filled saturated fat is parsed and must be at most 100. With both
        // empty the check passes.
        if (this.fatEdit.getText().toString().length() > 0 && !this.fatEdit.getText().toString().isEmpty()) {
            parseFat();
            if (this.fat <= 100.0) {
                if (this.fat < this.satFat) {
                    this.fatError.setVisibility(View.VISIBLE);
                    this.fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
                    this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                } else {
                    this.fatError.setVisibility(View.GONE);
                    this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                    isValueCorrect = true;
                }
            } else {
                if (this.fatEdit.getText().toString().isEmpty()) {
                    this.fatError.setVisibility(View.GONE);
                    this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    isValueCorrect = true;
                } else {
                    this.fatError.setVisibility(View.VISIBLE);
                    this.fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
                    this.fatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                }
            }
        } else if (this.satFatEdit.getText().toString().length() > 0 && !this.satFatEdit.getText().toString().isEmpty()) {
            parseSatFat();
            if (this.satFat > 100.0) {
                this.fatError.setVisibility(View.VISIBLE);
                this.fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
                this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else {
                this.fatError.setVisibility(View.GONE);
                this.satFatEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                isValueCorrect = true;
            }
        } else {
            isValueCorrect = true;
        }
        return isValueCorrect;
    }

    private boolean isCarbsValid() {

        boolean isValueCorrect = false;
        // Same scheme as isFatValid: filled carbs are parsed again and checked against 100 and the
        // stored sugar; with carbs empty, a filled sugar is checked against 100 only.
        if (this.carbsEdit.getText().toString().length() > 0 && !this.carbsEdit.getText().toString().isEmpty()) {
            parseCarbs();
            if (this.carbs <= 100.0) {
                if (this.carbs < this.sugar) {
                    this.carbsError.setVisibility(View.VISIBLE);
                    this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
                    this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                } else {
                    this.carbsError.setVisibility(View.GONE);
                    this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                    isValueCorrect = true;
                }
            } else {
                this.carbsError.setVisibility(View.VISIBLE);
                this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                this.carbsEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
        } else if (this.sugarEdit.getText().toString().length() > 0 && !this.sugarEdit.getText().toString().isEmpty()) {
            parseSugar();
            if (this.sugar > 100) {
                this.carbsError.setVisibility(View.VISIBLE);
                this.carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            } else {
                this.carbsError.setVisibility(View.GONE);
                this.sugarEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                isValueCorrect = true;
            }
        } else {
            isValueCorrect = true;
        }
        return isValueCorrect;
    }

    private boolean isSaltAndSodiumValid() {

        boolean isValueCorrect = false;
        // Salt text takes precedence: only with an empty salt field is sodium checked. Example:
        // salt empty and sodium "0,4" go to isSodiumValid, which accepts because the salt text is
        // empty.
        if (this.saltEdit.getText().toString().length() > 0 && !this.saltEdit.getText().toString().isEmpty()) {
            parseSalt();
            return isSaltValid();
        } else if (this.sodiumEdit.getText().toString().length() > 0 && !this.sodiumEdit.getText().toString().isEmpty()) {
            parseSodium();
            return isSodiumValid();
        } else {
            isValueCorrect = true;
        }
        return isValueCorrect;
    }

    private boolean isSaltValid() {

        boolean isValueCorrect;
        // Mirrors validateSalt but returns the outcome, and tests the upper bound in the outer
        // branch instead of first.
        if (this.salt <= 100) {
            if (this.salt > 0.0 && this.sodium > 0.0 && this.salt < this.sodium) {
                this.saltError.setVisibility(View.VISIBLE);
                this.saltError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
                this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                isValueCorrect = false;
            } else if (this.saltEdit.getText().toString().isEmpty()) {
                this.saltError.setVisibility(View.GONE);
                this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                isValueCorrect = true;
            } else if (this.sodium > 0.0 && this.salt == 0.0) {
                this.saltError.setVisibility(View.VISIBLE);
                this.saltError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
                this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                isValueCorrect = false;
            } else {
                this.saltError.setVisibility(View.GONE);
                if (this.saltEdit.getText().toString().isEmpty()) {
                    this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                } else {
                    this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                }
                isValueCorrect = true;
            }
        } else {
            isValueCorrect = false;
            this.saltError.setVisibility(View.VISIBLE);
            this.saltError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.saltEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        return isValueCorrect;
    }

    private boolean isSodiumValid() {

        boolean isValueCorrect;
        // Mirrors validateSodium with a result; an empty salt field makes any sodium up to 100
        // acceptable.
        if (this.sodium <= 100) {
            if (this.salt > 0.0 && this.sodium > 0.0 && this.salt < this.sodium) {
                this.sodiumError.setVisibility(View.VISIBLE);
                this.sodiumError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
                this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                isValueCorrect = false;
            } else if (this.saltEdit.getText().toString().isEmpty()) {
                this.sodiumError.setVisibility(View.GONE);
                this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                isValueCorrect = true;
            } else if (this.sodium > 0.0 && this.salt == 0.0) {
                this.sodiumError.setVisibility(View.VISIBLE);
                this.sodiumError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
                this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                isValueCorrect = false;
            } else {
                this.sodiumError.setVisibility(View.GONE);
                if (this.sodiumEdit.getText().toString().isEmpty()) {
                    this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                } else {
                    this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                }
                isValueCorrect = true;
            }
        } else {
            isValueCorrect = false;
            this.sodiumError.setVisibility(View.VISIBLE);
            this.sodiumError.setText(getResources().getString(R.string.ocr_nutrition_error));
            this.sodiumEdit.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        }
        return isValueCorrect;
    }

    private String getUserEmail() {
        // Takes the email from the session's login hash; null when either is missing, which leaves
        // the email out of the payload.
        LoginHash hash = SessionManager.getInstance().getLoginHash();
        if (hash != null && hash.getEmail() != null) {
            return hash.getEmail();
        }
        return null;
    }

    private void showConflictError() {
        HashMap map = BaseActivity.codecheckApp.getConnectionParams();
        // The event is logged with action OK and code 409 as soon as this runs, before the user
        // sees the dialog.
        map.put("ocr_error_action", "OK");
        map.put("ocr_error_code", "409");
        BaseActivity.codecheckApp.logEventWithMapAndConnection("ocr_error", map);
        // runOnUiThread runs the dialog code on the UI thread, directly when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.ocr_409_error_message)
                        .setNegativeButton(R.string.ok, (d, id) -> {
                            // Confirming removes the overlay and closes this screen.
                            snackbar.dismiss();
                            finish();
                        }).create().show();
            }
        });
    }

    /**
     * Opens the ocr success screen.
     */
    private void openSuccessScreen() {
        Intent intent = new Intent(this, OcrUploadSuccessActivity.class);
        // The success screen receives all captured values; finish removes this form from the back
        // stack.
        writeIntentExtras(intent);
        startActivity(intent);
        finish();
    }

    private void showValidationError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setNegativeButton(R.string.abort, (d, id) -> {
                            HashMap map = getCodecheckApp().getConnectionParams();
                            map.put("ocr_error_action", "Cancel");
                            map.put("ocr_error_code", "100");
                            getCodecheckApp().logEventWithMapAndConnection("ocr_error", map);
                            snackbar.dismiss();
                            finish();
                        }).setPositiveButton(R.string.ocr_alert_button_retry, (d, id) -> {
                            HashMap map = getCodecheckApp().getConnectionParams();
                            map.put("ocr_error_action", "Retry");
                            map.put("ocr_error_code", "100");
                            getCodecheckApp().logEventWithMapAndConnection("ocr_error", map);
                            snackbar.dismiss();
                        }).create().show();
            }
        });
    }

    private void showRetryableError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setNegativeButton(R.string.ocr_alert_button_cancel, (d, id) -> {
                            HashMap map = BaseActivity.codecheckApp.getConnectionParams();
                            map.put("ocr_error_action", "Cancel");
                            map.put("ocr_error_code", "422");
                            BaseActivity.codecheckApp.logEventWithMapAndConnection("ocr_error", map);
                            snackbar.dismiss();
                        }).setPositiveButton(R.string.ocr_alert_button_retry, (d, id) -> {
                            HashMap map = BaseActivity.codecheckApp.getConnectionParams();
                            map.put("ocr_error_action", "Retry");
                            map.put("ocr_error_code", "422");
                            BaseActivity.codecheckApp.logEventWithMapAndConnection("ocr_error", map);
                            snackbar.dismiss();
                            Intent intent = new Intent(ProductNotFoundActivity.this, CameraActivity.class);
                            writeIntentExtras(intent);
                            intent.putExtra("TAKE_FRONT_PHOTO", false);
                            intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                            startActivity(intent);
                        }).create().show();
            }
        });
    }

    private Bitmap loadBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the image bounds into options without allocating pixels;
            // no sample size is set afterwards, so the second pass decodes at full size.
            options.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            options.inJustDecodeBounds = false;
            Bitmap decoded;
            // A fresh stream is opened because the first decode consumed the previous one.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
            return correctOrientation(context, decoded, uri);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap correctOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        int orientation;
        // A third stream is opened for the EXIF data, since the decode passes consumed theirs.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {

            ExifInterface exifInterface = new ExifInterface(input);

            // A missing orientation tag reads as normal, leaving the bitmap unrotated.
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }

        // Only the three rotations are corrected; mirrored or transposed orientations return the
        // bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }

    }

    private Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Creates a rotated copy with filtering turned on; the width and height are swapped for 90
        // and 270 degrees.
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        // The source is recycled, so callers must use only the returned bitmap.
        source.recycle();
        return bitmap;
    }

    private void deleteFile(File file) {

        // Only an existing file is deleted; the result of delete is not checked.
        if (file.exists()) {
            file.delete();
        }
    }

    public void dismissLabelDialog() {
        labelDialog.dismiss();
        // The dialog wrote the edit to its chip; the names the upload sends follow the chips.
        for (int i = 0; i < labelViews.size(); i++) {
            // Relies on both lists having the same length and order, as addLabel and removeLabel
            // keep them.
            labelNames.set(i, ((TextView) labelViews.get(i)).getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Brand results set the text, which fires the brand watcher and refreshSaveState, then
        // apply the valid styling. clearFocus then runs the blur length check, so a result of two
        // characters or fewer ends with the error styling.
        if (requestCode == brandRequest) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String brandData = data.getStringExtra("PRODUCT_BRAND");
                    // An empty or missing brand leaves the input unchanged.
                    if (brandData != null && !brandData.isEmpty()){
                        brandEdit.setText(brandData);
                        brandEditIcon.setVisibility(View.VISIBLE);
                        brandEdit.setTextColor(getColor(R.color.master_blue_color));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        brandError.setVisibility(View.INVISIBLE);
                        brandPlusIcon.setImageDrawable(getDrawable(R.drawable.done));
                        brandEdit.clearFocus();
                    }
                }
            }
        } else if (requestCode == labelsRequest) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String labelData = data.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
                    if (labelData != null && !labelData.isEmpty()){
                        addLabelText.setVisibility(View.VISIBLE);
                        addLabelText.setTextColor(getColor(R.color.master_blue_color));
                        addLabelLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        // Below the cap the label is added, with duplicates ignored by addLabel;
                        // at the cap the limit error shows and the add controls are disabled until
                        // a chip is removed.
                        if (labelCount < maxLabels) {
                            addLabel(labelData);
                        } else {
                            labelLimitError.setVisibility(View.VISIBLE);
                            addLabelText.setTextColor(Color.parseColor("#AFB6B9"));
                            addLabelPlusIcon.setClickable(false);
                            addLabelText.setClickable(false);
                            addLabelPlusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.grey_plus));
                        }
                    }
                }
            }
        }
    }

    private void openLabelsSearch() {

        Intent intent = new Intent(this, LabelsSearchActivity.class);
        // The labels search opens with an empty query; its choice returns as
        // PRODUCT_LABELS_AND_CERTIFICATE under labelsRequest.
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        startActivityForResult(intent, labelsRequest);
        overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
    }

    private void handleAddLabel(){
        // At six chips the limit error appears and the add controls stop responding; removeLabel
        // makes them clickable again.
        if (labelCount == maxLabels) {
            labelLimitError.setVisibility(View.VISIBLE);
            addLabelPlusIcon.setClickable(false);
            addLabelText.setClickable(false);
        } else {
            openLabelsSearch();
        }
    }

    /**
     * Arranges the label chips in rows: each chip is placed after its predecessor and
     * wraps below the previous row when the row would exceed the container width.
     */
    private void layoutLabelChipsIn(RelativeLayout container) {
        // Widths are in pixels. Each chip occupies its measured width plus the 14-pixel margin on
        // both sides, which is the 28 added per chip below.
        int containerWidth = container.getMeasuredWidth() - (container.getPaddingLeft() + container.getPaddingRight());
        int labelPadding = 28;
        int margin = 14;
        // Requires at least one chip; both callers post this only when labelViews is not empty.
        View rowStart = (TextView) labelViews.get(0);
        View previousRowStart = null;
        int labelSize = 0;

        for (int i = 0; i < labelViews.size(); i++) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            ((TextView) labelViews.get(i)).setGravity(Gravity.CENTER);
            int newLabelSize = ((TextView) labelViews.get(i)).getMeasuredWidth() + labelPadding;

            // Example with 300 px available: chips measuring 100, 120, 90 and 50 take 128, 148,
            // 118 and 78. 128 + 148 = 276 fits, so chip 1 sits after chip 0. 276 + 118 = 394 does
            // not, so chip 2 starts a row below chip 0. 118 + 78 = 196 fits, so chip 3 follows
            // chip 2, also below chip 0.
            if (i > 0) {
                relativeLayoutParams.addRule(RelativeLayout.END_OF, ((TextView) labelViews.get(i - 1)).getId());
                int rowSize = labelSize + newLabelSize;
                View nextRowStart;
                // A chip that does not fit drops its END_OF rule and becomes the start of a new
                // row; rowStart then holds the first chip of the row above.
                if (rowSize > containerWidth) {
                    nextRowStart = (TextView) labelViews.get(i);
                    relativeLayoutParams.removeRule(RelativeLayout.END_OF);
                } else {
                    // A chip that fits extends the running row width; rowStart is swapped with
                    // previousRowStart so the BELOW rule below points at the row above, and the
                    // swap is undone after.
                    newLabelSize = rowSize;
                    nextRowStart = rowStart;
                    rowStart = previousRowStart;
                }
                // On the first row there is no row above, so no BELOW rule is added.
                if (rowStart != null) {
                    relativeLayoutParams.addRule(RelativeLayout.BELOW, rowStart.getId());
                }
                // After each chip, rowStart is the first chip of the current row and
                // previousRowStart the first chip of the row above it, or null on the first row.
                previousRowStart = rowStart;
                rowStart = nextRowStart;
                labelSize = newLabelSize;
            } else {
                labelSize += newLabelSize;
            }
            // Margins are applied on all four sides, which the 28 added to each chip width
            // accounts for horizontally.
            relativeLayoutParams.setMargins(margin, margin, margin, margin);
            ((TextView) labelViews.get(i)).setLayoutParams(relativeLayoutParams);
        }
    }

}
