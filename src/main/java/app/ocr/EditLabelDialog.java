/*
 * Bottom-anchored dialog that edits the text of a label TextView belonging to
 * ProductNotFoundActivity. onCreateView copies the label's text into an EditText and enables the
 * Done button only while the text has at least two characters. Done writes the text back into the
 * label and asks the host activity to dismiss the dialog. Delete asks the activity to remove the
 * label by its view id. An instance rebuilt by the system has no label view, so it closes itself
 * in onCreate and inflates nothing.
 */
package app.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import info.codecheck.android.R;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.ui.ocr.ProductNotFoundActivity;

public class EditLabelDialog extends DialogFragment {
    /**
     * Host activity from the two-argument constructor, used for the first drawable lookup and the
     * input method service. It is null in a recreated instance.
     */
    private Activity activity;
    private EditText labelEditText;
    private Button doneButton;
    private TextView lengthErrorView;
    private ImageButton deleteButton;
    /**
     * The label being edited, which is read for the initial text and written on Done. It is null
     * when the no-argument constructor was used.
     */
    private TextView labelView;
    private CodecheckApplication application;

    /**
     * The system recreates the dialog through this constructor after the screen is rebuilt. The
     * label view it edited is gone then, so onCreate closes it.
     */
    public EditLabelDialog() {
    }

    public EditLabelDialog(ProductNotFoundActivity activity, TextView labelView) {
        this.activity = activity;
        this.labelView = labelView;
    }

    /**
     * getActivity() is null before attachment, so this only works once the fragment is attached,
     * as it is in onCreateView.
     */
    private void initApplication() {
        application = (CodecheckApplication) ((BaseActivity) getActivity()).getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismissal here makes onCreateView return no view for a recreated instance.
        if (labelView == null) {
            dismiss();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, which is why this happens
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The transparent window background and wrap-content size let the inflated layout's own
        // background define the visible shape. Bottom gravity and an always-visible soft input
        // keep the dialog above the keyboard.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setStyle(1, R.style.Codecheck_Dialog_FadeInOut);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated dialog has no label to edit, and onCreate has already closed it.
        if (labelView == null) {
            return null;
        }
        initApplication();
        View rootView = inflater.inflate(getLayoutId(), container, false);
        labelEditText = rootView.findViewById(R.id.edit_label_name);
        doneButton = rootView.findViewById(R.id.done_btn);
        lengthErrorView = rootView.findViewById(R.id.label_name_len_error_msg);
        deleteButton = rootView.findViewById(R.id.label_delete_button);
        labelEditText.setText(labelView.getText());
        // Focusing the field triggers the focus listener below, which shows the keyboard.
        labelEditText.requestFocus();
        // Prefilled text of two or more characters starts Done enabled and blue. Shorter text
        // keeps the layout's default look for the button.
        if(labelEditText.getText().toString().length() >=2 ) {
            doneButton.setClickable(true);
            doneButton.setBackground(ContextCompat.getDrawable(activity,R.drawable.ocr_done_btn_blue));
            doneButton.setTextColor(Color.WHITE);
        }


        labelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener ignores hasFocus, so the keyboard is requested on both gaining and
                // losing focus.
                InputMethodManager imm = (InputMethodManager) getHostActivity(EditLabelDialog.this).getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(getLabelEditText(EditLabelDialog.this), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // A label needs at least two characters before it can be confirmed
        labelEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "A" makes Done gray and unclickable and shows the length error,
                // and "AB" turns it blue and clickable and hides the error. Empty text matches
                // neither branch, so the button and error view keep whatever state they had
                // before.
                if(getLabelEditText(EditLabelDialog.this).getText().toString().length() >=2 ) {
                    getDoneButton(EditLabelDialog.this).setClickable(true);
                    getDoneButton(EditLabelDialog.this).setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.ocr_done_btn_blue));
                    getDoneButton(EditLabelDialog.this).setTextColor(Color.WHITE);
                    getLengthErrorView(EditLabelDialog.this).setVisibility(View.GONE);
                }else if (getLabelEditText(EditLabelDialog.this).getText().toString().length() < 2  &&
                         !getLabelEditText(EditLabelDialog.this).getText().toString().isEmpty()) {
                    getDoneButton(EditLabelDialog.this).setClickable(false);
                    getDoneButton(EditLabelDialog.this).setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.ocr_done_btn_gray));
                    getDoneButton(EditLabelDialog.this).setTextColor(Color.BLACK);
                    getLengthErrorView(EditLabelDialog.this).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length is checked again at click time, so the label changes only for text of
                // two or more characters.
                if(getLabelEditText(EditLabelDialog.this).getText()!= null && !getLabelEditText(EditLabelDialog.this).getText().toString().isEmpty() &&
                        getLabelEditText(EditLabelDialog.this).getText().toString().length() >= 2)  {

                    // The label receives the EditText's current contents before the activity is
                    // asked to close the dialog.
                    getLabelView(EditLabelDialog.this).setText(getLabelEditText(EditLabelDialog.this).getText());
                    // getActivity() is null once the fragment is detached, and in that case a
                    // click does nothing.
                    if(getActivity()!= null) {
                        ((ProductNotFoundActivity) getActivity()).dismissLabelDialog();
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the label's view id is passed, and the activity decides what removal and
                // closing involve.
                if(getActivity()!= null) {
                    ((ProductNotFoundActivity) getActivity()).removeLabel(getLabelView(EditLabelDialog.this).getId());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The wrap-content size is applied again on every start, once the dialog exists, so the
        // window fits the inflated layout.
        Dialog d = getDialog();
        if(d!=null){
            d.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Any override must return a layout with the same view ids, because onCreateView looks each of
     * them up without null checks.
     */
    public int getLayoutId(){
        return R.layout.dialog_ocr_edit_label;
    }

    /**
     * These static accessors let the anonymous listeners read the fields at event time, so they
     * see the views that onCreateView assigned.
     */
    static Activity getHostActivity(EditLabelDialog editLabelDialog) {
        return editLabelDialog.activity;
    }

    static Button getDoneButton(EditLabelDialog editLabelDialog) {
        return editLabelDialog.doneButton;
    }

    static EditText getLabelEditText(EditLabelDialog editLabelDialog) {
        return editLabelDialog.labelEditText;
    }

    static TextView getLengthErrorView(EditLabelDialog editLabelDialog) {
        return editLabelDialog.lengthErrorView;
    }

    static TextView getLabelView(EditLabelDialog editLabelDialog) {
        return editLabelDialog.labelView;
    }
}
