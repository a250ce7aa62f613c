/*
 * Shows a product's ingredients as a flow of tappable text chips that the user can correct before
 * the product data moves on. The list comes either from an ingredients string in the launching
 * intent, split on punctuation, or from text recognition run on the ingredients image whose URI
 * the intent carries. recognisedList keeps that first result and editedList holds what is shown
 * and finally sent. chipViews holds one view per editedList entry at the same index and is rebuilt
 * by renderChips after every change. Two bottom panels, one for adding and one for editing the
 * selected chip, share the keyboard and a few flags that decide whether a "done" action saves.
 * Validate joins the edited list with commas and forwards all product extras to
 * ProductNotFoundActivity, retake sends them back to CameraActivity, and both log counters for
 * evaluation.
 */
package info.codecheck.android.ui.ocr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;

import i8.b_2;

import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import o8.c_2;

public class EditRecognisedIngredientsActivity extends BaseActivity {

    /**
     * Result of the first split or recognition pass; edits never touch it, so the undo button can
     * rebuild editedList from it.
     */
    private final List recognisedList = new ArrayList();
    /**
     * Working copy shown as chips and sent on validate; null until onCreate, commitNewIngredient,
     * the recognition callback or onResume creates it.
     */
    private List editedList;

    /**
     * Alternating chip colour pairs picked by index parity: entry 0 for even positions, entry 1
     * for odd ones.
     */
    private int[] chipColors = {0xff3399ff, 0xffffffff};
    private int[] chipTextColors = {0xffffffff, 0xff444770};
    /**
     * Colours of the selected chip before highlighting, written by saveChipColors and restored by
     * resetSelection.
     */
    private int savedBackground, savedTextColor;
    /**
     * Views from the latest renderChips call, where position i shows editedList entry i.
     */
    private List chipViews;
    /**
     * Position of the highlighted chip in editedList and chipViews; -1 means no selection, and the
     * guards in showEditPanel, removeSelectedItem, saveEditedItem and resetSelection return early
     * on a negative value.
     */
    private int selectedIndex = -1;

    // state for slide-up panels (edit and add ingredient)
    private boolean editing = false;
    /**
     * Tells the root touch listener whether an outside tap should close the add panel, or clear
     * the chip selection and close the edit panel instead.
     */
    private boolean addPanelOpen = false;

    // metrics for evaluation
    private int addedCount = 0;
    private int editedCount = 0;
    /**
     * Number of entries after the first split or recognition pass, logged on both validate and
     * retake.
     */
    private int recognisedCount;
    /**
     * Set in every onStart, so the dwell time logged on validate counts from the latest return to
     * the foreground, not from creation.
     */
    private long startTime;

    // product data
    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String frontImageUri;
    private String ingredientsImageUri;

    // ui elements
    private RelativeLayout rootView;
    private ConstraintLayout addPanel, editPanel;
    private ImageButton deleteButton, resetButton, deleteEditButton, undoButton, addButton;
    private EditText addInput, editInput;
    private LinearLayout editIngredientLayout, addIngredientLayout;
    private RelativeLayout ingredientsLayout;
    private Button retakeButton, validateButton, doneButton, doneEditButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the layout before the findViewById calls below, which need its views to exist.
        setContentView(R.layout.edit_recognised_ingredients);

        Intent intent = getIntent();
        // Must run before anything below reads productIngredients or ingredientsImageUri.
        readProductExtras(intent);

        // get references
        addPanel = findViewById(R.id.bottom_sheet_ingredient_add);
        deleteButton = addPanel.findViewById(R.id.delete_button);
        resetButton = addPanel.findViewById(R.id.reset_button);
        addInput = findViewById(R.id.ingr_name_add);
        doneEditButton = findViewById(R.id.done_edit_btn);

        editPanel = findViewById(R.id.bottom_sheet_ingredient_edit);
        deleteEditButton = editPanel.findViewById(R.id.delete_button_edit_ingr);
        undoButton = editPanel.findViewById(R.id.undo_button);
        editInput = editPanel.findViewById(R.id.ingr_name_edit);
        editIngredientLayout = editPanel.findViewById(R.id.edit_ingr_layout);

        addIngredientLayout = addPanel.findViewById(R.id.add_ingr_layout);
        addButton = findViewById(R.id.add_button);

        ingredientsLayout = findViewById(R.id.ingredients_text_layout);

        retakeButton = findViewById(R.id.retake_btn);
        validateButton = findViewById(R.id.validate_photo_btn);

        doneButton = findViewById(R.id.done_btn);
        rootView = findViewById(R.id.root_view);

        // Needs every view reference above, since each listener is attached to one of them.
        setupListeners();

        // display ingredients
        // if the ingredients were passed in with the intent, split them into chips
        if (productIngredients != null && !productIngredients.isEmpty()) {
            // Splits on a comma, a middle dot, or a period unless that period has a digit both
            // before and after it; "Water, Salt. Oil 2.5%" gives "Water", " Salt" and " Oil 2.5%".
            // Trailing empty pieces are dropped by String.split, but two separators in a row still
            // give an empty piece.
            String[] ingredients = productIngredients.split("[,·]|\\.(?!\\d)|(?<!\\d)\\.");
            for (String i : ingredients) {
                recognisedList.add(i.trim());
            }
            // Counted before any editing, so later adds and removals do not change it.
            recognisedCount = recognisedList.size(); // for evaluation

            // A separate copy, so edits leave recognisedList intact for undo.
            editedList = new ArrayList<>(recognisedList);
            renderChips(editedList);
        }
        // otherwise, if there is an ingredients image,
        // get the ingredients from the Vision API
        else if (ingredientsImageUri != null) {
            // Recognition completes asynchronously; its callback fills the lists and renders the
            // chips later, while onResume renders whatever editedList holds by then.
            recognizeIngredients();
        }
    }

    /**
     * Keys must match those written by putProductExtras, since the same six values are passed from
     * screen to screen.
     */
    private void readProductExtras(Intent intent) {
        productEan = intent.getStringExtra("productEAN");
        productName = intent.getStringExtra("PRODUCT_NAME");
        productBrand = intent.getStringExtra("PRODUCT_BRAND");
        productIngredients = intent.getStringExtra("PRODUCT_INGREDIENTS");
        frontImageUri = intent.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        ingredientsImageUri = intent.getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");
    }

    /**
     * productIngredients holds the received string unless the validate button has replaced it with
     * the joined edited list.
     */
    private void putProductExtras(Intent intent) {
        intent.putExtra("productEAN", productEan);
        intent.putExtra("PRODUCT_NAME", productName);
        intent.putExtra("PRODUCT_BRAND", productBrand);
        intent.putExtra("PRODUCT_INGREDIENTS", productIngredients);
        intent.putExtra("PRODUCT_FRONT_IMAGE_URI", frontImageUri);
        intent.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", ingredientsImageUri);
    }

    private void setupListeners() {
        // Returns false, so the touch is not consumed here.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The add panel takes priority: an outside tap while it is open only closes it and
                // leaves any chip selection in place.
                if (addPanelOpen) { // close panel
                    dismissAddPanel(v);
                } else {
                    resetSelection();
                    dismissEditPanel(v);
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before showing, so the next outside tap closes this panel rather than the
                // edit panel.
                addPanelOpen = true;
                showAddPanel();
            }
        });

        // Discards the typed text: dismissAddPanel hides the panel and clears the field without
        // adding anything.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAddPanel(v);
            }
        });

        deleteEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set while the edit field is emptied, and cleared once the panel closes, so the
                // emptied field is not saved over another ingredient.
                editing = true;
                if (editInput.getText() != null) {
                    editInput.getText().clear();
                    dismissEditPanel(v);
                    editing = false;
                }
                // Runs after the field is cleared and uses selectedIndex as set by the last chip
                // tap; it may reset that index and re-renders the chips.
                removeSelectedItem();
            }
        });

        // put the chip's text back into the edit field and restore the recognised list
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With this flag set, the next "done" from the edit button or the keyboard only
                // clears it instead of calling saveEditedItem, so the restored list is not
                // overwritten by the field's text.
                editing = true;
                // Read before re-rendering, since renderChips replaces every chip view; this needs
                // a selected chip.
                String text = ((TextView) chipViews.get(selectedIndex)).getText().toString();
                editInput.setText(text);
                // Drops every add, edit and removal made so far.
                editedList = new ArrayList<>(recognisedList);
                renderChips(editedList);
            }
        });

        // reset button to delete text in input field
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addInput.getText().clear();
            }
        });

        addInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // only enable "done" button with at least three characters
                if(s.length() < 3) {
                    doneButton.setClickable(false);
                    doneButton.setBackground(getDrawable(R.drawable.ocr_done_btn_gray));
                    doneButton.setTextColor(getColor(R.color.black));
                }
                else {
                    // make the button tappable and style it as active
                    // set IME option to "done" on keyboard
                    doneButton.setClickable(true);
                    doneButton.setBackground(getDrawable(R.drawable.ocr_done_btn_blue));
                    doneButton.setTextColor(getColor(R.color.white_color));
                    // Only set once the threshold is reached; it stays set when the text gets
                    // shorter again.
                    addInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    addInput.setImeActionLabel(getString(R.string.ocr_done), EditorInfo.IME_ACTION_DONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add the ingredient and close add panel
                addPanelOpen = false;
                // Same trimmed-empty test as in commitNewIngredient, so addedCount only grows when
                // an ingredient is actually appended.
                boolean hasText = !addInput.getText().toString().trim().isEmpty();
                commitNewIngredient(v);
                // save metrics
                if (hasText) {
                    addedCount = addedCount + 1;
                }
            }
        });

        doneEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counted on every press, whether or not the text is saved.
                editedCount = editedCount + 1;
                // The flag set by undo or delete is consumed here, skipping the save once.
                if (editing) {
                    editing = false;
                }
                else {
                    saveEditedItem(v);
                }
                dismissEditPanel(v);
            }
        });

        // save the edit when "done" is pressed on the keyboard
        editInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true only for IME_ACTION_DONE leaves other editor actions to their
                // default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (editing) {
                        editing = false;
                    }
                    else {
                        saveEditedItem(v);
                    }
                    dismissEditPanel(v);
                    handled = true;
                }
                return handled;
            }
        });

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send metrics
                long dwellTime = System.currentTimeMillis() - startTime;
                // A null or empty edited list leads to the else branch, which forwards an empty
                // ingredients string.
                if (editedList != null && editedList.size() > 0) {
                    String dwellTimeStr = String.format("%02dh:%02dm:%02ds",
                            TimeUnit.MILLISECONDS.toHours(dwellTime),
                            TimeUnit.MILLISECONDS.toMinutes(dwellTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(dwellTime)),
                            TimeUnit.MILLISECONDS.toSeconds(dwellTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dwellTime)));
                    // Logs the raw millisecond value.
                    sendValidateEvent(dwellTime);

                    Intent nextIntent = new Intent(EditRecognisedIngredientsActivity.this, ProductNotFoundActivity.class);
                    StringBuilder ingredientsStr = new StringBuilder();
                    // Builds "a,b,c," for entries a, b and c; the loop runs at least once here, so
                    // there is always a trailing comma for setLength to cut, leaving "a,b,c".
                    for (int i = 0; i < editedList.size(); i++) {
                        ingredientsStr.append(editedList.get(i));
                        ingredientsStr.append(",");
                    }
                    // remove last comma
                    ingredientsStr.setLength(ingredientsStr.length() - 1);
                    // Overwrites the received string so putProductExtras forwards the edited list.
                    productIngredients = ingredientsStr.toString();
                    putProductExtras(nextIntent);
                    startActivity(nextIntent);
                }
                // if there are no ingredients, pass on an empty ingredients list
                else {
                    Intent nextIntent = new Intent(EditRecognisedIngredientsActivity.this, ProductNotFoundActivity.class);
                    productIngredients = "";
                    putProductExtras(nextIntent);
                    startActivity(nextIntent);
                }
            }
        });

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send metrics
                HashMap triggerData = getCodecheckApp().getConnectionParams();
                // Only the recognised count is logged; putProductExtras then sends
                // productIngredients as received, unless an earlier validate has replaced it.
                triggerData.put("ocr_ing_recognised", String.valueOf(recognisedCount));
                getCodecheckApp().logEventWithMapAndConnection("ocr_ing_retake", triggerData);

                Intent nextIntent = new Intent(EditRecognisedIngredientsActivity.this, CameraActivity.class);
                putProductExtras(nextIntent);
                // These two flags ask the camera screen for the ingredients photo only.
                nextIntent.putExtra("TAKE_FRONT_PHOTO", false);
                nextIntent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                startActivity(nextIntent);
            }
        });

        // An empty listener makes the panel's layout clickable, so taps inside it are consumed
        // there and don't reach the root view's touch listener, which would close the panel.
        editIngredientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do
            }
        });

        // Same as above, for the add panel.
        addIngredientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do
            }
        });
    }

    /**
     * Show panel for adding an ingredient. Show keyboard and set cursor to input field.
     */
    private void showAddPanel() {
        addPanel.setVisibility(View.VISIBLE);
        // Focus comes first, so showSoftInput below has a focused field to target.
        addInput.requestFocus();
        // delete whatever has previously been typed in the add panel
        if (!addInput.getText().toString().isEmpty()) {
            addInput.getText().clear();
        }

        // ensure keyboard is shown
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(addInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Dismiss the add panel, hide the keyboard and clear the input field.
     */
    private void dismissAddPanel(View v) {
        // Cleared here as well, since the delete button and the root touch reach this method
        // without going through the done button.
        addPanelOpen = false;
        addPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // hideSoftInputFromWindow takes a window token, so any view from this window serves as
            // v.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            addInput.getText().clear();
        }
    }

    /**
     * Add the new ingredient to the edited list and re-render the chips.
     * @param v view whose window token is used to hide the keyboard
     */
    private void commitNewIngredient(View v) {
        // The done button has already reset addPanelOpen before calling this.
        addPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // add new ingredient
        if (editedList == null) {
            editedList = new ArrayList<>(recognisedList);
        }
        // Blank input is not added, but the chips are still re-rendered.
        if (addInput.getText() != null && !addInput.getText().toString().trim().isEmpty()) {
            String newIngredient = addInput.getText().toString().trim();
            editedList.add(newIngredient);
        }
        renderChips(editedList);
    }

    /**
     * Show edit panel. Show keyboard and set cursor to input field for editing.
     * @param index of selected chip
     * @param text of selected chip
     */
    private void showEditPanel(int index, String text) {
        // A negative index means no chip is selected, so the panel stays hidden.
        if (index < 0) {
            return;
        }
        editPanel.setVisibility(View.VISIBLE);
        editInput.setText(text);
        editInput.requestFocus();

        // ensure keyboard is shown
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Hide the edit panel and the keyboard.
     * @param v view whose window token is used to hide the keyboard
     */
    private void dismissEditPanel(View v) {
        editPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Remove selected ingredient from edited list and re-render the chips.
     */
    private void removeSelectedItem() {

        if (selectedIndex < 0) {
            return;
        }
        // An index past the end is ignored too, keeping remove() in range. With three entries and
        // position 1 selected, the entry after it moves into position 1 and stays selected; with
        // position 2 selected the list shrinks to two and the check below clears the selection.
        if (editedList.size() <= selectedIndex) {
            return;
        }
        // remove selected ingredient and re-render chips
        editedList.remove(selectedIndex);

        // Removing the last chip leaves no chip at that position, so the selection is set to -1,
        // which later guards treat as no selection.
        if (selectedIndex > editedList.size() - 1) {
            selectedIndex = -1;
        }
        renderChips(editedList);
    }

    /**
     * Replace the selected ingredient with the text of the edit field and re-render the chips.
     */
    private void saveEditedItem(View v) {
        if (selectedIndex < 0) {
            return;
        }
        if (editedList.size() <= selectedIndex) {
            return;
        }
        // Restores the saved colours before the list is written; renderChips then recreates every
        // chip anyway.
        resetSelection();
        // Empty text is stored as an empty entry; unlike the add panel there is no length check.
        editedList.set(selectedIndex, editInput.getText().toString().trim());

        if (selectedIndex > editedList.size() - 1) {
            selectedIndex = editedList.size() - 1;
        }
        renderChips(editedList);
    }

    /**
     * Programmatically reset the state (coloring) of the selected, active chip.
     */
    public void resetSelection() {
        if (selectedIndex < 0) {
            return;
        }
        // chipViews can hold fewer views than selectedIndex expects, so the bound is checked
        // against it.
        if (chipViews.size() <= selectedIndex) {
            return;
        }
        ((TextView) chipViews.get(selectedIndex)).setBackgroundColor(savedBackground);
        ((TextView) chipViews.get(selectedIndex)).setTextColor(savedTextColor);
    }

    /**
     * Rebuilds all chips from scratch: the old views are dropped, each entry gets a fresh TextView
     * whose id encodes its position, and flow positions are computed in a posted pass once the
     * views are measured.
     */
    private void renderChips(List chipList) {
        chipViews = new ArrayList<>();
        ingredientsLayout.removeAllViews();

        for (int i = 0; i < chipList.size(); i++) {
            TextView chip = new TextView(EditRecognisedIngredientsActivity.this);
            // The id is the only link from a chip back to its list entry; it stays valid because
            // every list change re-renders all chips.
            chip.setId(chipIdFor(i));
            chip.setAllCaps(false);
            // Text is set before the watcher below is added, so creating the chip does not write
            // back into editedList.
            chip.setText((CharSequence) chipList.get(i));

            // Chips 0, 2 and 4 use the first colour pair, chips 1 and 3 the second.
            chip.setBackgroundColor(chipColors[i % 2]);
            chip.setTextColor(chipTextColors[i % 2]);

            chip.setTextSize(14);
            chip.setPaddingRelative(14,14,14,14);

            // set IME option for keyboard "done"
            chip.setImeActionLabel(getResources().getString(R.string.ocr_done), EditorInfo.IME_ACTION_DONE);
            chip.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // store correct text in edited list
            chip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires on every setText on this chip, including the one in its click handler,
                    // and stores the trimmed text at the chip's position in editedList.
                    int index = indexFromChipId(chip.getId());
                    editedList.set(index, s.toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            // Mirrors the edit field's handler: a pending undo or delete flag is consumed instead
            // of saving.
            chip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (editing) {
                            editing = false;
                        }
                        else {
                            saveEditedItem(v);
                        }
                        dismissEditPanel(v);
                        handled = true;
                    }
                    return handled;
                }
            });

            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous chip gets its colours back before selectedIndex moves to this
                    // one.
                    resetSelection();
                    selectedIndex = indexFromChipId(chip.getId());
                    // save color for reset
                    saveChipColors(selectedIndex);
                    // highlight selected ingredient
                    chip.setBackgroundColor(getResources().getColor(R.color.ocr_edit_text_backgrnd_color));
                    // Re-setting the same text fires the watcher, which writes the chip's trimmed
                    // text into editedList at its position.
                    chip.setText(chip.getText());
                    chip.setTextColor(Color.WHITE);

                    // get text of selected ingredient and set in edit view
                    String text = chip.getText().toString();
                    showEditPanel(selectedIndex, text);
                }
            });

            chipViews.add(chip);
            ingredientsLayout.addView(chip);
        }

        // layoutChips reads chipViews.get(0), so it is only posted when at least one chip exists.
        if (!chipList.isEmpty()) {
            // post layouting the flow layout into queue so that we can get measured width
            ingredientsLayout.post(new Runnable() {
                public void run() {
                    layoutChips(ingredientsLayout);
                }
            });
        }
    }

    /**
     * Layout chips so that they are all within the parent, with margins.
     * This method is called after the views are measured.
     */
    private void layoutChips(RelativeLayout parent) {
        // Width left for chips inside the parent's horizontal padding.
        int parentPadding = parent.getPaddingLeft() + parent.getPaddingRight();
        int parentWidth = parent.getMeasuredWidth() - parentPadding;

        // first chip of the row above the current one
        TextView previousChip = null;
        // first chip of the current row
        TextView lowestChip = (TextView) chipViews.get(0);
        // Running width of the current row, margins included.
        int widthTaken = 0;

        // Layout the chips in the flow list.
        for (int i = 0; i < chipViews.size(); i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // measured width plus the horizontal margins (14 + 14) set below
            int childWidth = ((TextView) chipViews.get(i)).getMeasuredWidth() + 28;

            // Chips after the first are placed to the end of the previous chip unless the row is
            // full.
            if (i > 0) {
                // Align to previous view if there is room.
                layoutParams.addRule(RelativeLayout.END_OF,
                        ((TextView) chipViews.get(i - 1)).getId());

                // Wrap if no horizontal room.
                if (widthTaken + childWidth > parentWidth) {
                    // With parent width 300 and measured widths 100, 120 and 90, the widths used
                    // are 128, 148 and 118; chip 1 fits (276), chip 2 would reach 394, so it
                    // starts a new row at 118 and goes below chip 0.
                    layoutParams.removeRule(RelativeLayout.END_OF);

                    // The row just finished becomes the row above, and its first chip is the
                    // anchor for the BELOW rule.
                    previousChip = lowestChip;
                    lowestChip = (TextView) chipViews.get(i);
                    widthTaken = childWidth;
                } else {
                    widthTaken += childWidth;
                }

                // Chips in the first row get no BELOW rule and sit at the top; every later chip,
                // wrapped or not, is placed below the first chip of the row above.
                if (previousChip != null) {
                    layoutParams.addRule(RelativeLayout.BELOW, previousChip.getId());
                }
            } else {
                // The first chip only starts the count and gets neither an END_OF nor a BELOW
                // rule.
                widthTaken += childWidth;
            }

            layoutParams.setMargins(14,14,14,14);

            // Apply layout params.
            ((TextView) (chipViews.get(i))).setLayoutParams(layoutParams);
        }
    }

    /**
     * Send validation metrics.
     * @param dwellTime time spent on this screen
     */
    private void sendValidateEvent(long dwellTime) {
        // Adds the evaluation counters to the app's connection parameters map and logs them as one
        // event.
        HashMap triggerData = getCodecheckApp().getConnectionParams();
        triggerData.put("ocr_ing_edited", String.valueOf(editedCount));
        triggerData.put("ocr_ing_added", String.valueOf(addedCount));
        triggerData.put("ocr_ing_recognised", String.valueOf(recognisedCount));
        // dwell_time goes in as a long, while the counters are stored as strings.
        triggerData.put("dwell_time", dwellTime);
        getCodecheckApp().logEventWithMapAndConnection("ocr_ing_validate", triggerData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view's token from this window works, so addInput's is used whichever panel is
            // open.
            imm.hideSoftInputFromWindow(addInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // start evaluation
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the recognition path, where onCreate does not create the list; when the intent
        // carried ingredients the list already exists and is kept, including across later resumes.
        if (editedList == null) {
            editedList = new ArrayList<>(recognisedList);
        }
        // Runs on every resume, so the chips show editedList after returning from another screen.
        renderChips(editedList);
    }

    /**
     * Use the Vision API to get the ingredients from a given image.
     */
    private void recognizeIngredients() {
        new b_2.a_2().e(480).c(360).b(17).a();

        i8.a_2 mImage;
        try {
            mImage = i8.a_2.a(getApplicationContext(), Uri.parse(ingredientsImageUri));
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure null is passed on below, and any exception thrown right away by
            // that call is caught by the outer try.
            mImage = null;
        }

        c_2 detector = FirebaseVision.getInstance().c();

        try {
            // The listeners run later, after onCreate has returned.
            detector.b(mImage)
                    .addOnSuccessListener(new OnSuccessListener<o8.b_2>() {
                        @Override
                        public void onSuccess(o8.b_2 texts) {
                            List<o8.b_2.d_2> blocks = texts.a();
                            // separate ingredients (either by comma or whitespace) and store them in list
                            for (o8.b_2.d_2 tmp : blocks) {
                                String ingredientsText = tmp.d();
                                String[] ingredients;
                                // Text containing a comma is treated as a list: line breaks become
                                // spaces, and it is split on a comma, middle dot or colon, or on a
                                // period unless that period sits between two digits.
                                if (ingredientsText.contains(",")) {
                                    ingredientsText = ingredientsText.replaceAll("\\n", " ");
                                    ingredients = ingredientsText.split("[,·:]|\\.(?!\\d)|(?<!\\d)\\.");
                                    for (String ingredient : ingredients) {
                                        // A piece equal to "ingredients", ignoring case, is
                                        // skipped; it is compared before trimming.
                                        if (!ingredient.equalsIgnoreCase("ingredients")) {
                                            recognisedList.add(ingredient.trim());
                                        }
                                    }
                                } else {
                                    // Without commas, each single whitespace character or plus
                                    // sign separates pieces, so "Water  Sugar" with two spaces
                                    // yields "Water", an empty piece and "Sugar".
                                    ingredients = ingredientsText.split("[\\s+]");
                                    for (String ingredient : ingredients) {
                                        if (!ingredient.equalsIgnoreCase("ingredients")) {
                                            recognisedList.add(ingredient.trim());
                                        }
                                    }
                                }
                            }
                            // Count, merge and render happen only after every block has been
                            // processed.
                            EditRecognisedIngredientsActivity.this.recognisedCount = recognisedList.size(); // for evaluation
                            // If onResume has created the list already, the entries are appended
                            // to whatever it holds.
                            if (editedList == null) {
                                editedList = new ArrayList<>();
                            }
                            // If editedList is empty and recognition yields three entries,
                            // editedList ends with the same three entries in order.
                            editedList.addAll(recognisedList);
                            renderChips(editedList);
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // A failure is only printed, and no entries are added.
                                    e.printStackTrace();
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int chipIdFor(int index) {
        // Position 3 gives id 100003, and indexFromChipId(100003) returns 3.
        return 100000 + index;
    }

    private int indexFromChipId(int chipId) {
        return chipId - 100000;
    }

    private void saveChipColors(int index) {
        TextView chip = (TextView) chipViews.get(index);
        // Only colours set with setBackgroundColor are read; otherwise the values saved for an
        // earlier chip stay in place.
        if (chip.getBackground() instanceof ColorDrawable) {
            ColorDrawable chipBackground = (ColorDrawable) chip.getBackground();
            savedTextColor = chip.getCurrentTextColor();
            savedBackground = chipBackground.getColor();
        }
    }
}
