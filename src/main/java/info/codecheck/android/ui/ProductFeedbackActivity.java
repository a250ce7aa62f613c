/*
 * Collects a feedback text, a contact email and a category, checks them when the send button is
 * tapped, and posts them through CodecheckService on the io scheduler before showing a thank-you
 * dialog on the main thread. Intent extras pick the mode: a "rate" flag marks the mail as a rating
 * mail, otherwise EXTRA_TEXT pre-fills the feedback and "product_name_for_feedback" goes into the
 * action bar. Text watchers and the category spinner turn the send button on through
 * setSendButtonEnabled, which also attaches the click handler that calls submitFeedback.
 * submitFeedback turns the button off, validates, and keeps the running send in
 * pendingSubscription so onDestroy can drop it.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Activity for product feedback
 */
public class ProductFeedbackActivity extends BaseActivity {

	private EditText feedbackField;
	private EditText emailField;
	/**
	 * Passed to sendFeedback as the rating-mail flag; stays false unless the "rate" extra is
	 * present and true.
	 */
	private boolean rateOnly;

	TextView invalidEmailMsg;
	TextView noCategoryMsg;
	TextView noFeedbackMsg;
	View feedbackDividerRed;
	View emailDividerRed;
	View categoryDividerRed;
	View emailDividerOk;
	View categoryDivider;
	View feedbackDivider;
	/**
	 * Set once the user inserts at least one character into the feedback field;
	 * updateFeedbackVisibility reads it to decide whether the missing-feedback error shows.
	 */
	boolean feedbackEntered;

	Spinner categorySpinner;

	private ImageView sendButton;
	private CodecheckApplication app;

	/**
	 * The send in flight, kept so onDestroy can unsubscribe; null until the first send passes
	 * validation.
	 */
	private Subscription pendingSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_feedback);

		Toolbar toolbar = (Toolbar) findViewById(R.id.product_feedback_toolbar);
		setSupportActionBar(toolbar);

		app = getCodecheckApp();

		String feedbackText = null;
		String productName=null;

		if(getIntent().getExtras()!=null){

			// The "rate" key takes precedence: when it is present, the EXTRA_TEXT and product name
			// extras are ignored, so a rating screen gets no pre-filled text.
			if(getIntent().getExtras().containsKey("rate")){
				rateOnly=getIntent().getExtras().getBoolean("rate");
			}
			else if(getIntent().getExtras().containsKey(Intent.EXTRA_TEXT)){
				feedbackText=getIntent().getExtras().getString(Intent.EXTRA_TEXT);
				productName=getIntent().getExtras().getString("product_name_for_feedback");
			}
		}

		// Without a product name, only the feedback title is shown in the action bar.
		if(productName==null) {
			setUpCustomActionBarForProductFeedback(getResources().getString(R.string.feedback), null);
		}else{
			setUpCustomActionBarForProductFeedback(getResources().getString(R.string.feedback), productName);
		}

		feedbackField = (EditText) findViewById(R.id.feedback);
		emailField = (EditText) findViewById(R.id.email);
		invalidEmailMsg = (TextView) findViewById(R.id.invalid_email_msg);
		emailDividerRed = (View) findViewById(R.id.divider_red);
		emailDividerOk = (View) findViewById(R.id.dividerLast);
		sendButton = (ImageView) findViewById(R.id.sendButton);
		noCategoryMsg = (TextView) findViewById(R.id.no_cat_selected);
		categoryDividerRed = (View) findViewById(R.id.divider_red_category);
		categoryDivider= (View) findViewById(R.id.cat_divider);
		noFeedbackMsg = (TextView) findViewById(R.id.no_feedback_error_msg);
		feedbackDivider = (View) findViewById(R.id.divider_feedback);
		feedbackDividerRed = (View) findViewById(R.id.divider_feedback_red);


		if(feedbackText!=null){
			feedbackField.setText(feedbackText);
		}

		feedbackField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// count is the number of characters just inserted, so only typing or pasting marks
				// feedback as entered; deletions leave the flag as it is.
				if (count>0) {
					feedbackEntered =true;
					setSendButtonEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Judged on the whole text after every edit, so clearing the field greys the
				// button out again while any non-empty text turns it green.
				boolean enableButton = feedbackField.getText().toString().length() > 0;
				setSendButtonEnabled(enableButton);
			}

		});
		feedbackField.requestFocus();

		// Only a non-empty email clears the invalid-email markers shown by validateEmail and
		// enables the button; emptying the field changes nothing here, and submitFeedback handles
		// the empty case.
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (emailField.getText().toString().length() > 0) {
					invalidEmailMsg.setVisibility(View.GONE);
					emailDividerRed.setVisibility(View.GONE);
					emailDividerOk.setVisibility(View.VISIBLE);

					setSendButtonEnabled(emailField.getText().toString().length() > 0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		categorySpinner = (Spinner) findViewById(R.id.feedback_category_spinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.category_list, R.layout.spinner_drop_down_item);
		adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
		categorySpinner.setPrompt(getString(R.string.select_category));
		categorySpinner.setDropDownVerticalOffset(124);
		categorySpinner.setDropDownWidth(6000);
		categorySpinner.setAdapter(adapter);
		// Any selection clears the category error and enables sending; whether a real category was
		// chosen is checked by validateCategory on submit.
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    resetCategoryError();
                    setSendButtonEnabled(true);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (emailField.getText().toString().length() > 0) {
					invalidEmailMsg.setVisibility(View.GONE);
					emailDividerRed.setVisibility(View.GONE);
					emailDividerOk.setVisibility(View.VISIBLE);

					setSendButtonEnabled(emailField.getText().toString().length() > 0);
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


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unsubscribing stops further delivery to the send observer, so the thank-you dialog and
		// error toast are not raised for an activity being destroyed.
		if (pendingSubscription != null) {
			pendingSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	/**
	 * Swaps between the grey and green send icon with the matching enabled state. The click
	 * listener is set on every call, replacing the previous one, so the button has no handler from
	 * this class until a watcher, the spinner or a dismissed alert first calls here.
	 */
	private void setSendButtonEnabled(boolean enabled) {
		if (!enabled) {
			sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_grey));
			sendButton.setEnabled(false);
		} else {
			sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_green));
			sendButton.setEnabled(true);
		}
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
	}

	/**
	 * Returns true only when feedbackEntered is set, and toggles the error text and the red or
	 * normal divider to match.
	 */
	private boolean updateFeedbackVisibility(){
		boolean success=false;
		if(feedbackEntered){
			noFeedbackMsg.setVisibility(View.GONE);
			feedbackDividerRed.setVisibility(View.GONE);
			feedbackDivider.setVisibility(View.VISIBLE);
			success=true;
		}
		else{
			noFeedbackMsg.setVisibility(View.VISIBLE);
			feedbackDividerRed.setVisibility(View.VISIBLE);
			feedbackDivider.setVisibility(View.GONE);
			success=false;
		}
		return success;
	}

	/**
	 * Used for the empty-field alert; dismissing it by any means re-enables the send button that
	 * submitFeedback turned off.
	 */
	private void showAlert(String msg,String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
		builder
				.setMessage(msg)
				.setTitle(title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final Dialog dialog = builder.create();
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				setSendButtonEnabled(true);
			}
		});
	}

	/**
	 * Shows the invalid-email text and red divider when isValidEmail rejects the field, and
	 * restores the normal divider when it passes.
	 */
	private boolean validateEmail(){
		boolean success=false;
		String userEmail = emailField.getText().toString();
		boolean emailValid=isValidEmail(userEmail);
		if(!emailValid){
			invalidEmailMsg.setVisibility(View.VISIBLE);
			emailDividerRed.setVisibility(View.VISIBLE);
			emailDividerOk.setVisibility(View.GONE);
			success=false;
		}else{
			invalidEmailMsg.setVisibility(View.GONE);
			emailDividerRed.setVisibility(View.GONE);
			emailDividerOk.setVisibility(View.VISIBLE);
			success=true;
		}
		return success;
	}

	/**
	 * A selected label equal to the select_category string, ignoring case, counts as no choice and
	 * shows the category error; any other label passes.
	 */
	private boolean validateCategory(){
		boolean success=false;
		String selectedCategory=categorySpinner.getSelectedItem().toString();
		if(selectedCategory.equalsIgnoreCase(getString(R.string.select_category))){
			noCategoryMsg.setVisibility(View.VISIBLE);
			categoryDividerRed.setVisibility(View.VISIBLE);
			categoryDivider.setVisibility(View.GONE);
			success=false;
		}
		else{
			noCategoryMsg.setVisibility(View.GONE);
			categoryDividerRed.setVisibility(View.GONE);
			categoryDivider.setVisibility(View.VISIBLE);
			success=true;
		}
		return success;
	}

	/**
	 * The body runs on the io scheduler, so the blocking sendFeedback call happens off the main
	 * thread. The fields are read on the calling thread. The category label becomes the first line, e.g. "Price" and "Too
	 * high" are sent as "Price\nToo high".
	 */
	private Observable createSendObservable() {
		final String categoryType=categorySpinner.getSelectedItem().toString();
		final String feedbackText = categoryType + "\n" + feedbackField.getText().toString();
		final String email = emailField.getText().toString();
		return Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object o) {
				Subscriber e = (Subscriber) o;

				// A new service is built for each send, using the application's current session.
				CodecheckService service = new CodecheckService(app.getSession());
				boolean isRateMail = rateOnly;
				service.sendFeedback(feedbackText, email, isRateMail);

				// No item is emitted; completion alone makes the observer show the thank-you
				// dialog.
				e.onCompleted();
			}
		});
	}

	/**
	 * Callbacks arrive on the main thread because submitFeedback observes on it, so they may touch
	 * views and show dialogs directly.
	 */
	private Observer createSendObserver() {
		return new Observer() {

			@Override
			public void onCompleted() {
				// On success, marks the feedback as sent on the application and shows a dialog
				// whose button finishes the activity; touching outside cancels it, which routes
				// through onBackPressed instead.
				if (app != null) {
					app.setFeedbackSent(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductFeedbackActivity.this,R.style.AlertDialogCustom);
					builder
					.setMessage(R.string.feedback_thank_you)
					.setTitle(R.string.mersi)
					.setPositiveButton(R.string.you_are_welcome, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							onBackPressed();
						}
					});
					dialog.show();
				}
			}

			@Override
			public void onError(Throwable e) {
				// Missing messages and messages containing "on a null object" get the generic text. Any other message
				// is inserted into data_not_loaded_reason. Subscription users get no toast at all.
				String msg = e.getLocalizedMessage();
				boolean nullObj=msg==null || msg.toLowerCase().contains("on a null object");
				if (!app.isSubscriptionUser()) {
					Toast.makeText(ProductFeedbackActivity.this,
							nullObj? getString(R.string.data_not_loaded):
								String.format(getString(R.string.data_not_loaded_reason),
										e.getLocalizedMessage()),
										Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onNext(Object o) {
			}
		};
	}

	public static boolean isValidEmail(String email) {
		Pattern emailPatten = Pattern.compile(".+@.+\\.[A-Za-z]{2}[A-Za-z]*");
		Matcher emailMatcher = emailPatten.matcher(email);
		return emailMatcher.matches();
	}

	private void resetCategoryError(){
		noCategoryMsg.setVisibility(View.GONE);
		categoryDividerRed.setVisibility(View.GONE);
		categoryDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Sending is disabled first so repeated taps cannot start a second request; on the empty-field
	 * path the alert's dismiss listener turns it back on, while a failed validation leaves it off
	 * until a watcher or the spinner enables it.
	 */
	private void submitFeedback() {
		setSendButtonEnabled(false);
		// Both fields must be non-empty before any validation runs; otherwise the same email alert
		// is shown whichever field is empty, and focus moves to the email field.
		if (feedbackField.getText().length() > 0 && emailField.getText().length() > 0) {
			// The checks short-circuit in this order, so a bad email keeps validateCategory and
			// updateFeedbackVisibility from running, and their error markers keep their earlier
			// state.
			if(validateEmail() && validateCategory() && updateFeedbackVisibility()) {
				Observable observable = createSendObservable();
				Observer observer = createSendObserver();
				// The blocking service call runs on an io thread, and the result comes back on the
				// main thread for the dialogs and toasts.
				pendingSubscription = observable.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
			}
		} else {
			showAlert(getString(R.string.feedback_enter_email_alert), getString(R.string.email));
			emailField.requestFocus();
		}
	}
}
