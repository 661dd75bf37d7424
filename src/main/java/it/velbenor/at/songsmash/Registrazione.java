/*
 * Registration screen that checks username, email and the twice-typed password on the device, then
 * posts them to the registration URL on a background task, sending the password as Login's MD5
 * hash. The form is hidden behind a progress view while the task runs. The server's reply is
 * reduced to one of four codes: success returns to Login, a taken username or email opens a
 * warning dialog, and a failed or unrecognised reply only restores the form. mRegTask is both the
 * task handle and the guard against a second submission.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Registrazione extends Activity {

	/**
	 * Application context, used by the background task to read the registration URL from
	 * resources.
	 */
	Context context;

	/**
	 * Non-null only while a registration request runs; onPostExecute and onCancelled set it back
	 * to null.
	 */
	private UserRegisterTask mRegTask = null;

	/**
	 * Read from the form by attemptRegister and read again by the background task; attemptRegister
	 * only overwrites them when no task is running.
	 */
	private String mUsername;
	private String mEmail;
	private String mPassword;

	private EditText mUsernameView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mPassword2View;
	private View mRegFormView;
	private View mRegStatusView;
	private TextView mRegStatusMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		setContentView(R.layout.activity_registazione);

		mUsernameView = (EditText) findViewById(R.id.username);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mPassword2View = (EditText) findViewById(R.id.password2);

		mRegFormView = findViewById(R.id.reg_form);
		mRegStatusView = findViewById(R.id.login_status);
		mRegStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.buttonRegister).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptRegister();
					}
				});

		findViewById(R.id.backLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						tornaAlLogin();
					}
				});
	}

	/**
	 * Opens Login and finishes this screen, so back does not return to the form.
	 */
	private void tornaAlLogin() {
		startActivity(new Intent(getBaseContext(), Login.class));
		finish();
	}

	public void attemptRegister() {
		// Taps are ignored while a request is in flight.
		if (mRegTask != null) return;

		// Clears the errors of an earlier attempt so that only this attempt's problems show.
		mUsernameView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mPassword2View.setError(null);

		mUsername = mUsernameView.getText().toString();
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		String password2 = mPassword2View.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Password, then email, then username are checked, and each failure overwrites focusView,
		// so every failing field gets its error but the last failing check wins the focus.
		// Example: an empty email and a three-character password mark both fields, and focus goes
		// to the email field.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_pass));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		} else if (!mPassword.equals(password2)) {
			mPassword2View.setError(getString(R.string.error_reprompt_password));
			focusView = mPassword2View;
			cancel = true;
		}

		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_email));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@") || mEmail.contains("/")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		// Server replies separate their fields with "/"
		if (TextUtils.isEmpty(mUsername)) {
			mUsernameView.setError(getString(R.string.error_field_user));
			focusView = mUsernameView;
			cancel = true;
		} else if (mUsername.contains("/")) {
			mUsernameView.setError(getString(R.string.error_invalid_user));
			focusView = mUsernameView;
			cancel = true;
		}

		// focusView is non-null here, because every branch that sets cancel also sets it.
		if (cancel) {
			focusView.requestFocus();
		} else {
			mRegStatusMessageView.setText(R.string.register_progress_signing_in);
			// The form is hidden before the task starts, so it can't be edited or resubmitted
			// mid-request.
			showProgress(true);
			mRegTask = new UserRegisterTask();
			mRegTask.execute((Void) null);
		}
	}

	/**
	 * Switches between the progress view and the form; exactly one of them is visible.
	 */
	private void showProgress(final boolean show) {
		mRegStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mRegFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Background POST of the form; it returns USER_EXIST, EMAIL_EXIST, REGISTERED or ABORT to
	 * onPostExecute on the UI thread.
	 */
	public class UserRegisterTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when the reply has no body, and then falls through to ABORT.
			String response = new String();

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(context.getString(R.string.url_mysql_reg));
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("username", mUsername));
				nameValuePairs.add(new BasicNameValuePair("email", mEmail));
				// The password goes out only as the hash computed by Login.md5.
				nameValuePairs.add(new BasicNameValuePair("password", Login.md5(mPassword)));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();

				if (httpEntity != null) {
					response = EntityUtils.toString(httpEntity);
				}
				// Matched by substring in this order, so a body containing both USER_EXIST and YES
				// counts as a taken username.
				if (response.contains("USER_EXIST")) {
					return "USER_EXIST";
				} else if (response.contains("EMAIL_EXIST")) {
					return "EMAIL_EXIST";
				} else if (response.contains("YES")) {
					return "REGISTERED";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Releases the client's connections whether the request succeeded or threw.
				httpClient.getConnectionManager().shutdown();
			}
			return "ABORT";
		}

		@Override
		protected void onPostExecute(final String success) {
			// Clears the guard first so the user can submit again after any outcome.
			mRegTask = null;
			showProgress(false);

			if (success.equals("REGISTERED")) {
				tornaAlLogin();
			} else if (!success.equals("ABORT")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Registrazione.this);
				// Not cancelable, so only the OK button closes the dialog.
				builder.setCancelable(false);
				builder.setMessage(success.equals("USER_EXIST") ? R.string.user_exist : R.string.email_exist);
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert);
				builder.setPositiveButton(R.string.ok_button, null);
				builder.create().show();
			}
		}

		@Override
		protected void onCancelled() {
			// Restores the form so that a cancelled request does not leave the progress view on
			// screen.
			mRegTask = null;
			showProgress(false);
		}
	}
}
