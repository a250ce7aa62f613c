/*
 * Collects free-text feedback and an email address, validates both, sends them to the service on a
 * background thread, and then thanks the user in a dialog. Intent extras choose the mode: a "rate"
 * boolean sets rateMode, otherwise EXTRA_TEXT prefills the feedback. Text watchers and alert
 * dismissal call updateSendButton, which sets the send icon and enabled flag and attaches the
 * click handler that logs the tap and calls submit. submit disables the button, validates the
 * input and subscribes createSendObserver to createSendObservable. Completion or error then
 * updates the screen on the main thread.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity {

    private EditText emailField;
    private EditText feedbackText;
    private ImageView sendButton;
    /**
     * Handle of the send started by submit.
     */
    private rx.Subscription subscription;
    private CodecheckApplication app;
    TextView invalidEmailMsg, noFeedbackErrorMsg;
    View redDivider, lastDivider, feedbackDivider, feedbackDividerRed;
    /**
     * Forwarded to sendFeedback; it is true only when the launching intent carries "rate" as true.
     */
    private boolean rateMode;
    /**
     * Static, so every instance shares it; once an edit sets it, nothing here sets it back to
     * false.
     */
    static boolean hasTyped;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        setSupportActionBar(toolbar);
        setUpCustomActionBarForMenu(getResources().getString(R.string.feedback));
        this.app = getCodecheckApp();
        String data = null;
        if (getIntent().getExtras() != null) {
            // "rate" takes precedence: when it is present, EXTRA_TEXT is ignored.
            if (getIntent().getExtras().containsKey("rate")) {
                this.rateMode = getIntent().getExtras().getBoolean("rate");
            } else if (getIntent().getExtras().containsKey(Intent.EXTRA_TEXT)) {
                data = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
            }
        }
        this.feedbackText = findViewById(R.id.feedback);
        this.emailField = findViewById(R.id.email);
        this.sendButton = findViewById(R.id.sendButton);
        this.invalidEmailMsg = findViewById(R.id.invalid_email_msg);
        this.redDivider = findViewById(R.id.divider_red);
        this.lastDivider = findViewById(R.id.dividerLast);
        this.noFeedbackErrorMsg = findViewById(R.id.no_feedback_error_msg);
        this.feedbackDivider = findViewById(R.id.divider_feedback);
        this.feedbackDividerRed = findViewById(R.id.divider_feedback_red);


        if (data != null) {
            // This text is set before the watcher below is attached, so prefilled text neither
            // enables the button nor sets hasTyped.
            this.feedbackText.setText(data);
        }

        // Enables the button for any non-empty feedback and records that the user has typed.
        this.feedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton(feedbackText.getText().toString().length() > 0);
                hasTyped = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton(feedbackText.getText().toString().length() > 0);
            }
        });


        HashMap map = getCodecheckApp().getConnectionParams();
        getCodecheckApp().logEventWithMapAndConnection("menu_feedback_view", map);
        this.feedbackText.requestFocus();

        // Only a non-empty email clears the error state and enables the button; deleting all the
        // email text leaves both unchanged.
        this.emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailField.getText().toString().length() > 0) {
                    invalidEmailMsg.setVisibility(View.GONE);
                    redDivider.setVisibility(View.GONE);
                    lastDivider.setVisibility(View.VISIBLE);
                    updateSendButton(emailField.getText().toString().length() > 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Needs at least two characters and at least one edit, so "ok" passes and "k" fails. It shows
     * or hides the red feedback divider and error message to match.
     */
    private boolean isFeedbackValid() {
        if (this.feedbackText.getText().toString().length() > 1 && hasTyped) {
            this.noFeedbackErrorMsg.setVisibility(View.GONE);
            this.feedbackDividerRed.setVisibility(View.GONE);
            this.feedbackDivider.setVisibility(View.VISIBLE);
            return true;
        } else {
            this.noFeedbackErrorMsg.setVisibility(View.VISIBLE);
            this.feedbackDividerRed.setVisibility(View.VISIBLE);
            this.feedbackDivider.setVisibility(View.GONE);
            return false;
        }
    }

    private void showAlert(String alertMsg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(alertMsg)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The dismiss handler re-enables the send button that submit disabled before showing this
        // alert.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateSendButton(true);
                return;
            }
        });
    }

    /**
     * Toggles the invalid-email message and the red divider against the normal divider, as
     * isFeedbackValid does for the feedback field.
     */
    private boolean isEmailValid() {
        if (isValidEmail(emailField.getText().toString())) {
            this.invalidEmailMsg.setVisibility(View.GONE);
            this.redDivider.setVisibility(View.GONE);
            this.lastDivider.setVisibility(View.VISIBLE);
            return true;
        } else {
            this.invalidEmailMsg.setVisibility(View.VISIBLE);
            this.redDivider.setVisibility(View.VISIBLE);
            this.lastDivider.setVisibility(View.GONE);
            return false;
        }
    }

    private rx.Observable createSendObservable() {
        // sendFeedback runs on the subscribing thread, which is the io scheduler in submit. RxJava
        // routes any exception it throws to onError, and onCompleted follows only a normal return.
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            public void call(rx.Subscriber emitter) {
                new CodecheckService(app.getSession()).sendFeedback(feedbackText.getText().toString(), emailField.getText().toString(), rateMode);
                emitter.onCompleted();
            }

            @Override
            public void call(Object o) {
                call((rx.Subscriber) o);
            }
        });
    }

    private rx.Observer createSendObserver() {
        return new rx.Observer() {


            @Override
            public void onCompleted() {
                // The sent flag is set even when the screen has closed, but the dialog below is
                // skipped in that case.
                if (app != null) {
                    app.setFeedbackSent(true);
                }
                // The feedback is still sent after the screen is left; only the dialog is skipped.
                if (isFinishing() || isDestroyed()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this, R.style.AlertDialogCustom);
                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(R.string.feedback_thank_you)
                        .setTitle(R.string.mersi)
                        .setPositiveButton(R.string.you_are_welcome, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                // 3. Get the dialog
                AlertDialog dialog = builder.create();
                // Touching outside the dialog cancels it, which leaves the screen through
                // onBackPressed; the positive button finishes the screen directly.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                if (app != null) {
                    dialog.show();
                }


            }

            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {
                // A null message, or one about a null object, yields the generic text; any other
                // message is shown as the reason. Subscription users get no toast. The send button
                // stays disabled, as submit left it, until the next edit.
                boolean nullObjectError = e.getLocalizedMessage() == null || e.getLocalizedMessage().toLowerCase().contains("on a null object");
                if (!app.isSubscriptionUser()) {
                    Toast.makeText(FeedbackActivity.this, nullObjectError ? getString(R.string.data_not_loaded) : String.format(getString(R.string.data_not_loaded_reason), e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        };
    }


    public static boolean isValidEmail(String email) {
        String regex = ".+@.+\\.[A-Za-z]{2}[A-Za-z]*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private void submit() {
        // With the button disabled, further taps are ignored while validation and sending run.
        // Each failure path below leaves it disabled until an edit or the alert's dismissal
        // re-enables it.
        updateSendButton(false);
        if (this.emailField.getText().length() > 0) {
            if (isEmailValid()) {
                if (isFeedbackValid()) {
                    this.subscription = createSendObservable()
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(createSendObserver());
                }
            }
        } else {
            // An empty email gets an alert instead of the inline error, and dismissing the alert
            // re-enables the button.
            showAlert(getString(R.string.feedback_enter_email_alert), getString(R.string.email));
            emailField.requestFocus();

        }

    }


    /**
     * Re-attaches the click handler on every call, replacing the previous one. No handler exists
     * until the first call, which comes from an edit or an alert dismissal.
     */
    private void updateSendButton(boolean isEnabled) {
        if (!isEnabled) {
            this.sendButton.setImageDrawable(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.send_grey));
            this.sendButton.setEnabled(false);
        } else{
            this.sendButton.setImageDrawable(ContextCompat.getDrawable(FeedbackActivity.this, R.drawable.send_green));
            this.sendButton.setEnabled(true);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap map = getCodecheckApp().getConnectionParams();
                getCodecheckApp().logEventWithMapAndConnection("menu_feedback_send", map);
                // The send tap is logged before validation, so the event is recorded even when
                // submit rejects the input.
                submit();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
