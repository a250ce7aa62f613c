/*
 * Signs in with e-mail and password. The button runs attemptLogin, which checks both fields with
 * InputValidator and then calls CodecheckService.loginWithPassword on a pool thread. onPostExecute
 * stores the returned LoginHash in SessionManager, tells the application and closes the screen. A
 * ServiceException instead shows its message in a dialog, and the screen stays open for another
 * try.
 */
package info.codecheck.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.LoginHash;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.ui.util.InputValidator;


/**
 * Login with e-mail and password, the way back from the sign-up screen. On success it stores the
 * login and closes; on failure it shows the server's message.
 */
public class EmailLoginActivity extends BaseActivity {
	private EditText emailField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_login);
		emailField = (EditText) findViewById(R.id.loginEmailField);
		passwordField = (EditText) findViewById(R.id.loginPasswordInput);
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		// An invalid field stops here, so no request is sent.
		if (!InputValidator.isValid(emailField) || !InputValidator.isValid(passwordField)) return;
		AsyncTask<String, Void, LoginHash> task = new AsyncTask<String, Void, LoginHash>() {
			@Override
			protected LoginHash doInBackground(String... params) {
				try {
					// Runs off the main thread; params[0] is the e-mail and params[1] the
					// password, in the order they are passed to executeOnExecutor.
					return new CodecheckService(codecheckApp.getSession()).loginWithPassword(params[0], params[1], null);
				} catch (final ServiceException e) {
					// The dialog is built on the main thread, so the error is posted there; the
					// null returned below then makes onPostExecute do nothing.
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(EmailLoginActivity.this).setMessage(e.getMessage())
									.setNeutralButton(R.string.title_cancel_btn, null).create().show();
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute(LoginHash loginHash) {
				if (loginHash != null) {
					SessionManager.getInstance().setLoginHash(loginHash);
					codecheckApp.onLoginSuccess(loginHash);
					finish();
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailField.getText().toString(), passwordField.getText().toString());
	}
}
