/*
 * Collects a product's details (name, brand, front photo, ingredients, labels and, for the food
 * category, dietary flags and a nutrition table) and queues them for upload by EAN. Intent extras
 * seed the draft, and putProductExtras sends the same keys to the camera, ingredient editor and
 * success screens so the draft survives each round trip. Each nutrition field is parsed into a
 * double field on every edit or focus change, then checked against related fields. updateSaveState
 * combines these checks with the name, photo and ingredient rules to enable saving. submitProduct
 * builds the JSON payload, hands it to OcrUploadService and answers its callbacks with dialogs or
 * the success screen.
 */
package info.codecheck.android.ocr;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import info.codecheck.android.R;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.BaseActivity;
import app.ui.FontManager;
import info.codecheck.android.ui.util.LocaleUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ProductNotFoundActivity extends BaseActivity {
    public static final String TAG = ProductNotFoundActivity.class.getSimpleName();
    /**
     * Upper bound on labels. addLabel greys the add control when the count reaches it,
     * onAddLabelClicked and onActivityResult refuse new labels at it, and removeLabel re-enables
     * the control once the count drops below it.
     */
    private static int MAX_LABELS = 6;
    private ImageView brandEditIcon;
    private EditText brandEditText;
    private TextView brandNameError;
    private TextView ingredientTextView;
    private ImageView ingredientPlusIcon;
    private ImageView ingredientEditIcon;
    private TextView bannerTitle;
    private ImageView productDonut;
    private LinearLayout infoCorrectLayout;
    private Snackbar snackbar;
    private LabelOptionsDialog labelOptionsDialog;
    private Button saveButton;
    private LinearLayout additionalInfoContainer;
    private EditText fatEditText;
    private Button lactoseFreeButton;
    private EditText satFatEditText;
    private Button glutenFreeButton;
    private EditText energyEditText;
    private Button glutenTracesButton;
    private EditText carbsEditText;
    /**
     * Dietary toggles flipped by the buttons in bindDietaryButtons and read only by
     * putDietaryFlags when the payload is built.
     */
    private boolean lactoseSelected;
    private EditText sugarEditText;
    private boolean glutenFreeSelected;
    private EditText fiberEditText;
    private boolean glutenTracesSelected;
    private EditText proteinEditText;
    private EditText saltEditText;
    private EditText sodiumEditText;
    private EditText alcoholEditText;
    private LinearLayout nutritionContainer;
    private TextView energyLabel;
    private TextView fatLabel;
    private TextView carbsLabel;
    private TextView fiberLabel;
    private TextView proteinLabel;
    private TextView saltLabel;
    /**
     * Starts OFF, which matches the initial alcoholUnitSymbol of "g"; the switch click handler
     * keeps the state and the symbol in step.
     */
    private SwitchState alcoholSwitchState = SwitchState.OFF;
    private TextView alcoholLabel;
    private TextView sodiumLabel;
    private TextView carbsError;
    private TextView saltError;
    private TextView proteinError;
    private TextView fiberError;
    private TextView fatError;
    private TextView energyError;
    private TextView alcoholSwitch;
    private TextView alcoholUnit;
    private TextView alcoholError;
    private TextView sodiumError;
    private TextView totalSumError;
    /**
     * Last parsed number for each nutrition field. Each is 0.0 until its parse method runs, and
     * again whenever the text is empty or unparsable. Validators compare these fields, not the
     * text, so a check against another field uses whatever that field last parsed to.
     */
    private double energyValue;
    private double fiberValue;
    private double proteinValue;
    private double fatValue;
    private double saturatedFatValue;
    private double carbsValue;
    private double sugarValue;
    private double saltValue;
    private double sodiumValue;
    private double alcoholValue;
    /**
     * Unit sent as "alcohol_unit" next to the alcohol value. It is toggled between "g" and "%"
     * together with alcoholSwitchState.
     */
    private String alcoholUnitSymbol = "g";
    /**
     * Kept equal to the number of labels shown. addLabel increments it and removeLabel decrements
     * it, and it is compared with MAX_LABELS to gate adding.
     */
    private int labelCount = 0;
    /**
     * Parallel lists: labelNames.get(i) is the text of labelViews.get(i). addLabel appends to both
     * and removeLabel removes the same index from both, so they must stay in the same order.
     */
    private ArrayList<String> labelNames = new ArrayList<>();
    private ArrayList<TextView> labelViews = new ArrayList<>();
    private LinearLayout brandLayout;
    private ImageView brandAddIcon;
    private EditText nameEditText;
    private TextView nameError;
    private LinearLayout nameLayout;
    private ImageView nameAddIcon;
    private ImageView nameEditIcon;
    private LinearLayout headContainer;
    private RelativeLayout noPhotoContainer;
    private ImageView noPhotoImage;
    private TextView frontPicText;
    private GifImageView loadingGif;
    private int screenWidth;
    /**
     * Draft product data read from intent extras by readIntentExtras and forwarded by
     * putProductExtras. productName is refreshed from its text field in updateSaveState and
     * submitProduct, and brand from its field in submitProduct.
     */
    private String productName;
    private String brand;
    private String frontImageUri;
    private String labels;
    private String ingredientsImageUri;
    private String category;
    private String ean;
    private String ingredients;
    /**
     * Request codes that onActivityResult uses to tell a brand search result from a label search
     * result.
     */
    int brandRequestCode = 1;
    int labelRequestCode = 2;
    private TextView addLabelText;
    private LinearLayout addLabelLayout;
    private ImageView addLabelPlusIcon;
    private RelativeLayout newLabelListLayout;
    private TextView labelLimitError;
    private AnalyticsTracker analytics;

    /**
     * Accepts a decimal comma: "12,5" becomes "12.5", which parses to 12.5. Empty text, or text
     * that Double.parseDouble rejects such as "1,2,3" (which becomes "1.2.3"), sets proteinValue
     * to 0.0. An empty field therefore counts as zero in the energy and total checks. The other
     * parse methods apply the same rule to their own fields.
     */
    private void parseProtein() {
        try {
            String proteinEditTextString = proteinEditText.getText().toString();
            if (proteinEditTextString.contains(",")) {
                proteinValue = Double.parseDouble(proteinEditText.getText().toString().replace(",", "."));
            } else {
                proteinValue = Double.parseDouble(proteinEditTextString);
            }
        } catch (NumberFormatException nfe) {
            proteinValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Branch order decides the message. First, over 100 is a range error. Next, salt below a
     * positive sodium is an error, e.g. salt 1 with sodium 2. Empty salt text then resets to
     * neutral. Salt parsed as 0 with a positive sodium is an error, e.g. salt "0" with sodium 0.4.
     * Anything else is marked correct. Because the empty check comes before the zero check, an
     * empty salt field never shows the sodium-without-salt message.
     */
    private void validateSalt() {
        if (saltValue > 100.0) {
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_nutrition_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (saltValue > 0 && sodiumValue > 0 && saltValue < sodiumValue){
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (saltEditText.getText().toString().isEmpty()){
            saltError.setVisibility(View.GONE);
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else if (sodiumValue > 0 && saltValue == 0){
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            saltError.setVisibility(View.GONE);
            if (saltEditText.getText().toString().isEmpty()){
                saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        }
    }

    /**
     * Gives each label view an id so that RelativeLayout rules in layoutLabelViews and the lookup
     * in indexOfLabel can refer to it. A new Random is created on each call.
     */
    private int randomId() {
        Random random = new Random();
        return random.nextInt();
    }

    /**
     * Same branches and visual effects as validateSalt, but it also reports the result.
     * isSaltSodiumValid uses it when the salt field has text.
     */
    private boolean isSaltValid() {
        if (saltValue > 100.0) {
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_nutrition_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else if (saltValue > 0 && sodiumValue > 0 && saltValue < sodiumValue){
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else if (saltEditText.getText().toString().isEmpty()){
            saltError.setVisibility(View.GONE);
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            return true;
        } else if (sodiumValue > 0 && saltValue == 0){
            saltError.setVisibility(View.VISIBLE);
            saltError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else {
            saltError.setVisibility(View.GONE);
            if (saltEditText.getText().toString().isEmpty()){
                saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
            return true;
        }
    }

    /**
     * Same parsing rule as parseProtein. saltValue feeds the salt and sodium checks and the total
     * in validateNutritionTotal.
     */
    private void parseSalt() {
        try {
            String saltEditTextString = saltEditText.getText().toString();
            if (saltEditTextString.contains(",")) {
                saltValue = Double.parseDouble(saltEditText.getText().toString().replace(",", "."));
            } else {
                saltValue = Double.parseDouble(saltEditTextString);
            }
        } catch (NumberFormatException nfe) {
            saltValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * The fat-versus-saturated-fat comparison runs before the range check. Fat 5 with saturated
     * fat 7 shows the fat value error on the shared fatError and paints the saturated fat field
     * red. While the fat field is empty, fatValue is 0, so any positive saturated fat triggers
     * this error until fat is entered.
     */
    private void validateSaturatedFat() {
        if (fatValue < saturatedFatValue) {
            fatError.setVisibility(View.VISIBLE);
            fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
            satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (saturatedFatValue > 100.0){
            fatError.setVisibility(View.VISIBLE);
            fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
            satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            fatError.setVisibility(View.GONE);
            if (satFatEditText.getText().toString().isEmpty()){
                satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        }
    }

    /**
     * Same parsing rule as parseProtein, except that a parse failure is also written to the log
     * before the value falls back to 0.0.
     */
    private void parseSaturatedFat() {
        try {
            String satFatEditTextString = satFatEditText.getText().toString();
            if (satFatEditTextString.contains(",")) {
                saturatedFatValue = Double.parseDouble(satFatEditText.getText().toString().replace(",", "."));
            } else {
                saturatedFatValue = Double.parseDouble(satFatEditTextString);
            }
        } catch (NumberFormatException nfe) {
            saturatedFatValue = 0.0d;
            Log.e("Exception", String.format("Received invalid satFatValue", nfe.getLocalizedMessage()));
        }
    }

    /**
     * Mirrors validateSalt but colours the sodium field. Its third branch tests whether the salt
     * field is empty, so with no salt entered, any sodium up to 100 is shown neutral rather than
     * correct.
     */
    private void validateSodium() {
        if (sodiumValue > 100.0) {
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_nutrition_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (saltValue > 0 && sodiumValue > 0 && saltValue < sodiumValue){
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (saltEditText.getText().toString().isEmpty()) {
                sodiumError.setVisibility(View.GONE);
                sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));

        } else if (sodiumValue > 0 && saltValue == 0){
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            sodiumError.setVisibility(View.GONE);
            if (sodiumEditText.getText().toString().isEmpty()){
                sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
        }
    }

    /**
     * Same parsing rule as parseProtein. Both salt and sodium listeners call it because every salt
     * check compares against sodiumValue.
     */
    private void parseSodium() {
        try {
            String sodiumEditTextString = sodiumEditText.getText().toString();
            if (sodiumEditTextString.contains(",")) {
                sodiumValue = Double.parseDouble(sodiumEditText.getText().toString().replace(",", "."));
            } else {
                sodiumValue = Double.parseDouble(sodiumEditTextString);
            }
        } catch (NumberFormatException nfe) {
            sodiumValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Boolean form of validateSodium. isSaltSodiumValid reaches it only when the salt field is
     * empty, so the third branch returns true for any sodium up to 100.
     */
    private boolean isSodiumValid() {
        if (sodiumValue > 100.0) {
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_nutrition_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else if (saltValue > 0 && sodiumValue > 0 && saltValue < sodiumValue){
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_nutrition_sodium_value_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else if (saltEditText.getText().toString().isEmpty()){
            sodiumError.setVisibility(View.GONE);
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            return true;
        } else if (sodiumValue > 0 && saltValue == 0){
            sodiumError.setVisibility(View.VISIBLE);
            sodiumError.setText(getResources().getString(R.string.ocr_sodium_salt_error));
            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            return false;
        } else {
            sodiumError.setVisibility(View.GONE);
            if (sodiumEditText.getText().toString().isEmpty()){
                sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
            }
            return true;
        }
    }

    /**
     * Same parsing rule as parseProtein, with a log entry on failure. The carbs listeners also
     * call it so that the carbs-versus-sugar check uses current sugar text.
     */
    private void parseSugar() {
        try {
            String sugarEditTextString = sugarEditText.getText().toString();
            if (sugarEditTextString.contains(",")) {
                sugarValue = Double.parseDouble(sugarEditText.getText().toString().replace(",", "."));
            } else {
                sugarValue = Double.parseDouble(sugarEditTextString);
            }
        } catch (NumberFormatException nfe) {
            sugarValue = 0.0d;
            Log.e("Exception", String.format("Received invalid satFatValue", nfe.getLocalizedMessage()));
        }
    }

    /**
     * Sugar must not exceed carbs. For example, carbs 20 with sugar 25 shows the carbs value error
     * on carbsError and paints the sugar field red. Carbs and sugar share one error view, so the
     * latest validator to run decides its text.
     */
    private void validateSugar() {
        if (carbsValue < sugarValue) {
            carbsError.setVisibility(View.VISIBLE);
            carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
            sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (sugarValue > 100.0) {
            carbsError.setVisibility(View.VISIBLE);
            carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
            sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (sugarEditText.getText().toString().isEmpty()){
            carbsError.setVisibility(View.GONE);
            sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            carbsError.setVisibility(View.GONE);
            sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Returns null when no one is logged in or the login hash has no email. submitProduct puts the
     * result with JSONObject.put, which removes the key for a null value, so the "email" key is
     * then absent.
     */
    private String getUserEmail() {
        String email = null;
        LoginHash account = SessionManager.getInstance().getLoginHash();
        if (account != null && account.getEmail() != null) {
            email = account.getEmail();
        }
        return email;
    }

    /**
     * Flows label chips into rows inside a RelativeLayout using only END_OF and BELOW rules. It
     * reads measured widths, so it must run after the chips have been measured, and it requires at
     * least one chip because it reads index 0. Example with 600 px usable width and chips 200 px
     * wide (228 px with margins): chip 1 puts rowWidth at 228. Chip 2 fits at 456 and goes END_OF
     * chip 1. Chip 3 would reach 684, so it starts a new row BELOW chip 1. Chip 4 then goes END_OF
     * chip 3 and BELOW chip 1.
     */
    private void layoutLabelViews(RelativeLayout parent) {
        int parentWidth = parent.getMeasuredWidth() - (parent.getPaddingLeft() + parent.getPaddingRight());
        int rowWidth = 0;
        TextView rowStartView = null;
        // topView is the first chip of the current row and rowStartView the first chip of the
        // previous row. Every chip after the first row is placed BELOW rowStartView so that its
        // whole row sits under the previous one.
        TextView topView = labelViews.get(0);
        for (int i = 0; i < labelViews.size(); i++) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            final int viewWidth = labelViews.get(i).getMeasuredWidth();
            // 28 is the left plus right margin of 14 each that is set at the end of the loop, so
            // the width check covers the full horizontal space each chip takes.
            int viewAndMarginWidth = viewWidth + 28;
            if (i > 0) {
                lp.addRule(RelativeLayout.END_OF, labelViews.get(i - 1).getId());
                int left = rowWidth + viewAndMarginWidth;
                // Wraps to a new row. The chip drops its END_OF rule, so it starts at the left
                // edge, and the former row's first chip becomes the anchor for BELOW.
                if (left > parentWidth) {
                    rowWidth = viewAndMarginWidth;
                    rowStartView = topView;
                    topView = labelViews.get(i);
                    lp.removeRule(RelativeLayout.END_OF);
                } else {
                    rowWidth = left;
                }
                if (rowStartView != null) {
                    lp.addRule(RelativeLayout.BELOW, rowStartView.getId());
                }
            } else {
                //left-most view
                rowWidth = viewAndMarginWidth;
            }
            lp.setMargins(14, 14, 14, 14);
            labelViews.get(i).setLayoutParams(lp);
        }
    }

    /**
     * Handles an upload conflict reported with code 409. It records the error with both analytics
     * calls, then builds the dialog inside runOnUiThread, which posts the work to the main thread
     * or runs it at once when already there. The OK button also finishes the activity, so the user
     * leaves the form.
     */
    private void show409Error() {
        analytics.trackError("ocr_error", "OK", "409", getApplicationContext());
        app.logErrorEvent("ocr_error", "ocr_error", "OK", "ocr_error_message", "409");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.h(R.string.ocr_409_error_message);
                builder.j(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        snackbar.t();
                        finish();
                    }
                });
                builder.a().show();
            }
        });
    }

    /**
     * Forwards the draft extras to the success screen and finishes, so going back does not return
     * to the submitted form.
     */
    private void openUploadSuccess() {
        Intent successIntent = new Intent(this, OcrUploadSuccessActivity.class);
        putProductExtras(successIntent);
        startActivity(successIntent);
        finish();
    }

    /**
     * Handles an upload failure. Abort records "Cancel" with code 100 and finishes the activity.
     * Retry records "Retry" and leaves the form open with its contents, so the user can press save
     * again.
     */
    private void showAbortDialog(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                errorBuilder.i(message);
                errorBuilder.l(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        analytics.trackError("ocr_error", "Cancel", "100", getApplicationContext());
                        app.logErrorEvent("ocr_error", "ocr_error", "Cancel", "ocr_error_message", "100");
                        snackbar.t();
                        finish();
                    }
                });
                errorBuilder.o(R.string.ocr_alert_button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        analytics.trackError("ocr_error", "Retry", "100", getApplicationContext());
                        app.logErrorEvent("ocr_error", "ocr_error", "Retry", "ocr_error_message", "100");
                        snackbar.t();
                    }
                });
                errorBuilder.a().show();
            }
        });
    }

    /**
     * Handles an upload that was rejected (code 422). Cancel only records the event and keeps the
     * form. Retry also reopens the camera for an ingredients photo only, carrying the draft extras
     * so the new photo is merged into the same product.
     */
    private void showRetryDialog(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.i(message);
                builder.j(R.string.ocr_alert_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        analytics.trackError("ocr_error", "Cancel", "422", getApplicationContext());
                        app.logErrorEvent("ocr_error", "ocr_error", "Cancel", "ocr_error_message", "422");
                        snackbar.t();
                    }
                });
                builder.o(R.string.ocr_alert_button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        analytics.trackError("ocr_error", "Retry", "422", getApplicationContext());
                        app.logErrorEvent("ocr_error", "ocr_error", "Retry", "ocr_error_message", "422");
                        snackbar.t();
                        Intent cameraIntent = new Intent(ProductNotFoundActivity.this, CameraActivity.class);
                        putProductExtras(cameraIntent);
                        cameraIntent.putExtra("TAKE_FRONT_PHOTO", false);
                        cameraIntent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                        startActivity(cameraIntent);
                    }
                });
                builder.a().show();
            }
        });
    }

    /**
     * Decodes the image in two passes. The first pass, with inJustDecodeBounds set, reads only the
     * size into options. The stream is then reopened because the first decode consumed it, and the
     * full bitmap is decoded; no sample size is set, so it comes at full resolution. Any
     * exception, including a missing URI or an EXIF read failure, yields null, and bindPhotoViews
     * then keeps the placeholder background.
     */
    private Bitmap loadBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            options.inJustDecodeBounds = false;
            final Bitmap decoded;
            try (InputStream decodeStream = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(decodeStream, null, options);
            }
            // EXIF rotation is applied here, so the preview shows the photo upright whatever the
            // camera orientation was.
            final Bitmap bitmap = correctOrientation(context, decoded, uri);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wires the brand row. The plus icon, the text field and the edit icon all call
     * focusBrandInput, which opens the brand search screen. The brand itself is then filled in
     * from that screen's result in onActivityResult.
     */
    private void bindBrandViews() {
        brandLayout = findViewById(R.id.add_prod_brand_layout);
        brandAddIcon = findViewById(R.id.add_prod_brand_plus_icon);
        brandEditText = findViewById(R.id.add_product_brand_edit_text);
        brandEditIcon = findViewById(R.id.add_prod_brand_edit_icon);
        brandNameError = findViewById(R.id.add_prod_brand_name_error);

        brandAddIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusBrandInput();
            }
        });

        brandEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusBrandInput();
            }
        });

        brandEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusBrandInput();
            }
        });

        // Prefills a brand carried over in the intent extras. setText fires the text watcher added
        // further down only if that watcher is already attached, which on a first bind it is not.
        if (brand != null && !brand.isEmpty()) {
            brandEditText.setText(brand);
        }

        brandEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens BrandSearchActivity at once, so typing happens on the search
                // screen rather than in this field.
                if (hasFocus) {
                    brandEditText.setTextColor(getColor(R.color.master_blue_color));
                    brandNameError.setVisibility(View.INVISIBLE);
                    openBrandSearch();
                } else {
                    // A brand longer than two characters, e.g. "Abc", gets the accepted style and
                    // a done icon. "Ab" or an empty field shows the short-name error and the plus
                    // icon.
                    if (brandEditText.getText().length() > 2) {
                        brandEditIcon.setVisibility(View.VISIBLE);
                        brandEditText.setTextColor(getColor(R.color.master_blue_color));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        brandNameError.setVisibility(View.INVISIBLE);
                        brandAddIcon.setImageDrawable(getDrawable(R.drawable.done));
                    } else {
                        brandEditIcon.setVisibility(View.INVISIBLE);
                        brandEditText.setTextColor(getColor(R.color.black));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_product_name_short_error));
                        brandNameError.setVisibility(View.VISIBLE);
                        brandAddIcon.setImageDrawable(getDrawable(R.drawable.blue_plus));
                    }
                }
            }
        });
        brandEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every brand keystroke re-evaluates the save button. Passing false keeps the
                // current focus so typing is not interrupted.
                updateSaveState(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Wires the ingredients row. All three tap targets call openIngredientsEditor, which picks the
     * editor or the camera depending on whether ingredients text already exists.
     */
    private void bindIngredientViews() {
        ingredientTextView = findViewById(R.id.add_ingrd_text_view);
        ingredientPlusIcon = findViewById(R.id.add_ingrd_plus_icon);
        ingredientEditIcon = findViewById(R.id.add_ingrd_edit_icon);

        ingredientPlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIngredientsEditor();
            }
        });

        ingredientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIngredientsEditor();
            }
        });
        ingredientEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIngredientsEditor();
            }
        });

        // With recognised ingredients, the row shows the added message, the edit icon and the done
        // icon. The check_blue icon set first is replaced straight away by done.
        if (ingredients != null && !ingredients.isEmpty()) {
            ingredientTextView.setText(R.string.ingr_added);
            ingredientTextView.setTextColor(getColor(R.color.master_blue_color));
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.check_blue));
            ingredientEditIcon.setVisibility(View.VISIBLE);
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.done));
        } else {
            ingredientTextView.setText(R.string.add_ingr_photo_msg);
            ingredientTextView.setTextColor(getColor(R.color.master_blue_color));
            ingredientPlusIcon.setImageDrawable(getDrawable(R.drawable.blue_plus));
            ingredientEditIcon.setVisibility(View.INVISIBLE);
            ingredientPlusIcon.setImageDrawable(this.getActivity().getDrawable(R.drawable.blue_plus));

        }
    }

    /**
     * Wires the product name row, including its focus styling, keyboard handling, editor action
     * and save-state updates on each keystroke.
     */
    private void bindNameViews() {
        nameLayout = findViewById(R.id.add_prod_name_layout);
        nameAddIcon = findViewById(R.id.add_prod_name_plus_icon);
        nameEditText = findViewById(R.id.add_product_name_edit_text);
        nameEditIcon = findViewById(R.id.add_prod_name_edit_icon);
        nameError = findViewById(R.id.add_prod_name_error);

        nameAddIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusNameInput();
            }
        });

        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusNameInput();
            }
        });

        nameEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusNameInput();
            }
        });

        // Prefills a carried-over name. If no name exists yet but a front photo has been taken,
        // the field gets focus so that the name is the next thing to enter.
        if (productName != null && !productName.isEmpty()) {
            nameEditText.setText(productName);
        } else if (frontImageUri != null) {
            nameEditText.requestFocus();
        }

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(nameEditText, 1);
                    }

                    nameEditIcon.setVisibility(View.INVISIBLE);
                    nameEditText.setTextColor(getColor(R.color.master_blue_color));
                    nameLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_blue_border));
                    nameError.setVisibility(View.INVISIBLE);
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    // The name needs at least four characters, the same threshold updateSaveState
                    // uses. "Milk" is accepted while "Tea" shows the short-name error.
                    if (nameEditText.getText().length() > 3) {
                        nameEditIcon.setVisibility(View.VISIBLE);
                        nameEditText.setTextColor(getColor(R.color.master_blue_color));
                        nameLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        nameError.setVisibility(View.INVISIBLE);
                        nameAddIcon.setImageDrawable(getActivity().getDrawable(R.drawable.done));
                    } else {
                        nameEditIcon.setVisibility(View.INVISIBLE);
                        nameEditText.setTextColor(getColor(R.color.black));
                        nameLayout.setBackground(getDrawable(R.drawable.ocr_product_name_short_error));
                        nameError.setVisibility(View.VISIBLE);
                        nameAddIcon.setImageDrawable(getActivity().getDrawable(R.drawable.blue_plus));
                    }
                }
            }
        });

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_DONE comes from the keyboard's done key and IME_NULL from an enter
                // key. updateSaveState(true) also clears focus from both name and brand when the
                // form is savable. Returning false lets the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    nameEditText.clearFocus();
                    updateSaveState(true);
                }
                return false;
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveState(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Each button flips its own boolean and swaps between the filled and outlined styles. Gluten
     * free and gluten traces are independent toggles here, and putDietaryFlags decides what is
     * sent when both are on.
     */
    private void bindDietaryButtons() {
        lactoseFreeButton = findViewById(R.id.lactose_free_btn);
        glutenFreeButton = findViewById(R.id.gluten_free_btn);
        glutenTracesButton = findViewById(R.id.gluten_traces_btn);

        lactoseFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lactoseSelected) {
                    lactoseFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_blue));
                    lactoseFreeButton.setTextColor(Color.WHITE);
                    lactoseSelected = true;
                } else {
                    lactoseFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_white));
                    lactoseFreeButton.setTextColor(Color.BLACK);
                    lactoseSelected = false;
                }
            }
        });

        glutenFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!glutenFreeSelected) {
                    glutenFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_blue));
                    glutenFreeButton.setTextColor(Color.WHITE);
                    glutenFreeSelected = true;
                } else {
                    glutenFreeButton.setBackground(getDrawable(R.drawable.ocr_lactose_gluten_free_oval_white));
                    glutenFreeButton.setTextColor(Color.BLACK);
                    glutenFreeSelected = false;
                }
            }
        });

        glutenTracesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!glutenTracesSelected) {
                    glutenTracesButton.setBackground(getDrawable(R.drawable.ocr_gluten_traces_oval_blue));
                    glutenTracesButton.setTextColor(Color.WHITE);
                    glutenTracesSelected = true;
                } else {
                    glutenTracesButton.setBackground(getDrawable(R.drawable.ocr_gluten_traces_oval_white));
                    glutenTracesButton.setTextColor(Color.BLACK);
                    glutenTracesSelected = false;
                }
            }
        });
    }

    /**
     * Both the plus icon and the text open the label search through onAddLabelClicked, which first
     * checks the label limit.
     */
    private void bindNewLabelViews() {
        addLabelText = findViewById(R.id.add_new_label_text);
        addLabelLayout = findViewById(R.id.add_new_label_layout);
        addLabelPlusIcon = findViewById(R.id.add_new_label_plus_icon);
        newLabelListLayout = findViewById(R.id.new_label_list_layout);
        labelLimitError = findViewById(R.id.label_limit_reached_error_msg);

        addLabelPlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddLabelClicked();
            }
        });

        addLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddLabelClicked();
            }
        });
    }

    /**
     * Runs only for the food category, from bindViews. The setup methods at the end attach
     * listeners to the fields bound above, so these lookups must come first.
     */
    private void bindNutritionViews() {
        energyEditText = findViewById(R.id.ocr_nutrition_energy_edit_text);
        fatEditText = findViewById(R.id.ocr_nutrition_fat_edit_text);
        satFatEditText = findViewById(R.id.ocr_nutrition_fat_hint_edit_text);
        carbsEditText = findViewById(R.id.ocr_nutrition_carbs_edit_text);
        sugarEditText = findViewById(R.id.ocr_nutrition_carbs_hint_edit_text);
        fiberEditText = findViewById(R.id.ocr_nutrition_fiber_edit_text);
        proteinEditText = findViewById(R.id.ocr_nutrition_protein_edit_text);
        saltEditText = findViewById(R.id.ocr_nutrition_salt_edit_text);
        sodiumEditText = findViewById(R.id.ocr_nutrition_sodium_hint_edit_text);
        alcoholEditText = findViewById(R.id.ocr_nutrition_alcohol_edit_text);
        alcoholSwitch = findViewById(R.id.alcohol_switch);
        alcoholUnit = findViewById(R.id.ocr_alcohol_unit);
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

        // Applies the same bold asset font to each nutrition label, loaded through FontManager
        // with this activity's assets.
        energyLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        fatLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        carbsLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        fiberLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        proteinLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        alcoholLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        saltLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);
        sodiumLabel.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);

        setupEnergyListeners();
        setupFiberListeners();
        setupProteinListeners();
        setupFatListeners();
        setupCarbsAndSugarListeners();
        setupSaltSodiumListeners();
        setupAlcoholListeners();
    }

    /**
     * Also fetches the AnalyticsTracker singleton into the analytics field. onCreate's trackEvent
     * and every later analytics call rely on this method having run first.
     */
    private void bindSaveButton() {
        bannerTitle = findViewById(R.id.product_not_found_banner_title1);
        productDonut = findViewById(R.id.product_donut);
        infoCorrectLayout = findViewById(R.id.info_correct_msg);
        analytics = AnalyticsTracker.getInstance();
        saveButton = findViewById(R.id.save_btn);


        bannerTitle.setTypeface(FontManager.getInstance().getTypeface("fonts/FranklinGothic-DemiCd.otf", this.getAssets()),
                Typeface.BOLD);

        // Sizes the donut image to one fifth of the width left after the paddings. For example, a
        // 1080 px screen at density 2.625 gives paddings of 73.5 px and 26.25 px. (1080 − 147 −
        // 26.25) / 5 + 0.5 = 181.85, which truncates to 181 px for both width and height.
        float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, getResources().getDisplayMetrics());
        float buttonPaddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());

        int donutPixels = (int) (((screenWidth - 2 * paddingPx - buttonPaddingPx) / 5) + 0.5);
        ConstraintLayout.LayoutParams donutLayoutParams = (ConstraintLayout.LayoutParams) productDonut.getLayoutParams();
        donutLayoutParams.width = donutPixels;
        donutLayoutParams.height = donutPixels;
        productDonut.requestLayout();

        // The initial enablement uses only the intent data and skips isFormValid. updateSaveState
        // applies the full rule on the next layout pass or edit.
        if (productName != null && productName.length() > 3 && frontImageUri != null &&
                ingredients != null && ingredients.length() > 0) {
            saveButton.setBackground(getDrawable(R.drawable.ocr_save_oval_blue));
            saveButton.setClickable(true);
        } else {
            saveButton.setBackground(getDrawable(R.drawable.ocr_save_oval_gray));
            saveButton.setClickable(false);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProduct();
            }
        });
    }

    /**
     * Binds the containers that bindViews shows or hides by category. The save state is
     * re-evaluated from the global layout listener registered here.
     */
    private void bindHeadViews() {
        headContainer = findViewById(R.id.ocr_head_container);
        nutritionContainer = findViewById(R.id.nutrition_container);
        additionalInfoContainer = findViewById(R.id.additional_info_container);

        // re-evaluates the save button on every layout pass
        headContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // updateSaveState runs isFormValid, which re-parses and recolours the food fields, so
            // each layout pass also refreshes the visible nutrition error state.
            @Override
            public void onGlobalLayout() {
                updateSaveState(false);
            }
        });
    }

    /**
     * Tapping the photo area opens the camera for a front photo. It also asks for an ingredients
     * photo only when no ingredients text exists yet.
     */
    private void bindPhotoViews() {
        noPhotoContainer = findViewById(R.id.no_photo_container);
        noPhotoImage = findViewById(R.id.no_photo_image);
        frontPicText = findViewById(R.id.prodFrontPicTxt);

        loadingGif = findViewById(R.id.animated_gif);

        noPhotoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent takePhotoIntent = new Intent(ProductNotFoundActivity.this, CameraActivity.class);
                putProductExtras(takePhotoIntent);
                takePhotoIntent.putExtra("TAKE_FRONT_PHOTO", true);
                takePhotoIntent.putExtra("TAKE_INGREDIENTS_PHOTO", ingredients == null);
                startActivity(takePhotoIntent);
            }
        });

        // With a front image, the loading gif is hidden and the decoded photo becomes the
        // container background. If decoding returns null, the placeholder background stays, but
        // the icon and caption still switch to the edit state.
        if (frontImageUri != null) {
            // hide spinner
            loadingGif.setVisibility(View.GONE);
            // load bitmap
            Bitmap bitmap = loadBitmap(getApplicationContext(), Uri.parse(frontImageUri));
            if (bitmap != null) {
                // convert bitmap to drawable object
                BitmapDrawable bm = new BitmapDrawable(getResources(), bitmap);
                noPhotoContainer.setBackground(null);
                noPhotoContainer.setBackground(bm);
            }

            noPhotoImage.setImageDrawable(getDrawable(R.drawable.camera_white));
            frontPicText.setText(R.string.ocr_edit);
            frontPicText.setTextColor(getColor(R.color.white_color));
        }
    }

    /**
     * Binds the view groups in order. Head views come first because the nutrition and
     * additional-info containers bound there are shown or hidden below. Food shows both and binds
     * their views. Any other category hides them. A null category leaves both as the layout
     * defines them, with the nutrition views unbound; isFormValid and submitProduct touch those
     * views only for food.
     */
    private void bindViews() {
        bindHeadViews();
        bindPhotoViews();
        bindNameViews();
        bindBrandViews();
        bindIngredientViews();

        category = app.getProductCategory();
        if (category != null) {
            if (category.equalsIgnoreCase("food"))  {
                nutritionContainer.setVisibility(View.VISIBLE);
                bindNutritionViews();
                additionalInfoContainer.setVisibility(View.VISIBLE);
                bindDietaryButtons();
            } else  {
                nutritionContainer.setVisibility(View.GONE);
                additionalInfoContainer.setVisibility(View.GONE);
            }
        }

        bindSaveButton();

        bindNewLabelViews();
    }

    /**
     * Enables saving only when the name has more than three characters, a front image exists, the
     * ingredients text is non-empty and isFormValid passes. For example, "Milk" with a photo and
     * ingredients is savable, while "Tea" is not. isFormValid is evaluated last, so its field
     * recolouring happens only when the earlier conditions hold.
     */
    private void updateSaveState(boolean clearFocus) {
        productName = nameEditText.getText().toString();
        if (productName != null && productName.length() > 3 && frontImageUri != null &&
                ingredients != null && ingredients.length() > 0 && isFormValid()) {
            infoCorrectLayout.setVisibility(View.VISIBLE);
            saveButton.setBackground(getDrawable(R.drawable.ocr_save_oval_blue));
            saveButton.setClickable(true);
            if (clearFocus) {
                nameEditText.clearFocus();
                brandEditText.clearFocus();
            }

        } else {
            infoCorrectLayout.setVisibility(View.INVISIBLE);
            saveButton.setBackground(getDrawable(R.drawable.ocr_save_oval_gray));
            saveButton.setClickable(false);
        }
    }

    /**
     * The switch flips between grams and percent and updates the unit text and the range error
     * message together. The value itself is not re-validated on a switch.
     */
    private void setupAlcoholListeners() {
        alcoholSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alcoholSwitchState == SwitchState.OFF) {
                    alcoholSwitch.setBackground(getDrawable(R.drawable.switch_on));
                    alcoholSwitchState = SwitchState.ON;
                    alcoholUnitSymbol = "%";
                    alcoholError.setText(getResources().getString(R.string.ocr_nutrition_alcohol_pers_error));
                } else if (alcoholSwitchState == SwitchState.ON) {
                    alcoholSwitch.setBackground(getDrawable(R.drawable.switch_off));
                    alcoholSwitchState = SwitchState.OFF;
                    alcoholUnitSymbol = "g";
                    alcoholError.setText(getResources().getString(R.string.ocr_nutrition_alcohol_gram_error));
                }
                alcoholUnit.setText(alcoholUnitSymbol);
            }
        });

        alcoholEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    alcoholError.setVisibility(View.GONE);
                } else {
                    // On losing focus, text is parsed and range-checked. An empty field only gets
                    // the neutral background, and parseAlcohol is not called in that case.
                    if (alcoholEditText.getText().toString().length() > 0 && !alcoholEditText.getText().toString().isEmpty()) {
                        parseAlcohol();
                        validateAlcohol();
                    } else if (alcoholEditText.getText().toString().isEmpty()) {
                        alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    }
                }
            }
        });

        alcoholEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    alcoholEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        // Validates live on every change, so the range error appears while typing, not only after
        // leaving the field.
        alcoholEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (alcoholEditText.getText().toString().length() > 0 && !alcoholEditText.getText().toString().isEmpty()) {
                    parseAlcohol();
                    validateAlcohol();
                } else if (alcoholEditText.getText().toString().isEmpty()) {
                    alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * Carbs and sugar share the carbsError view. Both fields also re-run validateEnergy because
     * carbs enter the energy estimate.
     */
    private void setupCarbsAndSugarListeners() {
        carbsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    carbsError.setVisibility(View.GONE);
                } else {
                    parseCarbs();
                    validateCarbs();
                    validateEnergy();
                }
            }
        });

        carbsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    carbsEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        carbsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A carbs change re-parses sugar too, because the carbs-versus-sugar rule in
                // validateSugar needs both values current.
                if (carbsEditText.getText().toString().length() > 0 && !carbsEditText.getText().toString().isEmpty()) {
                    parseCarbs();
                    validateCarbs();
                    parseSugar();
                    validateSugar();
                    validateEnergy();
                } else if (carbsEditText.getText().toString().isEmpty()) {
                    carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });

        // Leaving the sugar field re-checks it against carbs and refreshes the energy check.
        sugarEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    carbsError.setVisibility(View.GONE);
                } else {
                    parseSugar();
                    validateSugar();
                    validateEnergy();
                }
            }
        });

        sugarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    sugarEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        sugarEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sugarEditText.getText().toString().length() > 0 && !sugarEditText.getText().toString().isEmpty()) {
                    parseSugar();
                    validateSugar();
                    validateEnergy();
                } else if (sugarEditText.getText().toString().isEmpty()) {
                    sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * Used by isFormValid. When the carbs field has text, only carbs is re-parsed and the sugar
     * comparison uses the last parsed sugarValue. When only sugar has text, just its 100 limit is
     * checked. Both empty counts as valid. Carbs 30 with sugar 35 returns false and paints the
     * sugar field red.
     */
    private boolean validateCarbsAndSugar() {
        if (carbsEditText.getText().toString().length() > 0 && !carbsEditText.getText().toString().isEmpty()) {
            parseCarbs();

            if (carbsValue > 100.0) {
                carbsError.setVisibility(View.VISIBLE);
                carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else if (carbsValue < sugarValue) {
                carbsError.setVisibility(View.VISIBLE);
                carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
                sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else {
                carbsError.setVisibility(View.GONE);
                carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                return true;
            }
        } else if (sugarEditText.getText().toString().length() > 0 && !sugarEditText.getText().toString().isEmpty()) {
            parseSugar();

            if (sugarValue > 100.0) {
                carbsError.setVisibility(View.VISIBLE);
                carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else {
                carbsError.setVisibility(View.GONE);
                sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The energy check depends on protein, fat, carbs and fiber, so the listeners for those fields
     * also call validateEnergy. The listeners here cover changes to energy itself.
     */
    private void setupEnergyListeners() {
        energyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    energyError.setVisibility(View.GONE);
                } else {
                    parseEnergy();
                    validateEnergy();
                }
            }
        });

        energyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    energyEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        energyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (energyEditText.getText().toString().length() > 0 && !energyEditText.getText().toString().isEmpty()) {
                    parseEnergy();
                    validateEnergy();
                } else if (energyEditText.getText().toString().isEmpty()) {
                    energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * A fat change re-parses saturated fat as well, so the fat-versus-saturated-fat rule compares
     * current values. Both fields share fatError.
     */
    private void setupFatListeners() {
        fatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    fatError.setVisibility(View.GONE);
                    fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                } else {
                    parseFat();
                    validateFat();
                    validateEnergy();
                }
            }
        });

        fatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    fatEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        fatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fatEditText.getText().toString().length() > 0 && !fatEditText.getText().toString().isEmpty()) {
                    parseFat();
                    validateFat();
                    parseSaturatedFat();
                    validateSaturatedFat();
                    validateEnergy();
                } else if (fatEditText.getText().toString().isEmpty()) {
                    fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });

        satFatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    fatError.setVisibility(View.GONE);
                } else {
                    parseSaturatedFat();
                    validateSaturatedFat();
                    validateEnergy();
                }
            }
        });

        satFatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    satFatEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        satFatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (satFatEditText.getText().toString().length() > 0 && !satFatEditText.getText().toString().isEmpty()) {
                    parseSaturatedFat();
                    validateSaturatedFat();
                    validateEnergy();
                } else if (satFatEditText.getText().toString().isEmpty()) {
                    satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * Used by isFormValid. With fat text, only fat is re-parsed, and it is compared against the
     * last parsed saturatedFatValue; for example, fat 3 with saturated fat 4 returns false. With
     * only saturated fat text, just its 100 limit applies. Both fields empty returns true.
     */
    private boolean isFatFieldsValid() {
        if (fatEditText.getText().toString().length() > 0 && !fatEditText.getText().toString().isEmpty()) {
            parseFat();
            if (fatValue > 100.0) {
                if (fatEditText.getText().toString().isEmpty()) {
                    fatError.setVisibility(View.GONE);
                    fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    return true;
                }
                fatError.setVisibility(View.VISIBLE);
                fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
                fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else if (fatValue < saturatedFatValue) {
                fatError.setVisibility(View.VISIBLE);
                fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
                satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else {
                fatError.setVisibility(View.GONE);
                fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                return true;
            }
        }  else if (satFatEditText.getText().toString().length() > 0 && !satFatEditText.getText().toString().isEmpty()) {
            parseSaturatedFat();
            if (saturatedFatValue > 100.0) {
                fatError.setVisibility(View.VISIBLE);
                fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
                satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
                return false;
            } else {
                fatError.setVisibility(View.GONE);
                satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Fiber contributes to the energy estimate at weight 2, so each fiber change or focus loss
     * re-runs validateEnergy.
     */
    private void setupFiberListeners() {
        fiberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    fiberEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    fiberError.setVisibility(View.GONE);
                } else {
                    parseFiber();
                    validateFiber();
                    validateEnergy();
                }
            }
        });

        fiberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    fiberEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        fiberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fiberEditText.getText().toString().length() > 0 && !fiberEditText.getText().toString().isEmpty()) {
                    parseFiber();
                    validateFiber();
                    validateEnergy();
                } else if (fiberEditText.getText().toString().isEmpty()) {
                    fiberEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * Protein counts at weight 4.1 in the energy estimate, so protein changes re-run
     * validateEnergy as well as the range check.
     */
    private void setupProteinListeners() {
        proteinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    proteinError.setVisibility(View.GONE);
                } else {
                    parseProtein();
                    validateProtein();
                    validateEnergy();
                }
            }
        });

        proteinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    proteinEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        proteinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (proteinEditText.getText().toString().length() > 0 && !proteinEditText.getText().toString().isEmpty()) {
                    parseProtein();
                    validateProtein();
                    validateEnergy();
                } else if (proteinEditText.getText().toString().isEmpty()) {
                    proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                }
            }
        });
    }

    /**
     * Salt and sodium constrain each other, so every listener on either field parses and validates
     * both values instead of only its own.
     */
    private void setupSaltSodiumListeners() {
        saltEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    saltError.setVisibility(View.GONE);
                } else {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                }
            }
        });

        saltEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    // Before leaving the field, an empty salt field is reset to the neutral
                    // background so it does not keep an earlier error or success colour.
                    if (saltEditText.getText() != null) {
                        if (saltEditText.getText().toString().isEmpty()) {
                            saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                        }
                    }
                    saltEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        saltEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (saltEditText.getText().toString().length() > 0 && !saltEditText.getText().toString().isEmpty()) {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                } else if (saltEditText.getText().toString().isEmpty()) {
                    saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    parseSodium();
                    validateSodium();
                }
            }
        });

        sodiumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    saltError.setVisibility(View.GONE);
                } else {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                }
            }
        });

        sodiumEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    sodiumEditText.clearFocus();
                    if (sodiumEditText.getText() != null) {
                        if (sodiumEditText.getText().toString().isEmpty()) {
                            sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                        }
                    }
                    sodiumEditText.clearFocus();
                    updateSaveState(false);
                }
                return false;
            }
        });

        sodiumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sodiumEditText.getText().toString().length() > 0 && !sodiumEditText.getText().toString().isEmpty()) {
                    parseSalt();
                    validateSalt();
                    parseSodium();
                    validateSodium();
                } else if (sodiumEditText.getText().toString().isEmpty()) {
                    // parseSodium is skipped for empty text, so sodiumValue is zeroed here.
                    // Without this, the salt check would still compare against the sodium that was
                    // just deleted.
                    sodiumValue = 0;
                    sodiumEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                    sodiumError.setVisibility(View.GONE);
                    parseSalt();
                    validateSalt();
                }
            }
        });
    }

    /**
     * Used by isFormValid. Salt text takes precedence and is checked with the stored sodiumValue.
     * Sodium is checked on its own only when salt is empty. Both empty counts as valid.
     */
    private boolean isSaltSodiumValid() {
        if (saltEditText.getText().toString().length() > 0 && !saltEditText.getText().toString().isEmpty()) {
            parseSalt();
            return isSaltValid();
        } else if (sodiumEditText.getText().toString().length() > 0 && !sodiumEditText.getText().toString().isEmpty()) {
            parseSodium();
            return isSodiumValid();
        } else {
            return true;
        }
    }

    /**
     * Records the save with both analytics calls. labels here is the list's string form that
     * submitProduct sets just before, e.g. "[Bio, Vegan]".
     */
    private void trackSave() {
        analytics.trackSave("ocr_save", this.productName, this.brand, this.labels,
                getApplicationContext());

        app.logEventWithThreeParams("ocr_save", "ocr_prod_name", this.productName, "ocr_prod_label",
                this.labels, "ocr_prod_brand", this.brand);
    }

    /**
     * With recognised ingredients, it opens the editor for them. Otherwise it opens the camera for
     * the ingredients photo only. Both screens receive the draft extras.
     */
    private void openIngredientsEditor() {
        if (ingredients != null && !ingredients.isEmpty()) {
            Intent editRec = new Intent(this, EditRecognisedIngredientsActivity.class);
            putProductExtras(editRec);
            startActivity(editRec);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            putProductExtras(intent);
            intent.putExtra("TAKE_FRONT_PHOTO", false);
            intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
            startActivity(intent);
        }
    }

    private void focusBrandInput() {
        brandEditText.requestFocus();
        openBrandSearch();
    }

    /**
     * At the limit, it shows the limit error and makes both add controls unclickable instead of
     * opening the search. removeLabel makes them clickable again.
     */
    private void onAddLabelClicked() {
        if (labelCount == MAX_LABELS) {
            labelLimitError.setVisibility(View.VISIBLE);
            addLabelPlusIcon.setClickable(false);
            addLabelText.setClickable(false);
        } else {
            openLabelsSearch();
        }
    }

    /**
     * Carbs, fat, salt and protein per 100 units cannot add up to more than 100. For example, 60 +
     * 30 + 5 + 10 = 105 shows the total error and paints every non-empty one of those four fields
     * red. When the total is within range, each field's own validator runs again to restore its
     * individual colour.
     */
    private boolean validateNutritionTotal() {
        double totalValue = carbsValue + fatValue + saltValue + proteinValue;
        if (totalValue > 100.0) {
            totalSumError.setVisibility(View.VISIBLE);
            if (!saltEditText.getText().toString().isEmpty()) {
                saltEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
            if (!carbsEditText.getText().toString().isEmpty()) {
                carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
            if (!proteinEditText.getText().toString().isEmpty()) {
                proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
            if (!fatEditText.getText().toString().isEmpty()) {
                fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
            return false;
        } else {
            totalSumError.setVisibility(View.GONE);
            validateSalt();
            validateFat();
            validateCarbs();
            validateProtein();
            return true;
        }
    }

    /**
     * Focuses the name field and gives its row a blue-bordered style right away. The focus
     * listener then applies the editing style.
     */
    private void focusNameInput() {
        nameEditText.requestFocus();
        nameLayout.setBackground(getDrawable(R.drawable.ocr_add_prod_name_gray_oval_blue_border));
    }

    /**
     * Adds a tappable chip for the label and lays out all chips again. The limit error is hidden
     * first, even when the label turns out to be a duplicate.
     */
    private void addLabel(String label) {
        labelLimitError.setVisibility(View.GONE);
        // Duplicates are skipped by exact, case-sensitive equality, so "Bio" and "bio" become two
        // chips.
        if (labelNames.contains(label)) {
            return;
        }
        TextView newLabelText = new TextView(this);
        newLabelText.setText(label);
        // The id lets layoutLabelViews refer to this chip in RelativeLayout rules and lets
        // indexOfLabel find it when removeLabel is called.
        newLabelText.setId(randomId());
        newLabelText.setTextColor(Color.WHITE);
        newLabelText.setGravity(Gravity.CENTER);
        newLabelText.setBackground(getDrawable(R.drawable.confirm_btn_oval_blue));
        newLabelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        newLabelText.setPaddingRelative(14, 14, 14, 14);
        if (labelNames != null)
            this.labelNames.add(label);
        if (labelViews != null)
            labelViews.add(newLabelText);
        newLabelText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // open labels dialog
                                FragmentManager fm = getSupportFragmentManager();
                                labelOptionsDialog = new LabelOptionsDialog(ProductNotFoundActivity.this, (TextView) view);
                                labelOptionsDialog.show(fm, "");
                            }
                        }
        );
        newLabelListLayout.addView(newLabelText);

        if (!labelViews.isEmpty()) {
            // The layout is deferred with post so it runs on a later main-thread pass after the
            // new chip is added, when measured widths can be read.
            newLabelListLayout.post(new Runnable() {
                @Override
                public void run() {
                    layoutLabelViews(newLabelListLayout);
                }
            });
        }

        // Reaching the limit greys the add text and swaps in the grey plus icon. Clickability is
        // removed only by onAddLabelClicked or onActivityResult when the user tries again.
        labelCount++;
        if (labelCount == MAX_LABELS) {
            addLabelText.setTextColor(Color.parseColor("#AFB6B9"));
            addLabelPlusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.grey_plus));
        }
    }

    /**
     * Returns silently, without any message, if the front photo, the ingredients or the name is
     * missing. The name check uses the field value set by updateSaveState before it is refreshed
     * from the text box on the next line.
     */
    private void submitProduct() {
        if (frontImageUri == null || ingredients == null || ingredients.isEmpty()) {
            return;
        }

        if (productName == null || productName.isEmpty()) {
            return;
        }
        productName = nameEditText.getText().toString();

        // Ingredients are split on comma, period, middle dot and colon. "Water, sugar. salt" gives
        // ["Water", " sugar", " salt"]: spaces are kept and trailing empty pieces are dropped by
        // String.split.
        String[] ingredientsArray = ingredients.split("[,.·:]");
        if (ingredientsArray.length == 0) {
            return;
        }

        // A brand typed or chosen on screen replaces the one from the intent. An empty field keeps
        // the earlier brand.
        if (brandEditText.getText() != null) {
            if (!brandEditText.getText().toString().isEmpty()) {
                brand = brandEditText.getText().toString();
            }
        }
        JSONArray ingredientsJson = null;
        try {
            ingredientsJson = new JSONArray(ingredientsArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // labelsJson stays null when there are no labels, and putOpt below then leaves the
        // "labels" key out entirely.
        List<String> labelsCpy = new ArrayList<String>(labelNames);
        JSONArray labelsJson = null;
        if (!labelsCpy.isEmpty()) {
            labelsJson = new JSONArray(labelsCpy);
        }

        labels = labelsCpy.toString();
        trackSave();

        JSONObject product = new JSONObject();
        try {
            product.put("name", productName);
            // The EAN is sent as a number via Long.parseLong, not as the string it arrived as.
            product.put("ean", Long.parseLong(ean));
            product.put("ingredients", ingredientsJson);
            // putOpt omits the brand key when brand is null.
            product.putOpt("brand", brand);
            product.putOpt("labels", labelsJson);
            // Dietary flags and the nutrition table are added only for the food category, matching
            // the views bindViews binds for that category.
            if (category != null && category.equalsIgnoreCase("food")) {
                putDietaryFlags(product);
                putNutritionTable(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONObject user = new JSONObject();
        String email = getUserEmail();
        try {
            user.put("email", email);
            user.put("language", LocaleUtils.getLanguage(this));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("product", product);
            jsonObject.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The front photo is passed to the service as a file URI built from the stored URI's path.
        // A URI with no path ends the save without a message.
        Uri uri = Uri.parse(frontImageUri);
        File imageFile = uri.getPath() != null ? new File(uri.getPath()) : null;
        if (imageFile == null) return;
        Intent baseProcessorIntent = new Intent(this, OcrUploadService.class);
        baseProcessorIntent.putExtra("Product_Image", imageFile.toURI().toString());
        baseProcessorIntent.putExtra("Ocr_data", jsonObject.toString());
        baseProcessorIntent.putExtra("product_category", app.getProductCategory());
        jsonObject.toString();

        // The callbacks route outcomes as follows: failure goes to the abort dialog, rejection to
        // the retry dialog, a conflict to the 409 dialog, and success to the success screen. Only
        // the conflict and success paths delete the local front image; the failure paths keep it
        // so a retry can resend it.
        OcrUploadService.enqueue(
                app,
                baseProcessorIntent,
                new OcrUploadCallback() {
                    @Override
                    public void onFailure(String message) {
                        showAbortDialog(message);
                    }

                    @Override
                    public void onRejected(String message) {
                        showRetryDialog(message);
                    }

                    @Override
                    public void onConflict() {
                        show409Error();
                        deleteFile(imageFile);
                    }

                    @Override
                    public void onSuccess() {
                        openUploadSuccess();
                        deleteFile(imageFile);
                    }
                });

        // The overlay is created after enqueue returns. The dialog buttons use the snackbar field
        // assigned in showProcessingOverlay.
        showProcessingOverlay();
    }

    /**
     * Builds a rotated copy with bilinear filtering, then recycles the source. Callers must use
     * only the returned bitmap afterwards.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Deletes the file only if it exists. The boolean result of delete is not checked.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Reads the EXIF orientation tag and rotates the bitmap to match. A missing tag counts as
     * normal. The IOException from reading EXIF propagates to loadBitmap, which turns it into a
     * null bitmap.
     */
    private Bitmap correctOrientation(Context context, Bitmap bitmap, Uri photoUri) throws IOException {
        ExifInterface ei;
        // The InputStream constructor of ExifInterface needs API 24 or later and works for content
        // URIs. Older devices read from the URI's path, which suits file URIs.
        if (Build.VERSION.SDK_INT > 23) {
            try (InputStream inputStream = context.getContentResolver().openInputStream(photoUri)) {
                ei = new ExifInterface(inputStream);
            }
        } else
            ei = new ExifInterface(photoUri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Bitmap rotatedBitmap = null;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = rotateBitmap(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = rotateBitmap(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = rotateBitmap(bitmap, 270);
                break;

            // Normal, flipped and unknown orientations return the input bitmap unchanged.
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotatedBitmap = bitmap;
        }
        return rotatedBitmap;
    }

    /**
     * Gluten free writes gluten_code 0, lactose free writes lactose_code 0, and gluten traces
     * writes gluten_code 2. Traces is written last, so when both gluten options are on, the
     * payload carries 2. Flags that are off are left out.
     */
    private void putDietaryFlags(JSONObject jsonObject) {
        try {
            if (glutenFreeSelected) {
                jsonObject.put("gluten_code", 0);
            }
            if (lactoseSelected) {
                jsonObject.put("lactose_code", 0);
            }
            if (glutenTracesSelected) {
                jsonObject.put("gluten_code", 2);
            }
        } catch (JSONException jsonException) {
            String localizedMessage = jsonException.getLocalizedMessage();
        }
    }

    /**
     * Only fields with text are written, using their last parsed values. Keys are the JSON names
     * shown, and alcohol is sent together with its unit.
     */
    private void putNutritionTable(JSONObject jsonObject) {
        JSONObject nutritionJsonValues = new JSONObject();
        try {
            if (!alcoholEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("alcohol", alcoholValue);
                nutritionJsonValues.put("alcohol_unit", alcoholUnitSymbol);
            }
            if (!energyEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("calories", energyValue);
            }
            if (!carbsEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("carbohydrate", carbsValue);
            }
            if (!fatEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("fat", fatValue);
            }
            if (!fiberEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("fibers", fiberValue);
            }
            if (!proteinEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("protein", proteinValue);
            }
            if (!saltEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("salt", saltValue);
            }
            if (!sugarEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("sugar", sugarValue);
            }
            if (!satFatEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("saturated_fat", saturatedFatValue);
            }
            if (!sodiumEditText.getText().toString().isEmpty()) {
                nutritionJsonValues.put("sodium", sodiumValue);
            }
            // nutritionJsonValues is never null, so "nutrition_table" is always present for food,
            // as an empty object when no field was filled.
            jsonObject.putOpt("nutrition_table", nutritionJsonValues);
            String message = "Json: " + nutritionJsonValues.toString();
        } catch (JSONException jsonException) {
            String localizedMessage = jsonException.getLocalizedMessage();
        }
    }

    /**
     * Opens the brand search with an empty query and the product category. REORDER_TO_FRONT brings
     * an existing instance forward instead of stacking a new one. The result comes back to
     * onActivityResult under brandRequestCode.
     */
    private void openBrandSearch() {
        Intent intent = new Intent(this, BrandSearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        intent.putExtra("product_category", app.getProductCategory());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, brandRequestCode);
        overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
    }

    /**
     * Missing extras become null. The keys must match those written by putProductExtras, so the
     * screens this one opens can send the draft back.
     */
    private void readIntentExtras(Intent intent) {
        ean = intent.getStringExtra("productEAN");
        productName = intent.getStringExtra("PRODUCT_NAME");
        brand = intent.getStringExtra("PRODUCT_BRAND");
        ingredients = intent.getStringExtra("PRODUCT_INGREDIENTS");
        frontImageUri = intent.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        labels = intent.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
        ingredientsImageUri = intent.getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");
    }

    /**
     * Covers the screen with an indefinite snackbar that holds the loading overlay while the
     * upload runs. Margins and padding are zeroed and the inflated view is added with
     * MATCH_PARENT, so the overlay fills the snackbar's area.
     */
    private void showProcessingOverlay() {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams layoutParams;
        int navHeight = getNavigationBarHeight(getApplicationContext());

        snackbar = Snackbar.make(findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarLayout;
        snackbarLayout = (Snackbar.SnackbarLayout) snackbar.C();

        layoutParams = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        snackbarLayout.setLayoutParams(layoutParams);
        snackbarLayout.setPadding(0, 0, 0, 0);

        snackbarLayout.setLayoutParams(layoutParams);

        View snackView = getLayoutInflater().inflate(R.layout.ocr_hold_minute_overlay, null);
        DotLoadingIndicatorBlue dotLoadingIndicatorBlue = (DotLoadingIndicatorBlue) snackView.findViewById(R.id.loading_indicator);
        dotLoadingIndicatorBlue.start();

        snackbarLayout.addView(snackView, lparams);
        snackbar.C().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));
        snackbar.p(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
            }

            // The translucent background is applied again once the snackbar is shown.
            @Override
            public void onShown(Snackbar transientBottomBar) {
                transientBottomBar.C().setBackgroundColor(getResources().getColor(R.color.screen_background_dark_transparent));
            }
        });
        dotLoadingIndicatorBlue.start();
        snackbar.P();
    }

    /**
     * Writes the whole draft under the same keys readIntentExtras reads. Every screen opened from
     * here gets this, so the draft can return through onNewIntent.
     */
    private void putProductExtras(Intent intent) {
        intent.putExtra("productEAN", ean);
        intent.putExtra("PRODUCT_NAME", productName);
        intent.putExtra("PRODUCT_BRAND", brand);
        intent.putExtra("PRODUCT_INGREDIENTS", ingredients);
        intent.putExtra("PRODUCT_FRONT_IMAGE_URI", frontImageUri);
        intent.putExtra("PRODUCT_LABELS_AND_CERTIFICATE", labels);
        intent.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", ingredientsImageUri);
    }

    /**
     * Opens the label search with an empty query. The chosen label returns to onActivityResult
     * under labelRequestCode.
     */
    private void openLabelsSearch() {
        Intent intent = new Intent(this, LabelsSearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        startActivityForResult(intent, labelRequestCode);
        overridePendingTransition(R.anim.fade_in_scan, R.anim.fade_out_scan);
    }

    /**
     * Same parsing rule as parseProtein. The number is interpreted in whichever unit the switch
     * currently shows.
     */
    private void parseAlcohol() {
        try {
            String alcoholEditTextString = alcoholEditText.getText().toString();
            if (alcoholEditTextString.contains(",")) {
                alcoholValue = Double.parseDouble(alcoholEditText.getText().toString().replace(",", "."));
            } else {
                alcoholValue = Double.parseDouble(alcoholEditTextString);
            }
        } catch (NumberFormatException nfe) {
            alcoholValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Only the 100 limit applies, whether the unit is "g" or "%". The error text itself is set by
     * the switch handler, not here.
     */
    private void validateAlcohol() {
        if (alcoholValue > 100.0) {
            alcoholError.setVisibility(View.VISIBLE);
            alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (alcoholEditText.getText().toString().isEmpty()){
            alcoholError.setVisibility(View.GONE);
            alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            alcoholError.setVisibility(View.GONE);
            alcoholEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Same parsing rule as parseProtein. carbsValue feeds the sugar comparison, the energy
     * estimate and the nutrition total.
     */
    private void parseCarbs() {
        try {
            String carbsEditTextString = carbsEditText.getText().toString();
            if (carbsEditTextString.contains(",")) {
                carbsValue = Double.parseDouble(carbsEditText.getText().toString().replace(",", "."));
            } else {
                carbsValue = Double.parseDouble(carbsEditTextString);
            }

        } catch (NumberFormatException nfe) {
            carbsValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Over 100 is a range error unless the field is empty. Carbs below sugar flags the sugar
     * field. A non-empty, valid carbs field is marked correct. An empty field within range leaves
     * its background as it is.
     */
    private void validateCarbs() {
        if (carbsValue > 100.0) {
            if (carbsEditText.getText().toString().isEmpty()) {
                carbsError.setVisibility(View.GONE);
                carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
            } else {
                carbsError.setVisibility(View.VISIBLE);
                carbsError.setText(getResources().getString(R.string.ocr_nutrition_error));
                carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
        } else if (carbsValue < sugarValue) {
            carbsError.setVisibility(View.VISIBLE);
            carbsError.setText(getResources().getString(R.string.ocr_nutrition_carbs_value_error));
            sugarEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (!carbsEditText.getText().toString().isEmpty()){
            carbsError.setVisibility(View.GONE);
            carbsEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Same parsing rule as parseProtein. energyValue is the stated figure that validateEnergy
     * checks the weighted nutrient sum against.
     */
    private void parseEnergy() {
        try {
            String energyEditTextString = energyEditText.getText().toString();
            if (energyEditTextString.contains(",")) {
                energyValue = Double.parseDouble(energyEditText.getText().toString().replace(",", "."));
            } else {
                energyValue = Double.parseDouble(energyEditTextString);
            }
        } catch (NumberFormatException nfe) {
            energyValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Energy must be at most 1000 and must not be empty. After that, protein×4.1 + fat×9.1 +
     * carbs×4.1 + fiber×2 must lie between half and double the stated energy. For example, protein
     * 10, fat 10, carbs 50 and fiber 5 give 41 + 91 + 205 + 10 = 347. Energy 350 passes. Energy
     * 150 fails as too small because 347 > 300. Energy 800 fails as too large because 347 < 400.
     */
    private void validateEnergy() {
        if (energyValue > 1000.0) {
            energyError.setVisibility(View.VISIBLE);
            energyError.setText(getResources().getString(R.string.ocr_energy_nutrition_error));
            energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (energyEditText.getText().toString().isEmpty()) {
            energyError.setVisibility(View.VISIBLE);
            energyError.setText(getResources().getString(R.string.ocr_energy_value_empty_error));
            energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if ((proteinValue * 4.1) + (fatValue * 9.1) + (carbsValue * 4.1) + (fiberValue * 2) > (energyValue * 2)){
            energyError.setText(getResources().getString(R.string.ocr_energy_value_too_small_error));
            energyError.setVisibility(View.VISIBLE);
            energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if ((proteinValue * 4.1) + (fatValue * 9.1) + (carbsValue * 4.1) + (fiberValue * 2) < (energyValue * 0.5)){
            energyError.setText(getResources().getString(R.string.ocr_energy_value_too_large_error));
            energyError.setVisibility(View.VISIBLE);
            energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else {
            energyError.setVisibility(View.GONE);
            energyEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Same parsing rule as parseProtein. fatValue feeds the saturated fat comparison, the energy
     * estimate and the nutrition total.
     */
    private void parseFat() {
        try {
            String fatEditTextString = fatEditText.getText().toString();
            if (fatEditTextString.contains(",")) {
                fatValue = Double.parseDouble(fatEditText.getText().toString().replace(",", "."));
            } else {
                fatValue = Double.parseDouble(fatEditTextString);
            }
        } catch (NumberFormatException nfe) {
            fatValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Over 100 with an empty field resets fatValue to 0 and shows neutral. Over 100 with text
     * shows the range error. Fat below saturated fat flags the saturated fat field. Otherwise
     * non-empty text is marked correct.
     */
    private void validateFat() {
        if (fatValue > 100.0) {
            if (fatEditText.getText().toString().isEmpty()) {
                fatError.setVisibility(View.GONE);
                fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
                fatValue = 0;
            } else {
                fatError.setVisibility(View.VISIBLE);
                fatError.setText(getResources().getString(R.string.ocr_nutrition_error));
                fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
            }
        } else if (fatValue < saturatedFatValue) {
            fatError.setVisibility(View.VISIBLE);
            fatError.setText(getResources().getString(R.string.ocr_nutrition_fat_value_error));
            satFatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (!fatEditText.getText().toString().isEmpty()) {
            fatError.setVisibility(View.GONE);
            fatEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Same parsing rule as parseProtein. fiberValue is used only in the energy estimate and the
     * 100 limit.
     */
    private void parseFiber() {
        try {
            String fiberEditTextString = fiberEditText.getText().toString();
            if (fiberEditTextString.contains(",")) {
                fiberValue = Double.parseDouble(fiberEditText.getText().toString().replace(",", "."));
            } else {
                fiberValue = Double.parseDouble(fiberEditTextString);
            }
        } catch (NumberFormatException nfe) {
            fiberValue = 0.0d;
            String localizedMessage = nfe.getLocalizedMessage();
        }
    }

    /**
     * Over 100 shows fiberError with whatever text the layout gives it. Empty text is neutral and
     * any other value is marked correct.
     */
    private void validateFiber() {
        if (fiberValue > 100.0) {
            fiberError.setVisibility(View.VISIBLE);
            fiberEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (fiberEditText.getText().toString().isEmpty()){
            fiberError.setVisibility(View.GONE);
            fiberEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            fiberError.setVisibility(View.GONE);
            fiberEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Linear search by view id. It returns the position in labelViews, which is also the position
     * in labelNames, or -1 when no chip has that id.
     */
    private int indexOfLabel(int labelId) {
        for (int i = 0; i < labelViews.size(); i++) {
            if (labelViews.get(i).getId() == labelId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies only to the food category; any other category is valid. Energy, protein, fiber and
     * alcohol are checked against their stored values. The remaining checks re-parse fields and
     * recolour them. The chain stops at the first failure, so later fields keep their previous
     * colours until the earlier problem is fixed.
     */
    private boolean isFormValid() {
        if (category != null && category.equalsIgnoreCase("food")) {
            if (energyValue > 1000.0) {
                return false;
            } else if (proteinValue > 100.0) {
                return false;
            } else if (fiberValue > 100.0) {
                return false;
            } else if (alcoholValue > 100.0) {
                return false;
            } else if (!isSaltSodiumValid()) {
                return false;
            } else if (!validateCarbsAndSugar()) {
                return false;
            } else if (!isFatFieldsValid()) {
                return false;
            } else if (!validateNutritionTotal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension and returns it in pixels, or 0 when
     * the resource does not exist.
     */
    private int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Over 100 shows proteinError with its layout text. Empty text is neutral and any other value
     * is marked correct.
     */
    private void validateProtein() {
        if (proteinValue > 100.0) {
            proteinError.setVisibility(View.VISIBLE);
            proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_error));
        } else if (proteinEditText.getText().toString().isEmpty()){
            proteinError.setVisibility(View.GONE);
            proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_edit_backgrnd));
        } else {
            proteinError.setVisibility(View.GONE);
            proteinEditText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ocr_nutri_value_correct));
        }
    }

    /**
     * Takes the view id of a chip, as held by the LabelOptionsDialog that addLabel opens. It
     * dismisses that dialog first. It then removes the name and chip at the same index so both
     * lists stay aligned, and lays the remaining chips out again. An unknown id changes nothing
     * beyond the dismissal.
     */
    public void removeLabel(int labelViewId) {
        labelOptionsDialog.dismiss();
        int index = indexOfLabel(labelViewId);
        if (index >= 0) {
            if (index < labelNames.size()) {
                this.labelNames.remove(index);
            }
            if (index < labelViews.size()) {
                newLabelListLayout.removeView(labelViews.remove(index));
                if (!labelViews.isEmpty()) {
                    newLabelListLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutLabelViews(newLabelListLayout);
                        }
                    });
                }
            }
            // Any count below the limit re-enables both add controls and restores the blue colour
            // and plus icon that addLabel or onActivityResult greyed out.
            labelCount--;
            if (labelCount < MAX_LABELS) {
                labelLimitError.setVisibility(View.GONE);
                addLabelText.setTextColor(getColor(R.color.master_blue_color));
                addLabelPlusIcon.setClickable(true);
                addLabelText.setClickable(true);
                addLabelPlusIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.blue_plus));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-empty brand from the search screen is shown with the accepted style, and focus is
        // cleared. Setting the text fires the brand text watcher, which re-runs updateSaveState.
        if (requestCode == brandRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                String selectedBrand = data.getStringExtra("PRODUCT_BRAND");
                if (selectedBrand != null) {
                    if (!selectedBrand.isEmpty()) {
                        // set brand
                        brandEditText.setText(selectedBrand);
                        brandEditIcon.setVisibility(View.VISIBLE);
                        brandEditText.setTextColor(getColor(R.color.master_blue_color));
                        brandLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));
                        brandNameError.setVisibility(View.INVISIBLE);
                        brandAddIcon.setImageDrawable(getDrawable(R.drawable.done));
                        brandEditText.clearFocus();
                    }
                }

            }
        } else if (requestCode == labelRequestCode) {
            // handle label selection result
            if (resultCode == RESULT_OK && data != null) {
                // read selected label
                String selectedLabel = data.getStringExtra("PRODUCT_LABELS_AND_CERTIFICATE");
                // A non-empty label is added while under the limit. At the limit, the add controls
                // are greyed and disabled instead.
                if (selectedLabel != null) {
                    if (!selectedLabel.isEmpty()) {
                        // add the selected label unless the limit is reached
                        addLabelText.setVisibility(View.VISIBLE);
                        addLabelText.setTextColor(getColor(R.color.master_blue_color));
                        addLabelLayout.setBackground(getDrawable(R.drawable.ocr_edit_oval_white));

                        if (labelCount < MAX_LABELS) {
                            addLabel(selectedLabel);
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

    /**
     * Runs the default back handling and then moves the whole task to the background.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveTaskToBack(true);
    }

    /**
     * The order matters. Extras are read before bindViews because the binders prefill from them.
     * screenWidth is set before bindViews because bindSaveButton sizes the donut from it.
     * analytics is assigned inside bindViews, so trackEvent must come after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_not_found);
        readIntentExtras(getIntent());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        app.startOcrSession();
        bindViews();
        analytics.trackEvent("ocr_empty", getApplicationContext());
        app.logEventWithTwoParams("ocr_empty",
                "ean", String.valueOf(app.getCurrentEan()),
                "user_region", app.getUserRegion(LocaleUtils.getRegion(getApplicationContext())));
    }

    /**
     * Screens opened with putProductExtras can return here with an updated draft. The extras are
     * re-read and every view group is bound again. Click, focus and editor listeners replace the
     * earlier ones, but text watchers and global layout listeners are added next to those from
     * previous binds.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
        bindViews();
        updateSaveState(true);
    }

    /**
     * The name field gets focus only when the name extra is an empty string, not null, and a front
     * photo and ingredients are already present.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (productName != null && productName.isEmpty() && frontImageUri != null &&
                ingredients != null && ingredients.length() > 0) {
            // set focus on name text input
            nameEditText.requestFocus();
            nameEditText.setCursorVisible(true);
        }
    }

    /**
     * Closes the dialog opened by the most recent chip tap. labelOptionsDialog is null until a
     * chip has been tapped.
     */
    public void dismissLabelDialog() {
        labelOptionsDialog.dismiss();
    }

    /**
     * Two-state flag for the alcohol switch. ON pairs with "%" and OFF with "g".
     */
    enum SwitchState {
        ON,
        OFF
    }
}
