/*
 * Runs the e-mail sign-up screen. It wires links to an info page, the e-mail and social login
 * screens and back navigation. The sign-up button sends the e-mail, password and newsletter choice
 * to the server on a worker thread. A ServiceException shows its message in a dialog and yields
 * null. A returned hash is stored in SessionManager, reported to the app, and closes the screen.
 * The three input fields are only assigned in onCreate, so attemptSignUp depends on onCreate
 * having run first.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.util.InputValidator;


public class SignUpActivity extends BaseActivity
{
	private EditText emailField;
	private EditText passwordField;
	private Switch newsletterSwitch;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		TextView detailedInfoText = (TextView)findViewById(R.id.detailedInfoText);
		detailedInfoText.setText(Html.fromHtml(getResources().getString(R.string.sign_up_text_detailed_info)));
		detailedInfoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignUpActivity.this, StaticActivity.class);
				intent.putExtra("item", 6);
				startActivity(intent);
			}
		});

		TextView cancelText = (TextView)findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView goToLoginText = (TextView)findViewById(R.id.goToLoginText);
		goToLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing before starting the login screen takes this screen off the back stack,
				// so pressing back there does not return here.
				finish();
				Intent intent = new Intent(SignUpActivity.this, EmailLoginActivity.class);
				startActivity(intent);
			}
		});

		TextView socialLoginText = (TextView)findViewById(R.id.socialLoginText);
		socialLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(SignUpActivity.this, SocialLoginActivity.class);
				startActivity(intent);
			}
		});

		// These views are kept as fields because attemptSignUp reads them later from the button
		// handler.
		emailField = (EditText)findViewById(R.id.loginEmailField);
		passwordField = (EditText)findViewById(R.id.loginPasswordInput);
		newsletterSwitch = (Switch)findViewById(R.id.newsletterSwitch);
		Button signupButton = (Button)findViewById(R.id.signupButton);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignUp();
			}
		});
	}

	private void attemptSignUp() {
		// The && stops at the first failing check, so the password is validated only when the
		// e-mail passes.
		if (InputValidator.isValid(emailField)
				&& InputValidator.isValid(passwordField)) {

			InputMethodManager imm =
					(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Any view's window token works here; the e-mail field is used only to name this
			// screen's window.
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

			AsyncTask<String, Void, LoginHash> task = new AsyncTask<String, Void, LoginHash>() {

				@Override
				protected LoginHash doInBackground(String... params) {
					// A new service is built for each attempt on the app's current session.
					CodecheckService service = new CodecheckService(codecheckApp.getSession());
					try {
						// params[0], params[1] and params[2] are the e-mail, password and
						// newsletter flag, in the order passed to executeOnExecutor.
						LoginHash loginHash =
								service.signUp(params[0], params[1],
										Boolean.parseBoolean(params[2]));
						return loginHash;
					} catch (final ServiceException e) {
						// doInBackground runs off the UI thread, so the dialog is built and shown
						// through runOnUiThread on the current activity.
						getCurrentActivity().runOnUiThread(new Runnable() {
					          public void run() {
					        	  AlertDialog.Builder builder =
											new AlertDialog.Builder(getCurrentActivity());
									builder.setMessage(e.getMessage());
									builder.setNeutralButton(R.string.title_cancel_btn, null);
									builder.create().show();
					          }
					      });
					}
					return null;
				}

				@Override
				protected void onPostExecute(LoginHash loginHash) {
					// A ServiceException is handled inside doInBackground, so a failed sign-up
					// arrives here as null rather than as an exception.
					// On a null hash the screen stays open so the user can correct the input.
					if (loginHash != null) {
						SessionManager.getInstance().setLoginHash(loginHash);
						codecheckApp.onLoginSuccess(loginHash);
						finish();
					}
				}
			};

			// The thread pool executor runs this task alongside other AsyncTasks instead of
			// queuing it behind them on the serial default.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					emailField.getText().toString(),
					passwordField.getText().toString(),
					newsletterSwitch.isChecked() + "");
		}
	}
}
