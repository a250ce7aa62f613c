package info.codecheck.android.ui.util;

import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import info.codecheck.android.R;

/**
 * Checks a form field before it is sent: an e-mail field must hold an e-mail address, a password
 * field at least six characters, any other field some text. A field that fails shows why.
 */
public class InputValidator {

    public static boolean isValid(EditText field) {
        String text = field.getText().toString().trim();
        int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
        int error;
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) return true;
            error = R.string.input_error_email;
        } else if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            if (text.length() >= 6) return true;
            error = R.string.input_error_password;
        } else {
            if (text.length() > 0) return true;
            error = R.string.input_error_empty;
        }
        field.setError(field.getContext().getString(error));
        return false;
    }
}
