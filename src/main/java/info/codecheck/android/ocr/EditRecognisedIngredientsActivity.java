/*
 * Lets the user review, correct, add and remove ingredient entries, then passes them on as one
 * comma-joined string. Entries come from splitting the PRODUCT_INGREDIENTS extra or, when that is
 * null or empty and an ingredients image URI is given, from strings returned by an asynchronous
 * task run on that image. Both paths fill ingredientList, which no edit touches afterwards, and
 * copy it into the working list ingredients that every edit changes. showIngredients rebuilds one
 * chip TextView per working entry and posts a wrapping layout pass. Tapping a chip selects it and
 * opens the edit sheet, while the add sheet appends entries. Validate and retake log counts to two
 * analytics sinks and start the next screen with the product extras.
 */
package info.codecheck.android.ocr;

import android.content.Intent;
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

import info.codecheck.android.R;
import info.codecheck.android.ui.AnalyticsTracker;
import info.codecheck.android.ui.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Selection, the replacePending flag and addingMode are shared by the sheet listeners, so the
 * order in which sheets open and close decides which list entry a Done writes.
 */
public class EditRecognisedIngredientsActivity extends BaseActivity {

    /**
     * Chip views for the current working list: the chip at position i has view id 100000 + i and
     * shows ingredients.get(i). showIngredients replaces the whole list on every rebuild.
     */
    private List<TextView> ingredientViews;
    private RelativeLayout ingredientsTextLayout;
    private RelativeLayout rootView;
    /**
     * Working copy that edit, delete and add change. It stays null until recognition finishes, an
     * add is saved or onResume runs.
     */
    private List<String> ingredients;
    /**
     * Original entries, filled once by splitting or recognition. Undo copies it back into the
     * working list, which discards every edit made so far.
     */
    private final List<String> ingredientList = new ArrayList<>();
    private Button retakeButton;
    private Button validatePhotoButton;
    private Button doneButton;
    private Button doneEditButton;
    private ConstraintLayout addIngredientSheet;
    private EditText addNameInput;
    private ImageButton deleteButton;
    private ImageButton undoButton;
    private ImageButton resetButton;
    private ImageButton addButton;
    private ImageButton deleteEditButton;
    private LinearLayout editIngredientLayout;
    private LinearLayout addIngredientLayout;
    private ConstraintLayout editIngredientSheet;
    private EditText editNameInput;

    /**
     * Chips alternate by index parity: even chips get white text on blue, odd chips dark text on
     * white (ARGB values).
     */
    private int[] backgroundColors = { 0xFF3399FF, 0xFFFFFFFF };
    private int[] textColors = { 0xFFFFFFFF, 0xFF444770 };
    /**
     * Index of the tapped chip, or -1 for none. clearSelection does not reset it, so saveEdit and
     * removeSelected still act on it after the highlight is cleared.
     */
    private int selectedIndex = -1;
    /**
     * Colours the selected chip had before it was highlighted, restored by clearSelection.
     */
    private int defaultBackgroundColor;
    private int defaultTextColor;
    /**
     * Set by delete and undo so that the next Done skips saveEdit and does not write the field
     * back over the list. Cleared when the edit sheet opens for a chip.
     */
    private boolean replacePending = false;
    /**
     * True while the add sheet is open. It decides whether a touch on the root closes the add
     * sheet or the edit sheet.
     */
    private boolean addingMode = false;

    private AnalyticsTracker tracker;

    /**
     * Size of ingredientList once it is filled, including empty entries, reported on validate and
     * retake.
     */
    private int recognisedCount;
    private int addedCount = 0;
    private int editedCount = 0;

    private String productEan;
    private String productName;
    private String productBrand;
    private String productIngredients;
    private String productFrontImageUri;
    private String productIngredientsImageUri;
    /**
     * Set in every onStart, so the dwell time reported on validate counts from the latest start,
     * for example after returning from the camera.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_recognised_ingredients);

        Intent intent = getIntent();
        // Must run before the split below, which reads productIngredients.
        readProductExtras(intent);

        addIngredientSheet = findViewById(R.id.bottom_sheet_ingredient_add);
        deleteButton = addIngredientSheet.findViewById(R.id.delete_button);
        resetButton = addIngredientSheet.findViewById(R.id.reset_button);
        addNameInput = findViewById(R.id.ingr_name_add);
        doneEditButton = findViewById(R.id.done_edit_btn);

        editIngredientSheet = findViewById(R.id.bottom_sheet_ingredient_edit);
        deleteEditButton = editIngredientSheet.findViewById(R.id.delete_button_edit_ingr);
        undoButton = editIngredientSheet.findViewById(R.id.undo_button);
        editNameInput = editIngredientSheet.findViewById(R.id.ingr_name_edit);

        editIngredientLayout = editIngredientSheet.findViewById(R.id.edit_ingr_layout);
        addIngredientLayout = addIngredientSheet.findViewById(R.id.add_ingr_layout);

        addButton = findViewById(R.id.add_button);

        ingredientsTextLayout = findViewById(R.id.ingredients_text_layout);
        retakeButton = findViewById(R.id.retake_btn);
        validatePhotoButton = findViewById(R.id.validate_photo_btn);

        doneButton = findViewById(R.id.done_btn);

        rootView = findViewById(R.id.root_view);

        tracker = AnalyticsTracker.getInstance();

        // Listeners need every view field above, so all lookups must come first.
        setupListeners();

        if(productIngredients != null && !productIngredients.isEmpty()) {
            // Splits on comma, period or middle dot. Trailing empty pieces are dropped, so "a,b."
            // gives "a" and "b". Empty middle pieces, as in "a,,b", stay as empty entries.
            // A period between two digits, as in "2.5%", is a decimal point and does not split.
            String[] allIngredients = productIngredients.split("[,·]|\\.(?!\\d)|(?<!\\d)\\.");

            for (String ing : allIngredients) {
                ingredientList.add(ing.trim());
            }

            // Example: "salt, sugar." splits into "salt" and "sugar", so recognisedCount is 2.
            recognisedCount = ingredientList.size();

            ingredients = new ArrayList<>(ingredientList);
            // onResume runs after onCreate and calls showIngredients again with the same list, so
            // the chips are built twice on first start.
            showIngredients(ingredients);
        } else if (productIngredientsImageUri != null) {
            // The task finishes later, so until then onResume shows a copy of the still-empty
            // ingredientList.
            runTextRecognition();
        }
    }

    private void runTextRecognition() {
        // image metadata: 480x360, format 17
        com.google.firebase.ml.vision.e.b_2.a_2 metadataBuilder = new com.google.firebase.ml.vision.e.b_2.a_2();
        metadataBuilder.e(480);
        metadataBuilder.c(360);
        metadataBuilder.b(17);
        metadataBuilder.a();

        com.google.firebase.ml.vision.e.a_2 image = null;

        try {
            // If opening the URI throws IOException, the trace is printed and image stays null. It
            // is still passed to the call below, where the surrounding catch prints any exception
            // thrown while the task is started.
            image = com.google.firebase.ml.vision.e.a_2.a(getApplicationContext(), Uri.parse(productIngredientsImageUri));
        } catch (IOException e) {
            e.printStackTrace();
        }

        com.google.firebase.ml.vision.j.c_2 textRecognizer = com.google.firebase.ml.vision.a_2.a().c();

        try {
            textRecognizer.d(image)
                    .addOnSuccessListener(new OnSuccessListener<com.google.firebase.ml.vision.j.b_2>() {
                                              @Override
                                              public void onSuccess(com.google.firebase.ml.vision.j.b_2 visionText) {
                                                  for (com.google.firebase.ml.vision.j.b_2.d_2 block : visionText.a()) {
                                                      // Strings containing a comma are treated as lists,
                                                      // and any other string is split into single words.
                                                      String line = block.d();
                                                      if (line.contains(",")) {
                                                          // Newlines become spaces, then the text splits on
                                                          // comma, period, middle dot or colon. Unlike the
                                                          // extra path, a period between digits splits here
                                                          // too, so "2.5%" gives "2" and "5%". Example:
                                                          // "Ingredients: salt, sugar" gives "Ingredients", "
                                                          // salt" and " sugar", and the first is dropped by
                                                          // the case-insensitive check.
                                                          String[] lines = line.replaceAll("\\n", " ").split("[,.·:]");
                                                          for (String l : lines) {
                                                              if (!l.equalsIgnoreCase("ingredients"))
                                                                  ingredientList.add(l.trim());
                                                          }
                                                      } else {
                                                          // The character class matches a single whitespace
                                                          // character or a plus sign. Each one splits, so two
                                                          // spaces in a row produce an empty entry.
                                                          String[] words = line.split("[\\s+]");
                                                          for (String word : words) {
                                                              if (!word.equalsIgnoreCase("ingredients"))
                                                                  ingredientList.add(word.trim());
                                                          }
                                                      }
                                                  }

                                                  // Entries are appended to whatever ingredientList
                                                  // already holds, and the count covers every piece
                                                  // kept, including empty ones.
                                                  recognisedCount = ingredientList.size();

                                                  // The fresh copy replaces the working list, so
                                                  // entries added or edited before the result arrived
                                                  // are dropped.
                                                  ingredients = new ArrayList<>(ingredientList);
                                                  showIngredients(ingredients);
                                              }
                                          }
                    )
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners() {

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so views under the root still
                // receive it.
                if (addingMode) {
                    hideAddSheet(v);
                } else {
                    clearSelection();
                    hideEditSheet(v);
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the sheet opens so that a later root touch closes the add sheet and
                // not the edit sheet.
                addingMode = true;
                showAddSheet();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add sheet's delete button only closes the sheet. hideAddSheet also clears
                // the typed name.
                hideAddSheet(v);
            }
        });

        deleteEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: deleting index 1 of [a, b, c] leaves [a, c] with selectedIndex still 1.
                // Without the flag, the next Done would write the cleared field over c.
                replacePending = true;
                if (editNameInput.getText() != null) {
                    editNameInput.getText().clear();
                    hideEditSheet(v);
                }

                // Runs after the sheet is hidden and rebuilds the chips with the entry gone.
                removeSelected();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replacePending = true;
                // The field gets the selected chip's current text, read before the rebuild below
                // replaces the chips.
                editNameInput.setText(ingredientViews.get(selectedIndex).getText().toString());
                // Restores the original entries, so every edit, add and delete is undone, not only
                // the selected entry. The selectedIndex chip must exist here.
                ingredients = new ArrayList<>(ingredientList);
                showIngredients(ingredients);
            }
        });

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracker != null) {
                    HashMap<String, Object> props = new HashMap<>();
                    // The same event goes to both the tracker and the app logger. The tracker copy
                    // also carries the EAN.
                    props.put("ean", app.getCurrentEan());
                    props.put("ocr_ing_recognised", recognisedCount);
                    tracker.logEvent("ocr_ing_retake", props);
                }

                app.logEventWithParam("ocr_ing_retake", "ocr_ing_recognised", recognisedCount);

                // The camera is asked for the ingredients photo only. This activity is not
                // finished and stays on the back stack.
                Intent intent = new Intent(EditRecognisedIngredientsActivity.this, CameraActivity.class);
                putProductExtras(intent);
                intent.putExtra("TAKE_FRONT_PHOTO", false);
                intent.putExtra("TAKE_INGREDIENTS_PHOTO", true);
                startActivity(intent);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNameInput.getText().clear();
            }
        });

        addNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Counts raw characters, spaces included, so "sa" keeps Done gray while "salt"
                // turns it blue. The gate only changes when the text changes.
                if (s.length() < 3) {
                    doneButton.setClickable(false);
                    doneButton.setBackground(getDrawable(R.drawable.ocr_done_btn_gray));
                    doneButton.setTextColor(getColor(R.color.black));
                }
                else {
                    doneButton.setClickable(true);
                    doneButton.setBackground(getDrawable(R.drawable.ocr_done_btn_blue));
                    doneButton.setTextColor(getColor(R.color.white_color));

                    // Once three characters are typed, the keyboard's action key also shows the
                    // Done label.
                    addNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    addNameInput.setImeActionLabel(getString(R.string.ocr_done), EditorInfo.IME_ACTION_DONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addingMode = false;
                // A non-empty name counts as added even with fewer than three characters, and
                // whitespace-only text counts as well.
                if (addNameInput.getText() != null && !addNameInput.getText().toString().isEmpty())
                    addedCount++;
                saveAddedIngredient(v);
            }
        });

        doneEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counted on every press, including presses after delete or undo where nothing is
                // saved.
                editedCount++;

                // The flag is consumed here so that the next Done, after a new chip is tapped,
                // saves again.
                if (replacePending)
                    replacePending = false;
                else {
                    saveEdit(v);
                }

                hideEditSheet(v);
            }
        });

        editNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done on the edit field follows the same save-or-skip rule as the
                // Done button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (replacePending)
                        replacePending = false;
                    else {
                        saveEdit(v);
                    }

                    hideEditSheet(v);

                    return true;
                }

                return false;
            }
        });

        validatePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long timeSpent = System.currentTimeMillis() - startTime;
                // Only a non-empty list is reported to analytics. An empty or null list is passed
                // on as an empty string without any events.
                if(ingredients != null && ingredients.size() > 0) {
                    reportValidationTracker(timeSpent);
                    reportValidationApp(timeSpent);

                    Intent intent = new Intent(EditRecognisedIngredientsActivity.this, ProductNotFoundActivity.class);

                    StringBuilder sb = new StringBuilder();
                    // Each entry is followed by a comma, so [salt, sugar] builds "salt,sugar,".
                    // Empty entries remain, so [a, "", b] gives "a,,b".
                    for (int i = 0; i < ingredients.size(); i++) {
                        sb.append(ingredients.get(i));
                        sb.append(",");
                    }

                    // Drops the last comma. The size check above guarantees at least one comma is
                    // present.
                    sb.setLength(sb.length() - 1);

                    // Stored in the field because putProductExtras reads the fields, not the list.
                    productIngredients = sb.toString();

                    putProductExtras(intent);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(EditRecognisedIngredientsActivity.this, ProductNotFoundActivity.class);
                    productIngredients = "";
                    putProductExtras(intent);
                    startActivity(intent);
                }
            }
        });

        // Empty click handlers make taps inside the sheet content count as handled.
        editIngredientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        addIngredientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void showEditSheet(int selectedIndex, String item) {
        if (selectedIndex < 0)
            return;

        // Opening the sheet for a chip clears any skip left from a delete or undo, so the next
        // Done saves the field.
        replacePending = false;
        editIngredientSheet.setVisibility(View.VISIBLE);

        editNameInput.setText(item);
        editNameInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editNameInput, InputMethodManager.SHOW_FORCED);
        }
    }

    private void saveEdit(View v) {
        // Needs a selection that is still inside the list. After a delete leaves the list empty,
        // selectedIndex is -1 and nothing is saved.
        if (selectedIndex < 0)
            return;
        if (ingredients.size() <= selectedIndex)
            return;

        // The highlight is restored before the list changes. showIngredients rebuilds the chips
        // afterwards in any case.
        clearSelection();

        ingredients.set(selectedIndex, editNameInput.getText().toString().trim());
        if (selectedIndex > ingredients.size() - 1) {
            selectedIndex = ingredients.size() - 1;
        }

        showIngredients(ingredients);
    }

    private void layoutIngredientViews(final RelativeLayout layout) {
        // Width available to chips, excluding the layout's horizontal padding. Measured widths are
        // only valid after a layout pass, which is why this runs from a posted Runnable.
        int screenWidth = layout.getMeasuredWidth() - (layout.getPaddingLeft() + layout.getPaddingRight());

        int rowWidth = 0;
        TextView lastView = ingredientViews.get(0);
        TextView firstView = null;
        for (int i = 0; i < ingredientViews.size(); i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Adds 28 for the 14-pixel margin set on each side below.
            int itemWidth = ingredientViews.get(i).getMeasuredWidth() + 28;
            if (i > 0) {
                // By default a chip sits at the end of the previous chip in the same row.
                layoutParams.addRule(RelativeLayout.END_OF, ingredientViews.get(i - 1).getId());

                rowWidth += itemWidth;

                // Wraps to a new row. The new row hangs below the first chip of the row before,
                // and lastView becomes the new row's first chip. Example: with a width of 300 and
                // chips 100 wide (128 with margins), chips 0 and 1 total 256, chip 2 would reach
                // 384, so it starts row two below chip 0 and chip 3 follows it.
                if (rowWidth > screenWidth) {
                    firstView = lastView;
                    lastView = ingredientViews.get(i);
                    rowWidth = itemWidth;
                    layoutParams.removeRule(RelativeLayout.END_OF);
                }

                // Every chip after the first wrap, not only the row starter, is placed below the
                // first chip of the previous row. Chips in the first row get no BELOW rule.
                if (firstView != null)
                    layoutParams.addRule(RelativeLayout.BELOW, firstView.getId());
            } else {
                // The first chip opens row one, and its width is never compared with the screen
                // width.
                rowWidth += itemWidth;
            }

            layoutParams.setMargins(14, 14, 14, 14);
            ingredientViews.get(i).setLayoutParams(layoutParams);
        }
    }

    private void showAddSheet() {
        addIngredientSheet.setVisibility(View.VISIBLE);
        addNameInput.requestFocus();
        // Text left from an earlier add is cleared so that the sheet opens empty.
        if (!addNameInput.getText().toString().isEmpty())
            addNameInput.getText().clear();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void saveAddedIngredient(View view) {
        addIngredientSheet.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Covers an add made before the recognition result or onResume has created the working
        // list.
        if (ingredients == null) {
            ingredients = new ArrayList<>(ingredientList);
        }

        // The entry is trimmed before it is added, so whitespace-only input becomes an empty
        // entry.
        if ((addNameInput.getText() != null) && (!addNameInput.getText().toString().isEmpty()))
            ingredients.add(addNameInput.getText().toString().trim());

        showIngredients(ingredients);
    }

    private void reportValidationTracker(long timeSpent) {
        if (tracker != null) {
            HashMap<String, Object> props = new HashMap<>();
            props.put("ean", app.getCurrentEan());
            props.put("ocr_ing_recognised", recognisedCount);
            props.put("ocr_ing_edited", editedCount);
            props.put("ocr_ing_added", addedCount);
            // Splits the milliseconds into hours, the minutes left over and the seconds left over.
            // Example: 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, formatted
            // "01h:02m:05s". Hours above 99 print more digits.
            props.put("dwell_time",  String.format("%02dh:%02dm:%02ds",
                        TimeUnit.MILLISECONDS.toHours(timeSpent),
                        TimeUnit.MILLISECONDS.toMinutes(timeSpent) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeSpent)),
                        TimeUnit.MILLISECONDS.toSeconds(timeSpent) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSpent))
                    ));

            tracker.logEvent("ocr_ing_validate", props);
        }
    }

    private void removeSelected() {
        if (this.selectedIndex < 0)
            return;
        if (ingredients.size() <= selectedIndex)
            return;

        // Later entries shift down one place, and the rebuild below gives their chips new ids that
        // match the new positions.
        ingredients.remove(selectedIndex);
        // Keeps the selection on the last entry when the last one was removed. Example: with 3
        // entries and index 2 removed, selectedIndex becomes 1. Removing the only entry sets it to
        // -1.
        if (selectedIndex > ingredients.size() - 1) {
            this.selectedIndex = ingredients.size() - 1;
        }

        showIngredients(ingredients);
    }

    private void showIngredients(List<String> items) {
        // Every call discards the old chips and their listeners. Chip state is rebuilt from the
        // list each time.
        ingredientViews = new ArrayList<>();
        ingredientsTextLayout.removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            TextView ingredientView = new TextView(EditRecognisedIngredientsActivity.this);
            // The id encodes the list position, which the listeners below turn back into an index.
            // The layout's BELOW and END_OF rules also refer to it.
            ingredientView.setId(toViewId(i));
            ingredientView.setAllCaps(false);
            ingredientView.setText(items.get(i));
            ingredientView.setBackgroundColor(backgroundColors[i % 2]);
            ingredientView.setTextColor(textColors[i % 2]);
            ingredientView.setTextSize(14);
            ingredientView.setPaddingRelative(14, 14, 14, 14);
            ingredientView.setImeActionLabel(getResources().getString(R.string.ocr_done), EditorInfo.IME_ACTION_DONE);
            ingredientView.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Added after setText, so filling the chip does not write back. Later setText calls on
            // the chip, such as the one in the click handler, store the trimmed text into the
            // working list at the chip's index.
            ingredientView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int index = toIndex(ingredientView.getId());
                    ingredients.set(index, s.toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            ingredientView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (replacePending)
                            replacePending = false;
                        else {
                            saveEdit(v);
                        }

                        hideEditSheet(v);

                        return true;
                    }

                    return false;
                }
            });

            ingredientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection();
                    // The previous chip's colours are restored first. This chip's colours are then
                    // captured before being overwritten, so clearSelection can undo the highlight.
                    selectedIndex = toIndex(ingredientView.getId());

                    captureItemColors(selectedIndex);

                    ingredientView.setBackgroundColor(getResources().getColor(R.color.ocr_edit_text_backgrnd_color));
                    // Setting the same text fires the watcher, which writes the trimmed text back
                    // into the working list.
                    ingredientView.setText(ingredientView.getText());
                    ingredientView.setTextColor(0xFFFFFFFF);

                    showEditSheet(selectedIndex, ingredientView.getText().toString());
                }
            });

            ingredientViews.add(ingredientView);
            ingredientsTextLayout.addView(ingredientView);
        }

        // The layout pass needs measured chips, so it is posted until after the next layout. With
        // no chips there is nothing to arrange, and layoutIngredientViews would otherwise read a
        // chip that does not exist.
        if (!items.isEmpty()) {
            ingredientsTextLayout.post(new Runnable() {
                @Override
                public void run() {
                    layoutIngredientViews(ingredientsTextLayout);
                }
            });
        }
    }

    private int toIndex(int viewId) {
        // Inverse of toViewId: id 100003 gives index 3.
        return viewId - 100000;
    }

    private int toViewId(int index) {
        return 100000 + index;
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(addNameInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null working list here means no result or add yet, so the current ingredientList,
        // possibly empty, is shown. An existing list keeps its edits across pauses.
        if (ingredients == null) {
            ingredients = new ArrayList<>(ingredientList);
        }

        showIngredients(ingredients);
    }

    public void clearSelection() {
        // Only colours change. selectedIndex keeps its value, and an index past the chip list is
        // ignored.
        if (selectedIndex < 0)
            return;
        if (ingredientViews.size() <= selectedIndex)
            return;

        ingredientViews.get(selectedIndex).setBackgroundColor(defaultBackgroundColor);
        ingredientViews.get(selectedIndex).setTextColor(defaultTextColor);
    }

    private void captureItemColors(int selectedIndex) {
        TextView view = ingredientViews.get(selectedIndex);
        // setBackgroundColor leaves a ColorDrawable, so chips built by showIngredients always
        // match. Otherwise the previously captured colours stay.
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) view.getBackground();
            defaultTextColor = view.getCurrentTextColor();
            defaultBackgroundColor = cd.getColor();
        }
    }

    private void reportValidationApp(long timeSpent) {
        app.logEventWithParams("ocr_ing_validate", "ocr_ing_recognised", recognisedCount,
                "ocr_ing_edited", editedCount, "ocr_ing_added", addedCount, "dwell_time",
                String.format("%02dh:%02dm:%02ds", TimeUnit.MILLISECONDS.toHours(timeSpent),
                        TimeUnit.MILLISECONDS.toMinutes(timeSpent) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeSpent)),
                        TimeUnit.MILLISECONDS.toSeconds(timeSpent) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSpent))
        ));
    }

    private void readProductExtras(final Intent intent) {
        productEan = intent.getStringExtra("productEAN");

        productName = intent.getStringExtra("PRODUCT_NAME");
        productBrand = intent.getStringExtra("PRODUCT_BRAND");
        productIngredients = intent.getStringExtra("PRODUCT_INGREDIENTS");

        productFrontImageUri = intent.getStringExtra("PRODUCT_FRONT_IMAGE_URI");
        productIngredientsImageUri = intent.getStringExtra("PRODUCT_INGREDIENTS_IMAGE_URI");
    }

    private void hideAddSheet(View view) {
        addIngredientSheet.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // The typed name is cleared only inside this branch, when the input method manager is
            // available.
            addNameInput.getText().clear();
        }
    }

    private void hideEditSheet(View view) {
        editIngredientSheet.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void putProductExtras(Intent intent) {
        intent.putExtra("productEAN", productEan);

        intent.putExtra("PRODUCT_NAME", productName);
        intent.putExtra("PRODUCT_BRAND", productBrand);
        // Holds the comma-joined list after validation, or the received value on retake.
        intent.putExtra("PRODUCT_INGREDIENTS", productIngredients);

        intent.putExtra("PRODUCT_FRONT_IMAGE_URI", productFrontImageUri);
        intent.putExtra("PRODUCT_INGREDIENTS_IMAGE_URI", productIngredientsImageUri);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the dwell-time clock on each start, including when the user returns from
        // another screen.
        startTime = System.currentTimeMillis();
    }
}
