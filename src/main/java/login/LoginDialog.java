package login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

import app.ui.LocaleHelper;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.Session;

/**
 * The login dialog. It offers Google sign-in, which the host activity runs through its
 * {@link GoogleLoginListener}, and a login link by e-mail (rest/auth/token-generate); MainActivity
 * completes that login when the link is opened. "Not now" closes it and the user stays anonymous.
 *
 * The constructors record where the login was asked for (source, location, product, EAN) in the
 * application, so the screen can be resumed once the login completes. The dialog itself keeps no
 * state of its own, so the FragmentManager may recreate it with the no-argument constructor.
 */
public class LoginDialog extends DialogFragment {

    private CodecheckApplication app;
    private EditText emailInput;
    private CheckBox newsletterCheckBox;
    private Button emailButton;
    private ProgressBar progress;
    private TextView statusText;

    public LoginDialog() {
    }

    /**
     * source is the screen name MainActivity resumes after an e-mail login ("Profile", "Scanner",
     * "Product_Page", "Favourites", "Category"); location is the tracking parameter ("navi", ...).
     */
    public LoginDialog(Activity activity, String source, String location) {
        app = (CodecheckApplication) activity.getApplication();
        app.setLoginSource(source);
        app.setLoginSourceTrackingParameter(location);
    }

    /**
     * The first flag is the OCR flow. The second is accepted from the scanner's profile tab and
     * not read.
     */
    public LoginDialog(Activity activity, String source, boolean ocrFlow, boolean profileRequested, String location) {
        this(activity, source, location);
        app.setOcrFlow(ocrFlow);
    }

    /**
     * Login for the OCR flow ("Ocr") of a product that was not found: the EAN is kept for
     * ProductNotFoundActivity.
     */
    public LoginDialog(Activity activity, String source, String flow, long ean) {
        this(activity, source, flow);
        app.setProductNotFoundEan(ean);
    }

    public LoginDialog(Activity activity, String source, long productId) {
        this(activity, source, productId, null);
    }

    public LoginDialog(Activity activity, String source, long productId, String location) {
        this(activity, source, location);
        app.setLoginProductId(productId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (CodecheckApplication) requireActivity().getApplication();
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        Button googleButton = view.findViewById(R.id.login_google_button);
        emailInput = view.findViewById(R.id.login_email_input);
        newsletterCheckBox = view.findViewById(R.id.login_newsletter_checkbox);
        emailButton = view.findViewById(R.id.login_email_button);
        progress = view.findViewById(R.id.login_progress);
        statusText = view.findViewById(R.id.login_email_status);
        TextView skipText = view.findViewById(R.id.login_skip);

        // Google sign-in runs in the host activity; a host without the listener offers e-mail only.
        if (getActivity() instanceof GoogleLoginListener) {
            final GoogleLoginListener listener = (GoogleLoginListener) getActivity();
            googleButton.setOnClickListener(v -> {
                dismiss();
                listener.onGoogleLoginRequested();
            });
        } else {
            googleButton.setVisibility(View.GONE);
        }

        // A link that was sent earlier and not opened yet is shown with its address.
        if (app.isEmailOnTheWay() && app.getUserEmailAddress() != null) {
            emailInput.setText(app.getUserEmailAddress());
            showStatus(getString(R.string.login_dialog_email_sent, app.getUserEmailAddress()));
        }

        emailButton.setOnClickListener(v -> requestEmailLink());
        skipText.setOnClickListener(v -> dismiss());
        return view;
    }

    private void requestEmailLink() {
        final String email = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.login_dialog_email_invalid));
            return;
        }
        final boolean newsletter = newsletterCheckBox.isChecked();
        final String language = LocaleHelper.getLanguage2(app);
        final Activity activity = requireActivity();
        emailButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        AsyncTask.execute(() -> {
            boolean sent;
            try {
                Session session = app.getSession();
                Map response = (Map) new CodecheckService(session)
                        .executeCall(session.getApi().generateToken(email, newsletter, language), true, 0);
                sent = response != null && response.containsKey("result");
            } catch (ServiceException e) {
                sent = false;
            }
            final boolean linkSent = sent;
            activity.runOnUiThread(() -> onEmailLinkResult(email, newsletter, linkSent));
        });
    }

    /**
     * Records the request in the application (MainActivity clears the flags when the link logs
     * in) and shows the outcome while the dialog is still open.
     */
    private void onEmailLinkResult(String email, boolean newsletter, boolean sent) {
        if (sent) {
            app.setUserEmailAddress(email);
            app.setNewsLetterSubscribed(newsletter);
            app.setEmailSentTime(System.currentTimeMillis());
            app.setEmailOnTheWayCount(app.getEmailOnTheWayCount() + 1);
            app.setEmailOnTheWayFlags(true);
        } else {
            app.setEmailOnTheWayError(true);
        }
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        emailButton.setEnabled(true);
        showStatus(sent ? getString(R.string.login_dialog_email_sent, email)
                : getString(R.string.login_dialog_email_error));
    }

    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }
}
