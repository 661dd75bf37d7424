/*
 * Signs a user in against a remote service and routes them to the next screen. On creation it
 * prefills the username and a stored MD5 digest from the private file datiLogin.txt. The sign-in
 * button rewrites that file when the checkbox is ticked, then calls attemptLogin. attemptLogin
 * validates the fields, swaps the form for a progress view and starts UserLoginTask, which posts
 * the credentials on a background thread and parses the reply. onPostExecute opens an activity
 * chosen by the returned state code, or shows an error dialog. mAuthTask guards against
 * overlapping attempts, and savedHash keeps a stored digest from being hashed twice.
 */
package it.velbenor.at.songsmash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Login extends Activity {

	/**
	 * Application context, kept so the background task can read string resources without holding
	 * the activity.
	 */
	Context context;
	String message;
	
	/**
	 * Non-null while a login request is running; it is cleared in onPostExecute and onCancelled so
	 * a new attempt can start.
	 */
	private UserLoginTask mAuthTask = null;

	/**
	 * Snapshot of the two fields taken on the UI thread by attemptLogin, read later by
	 * doInBackground.
	 */
	private String mUsername;
	private String mPassword;
	
	/**
	 * Profile values filled by doInBackground from a successful reply and read by onPostExecute;
	 * they stay null until a login succeeds.
	 */
	private String user;
	private String email;
	private String vinte;
	private String pari;
	private String perse;

	private String stato;
	/**
	 * Sent to the server as the "version" form field with every login request.
	 */
	private String version="1.1";
	/** The hash that the saved credentials filled in; it is sent as it is. */
	private String savedHash;

	private EditText mUsernameView;
	private EditText mPasswordView;
	private CheckBox mCbox;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		setContentView(R.layout.activity_login);

		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mCbox = (CheckBox) findViewById(R.id.checkBox);
		// The box starts checked, so the saved file is always read when the activity is created.
		mCbox.setChecked(true);

		if(mCbox.isChecked()){
			// Saved credentials are stored as "username/md5 of the password/"
			StringBuilder stringBuilder = new StringBuilder();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput("datiLogin.txt")));
				String line;	
				while ((line = in.readLine()) != null) stringBuilder.append(line).append("\n");
				in.close();
			}  catch(OutOfMemoryError om) {
				om.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String logData = stringBuilder.toString();

			if(!logData.isEmpty()){
				// Example: the file text "user1/<32 hex chars>/\n" gives myUser "user1", and the
				// text between the first and last "/" as myPass.
				String myUser = logData.substring(0, logData.indexOf("/"));
				String myPass = logData.substring(logData.indexOf("/")+1, logData.lastIndexOf("/"));
				mUsernameView.setText(myUser);
				// an older file holds the password itself
				mPasswordView.setText(savedHash = myPass.matches("[0-9a-f]{32}") ? myPass : md5(myPass));
			}  
		} 

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Either the IME login action or a hardware Enter (IME_NULL) submits the form.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mLoginFormView = findViewById(R.id.reg_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if(mCbox.isChecked()){
							String FILENAME = "datiLogin.txt";
							// hash() stores the digest rather than the typed text; the file is
							// written before validation runs, so rejected input is saved too.
							String dati = mUsernameView.getText().toString()+"/"+hash(mPasswordView.getText().toString())+"/" ;

							try {
								FileOutputStream fos = openFileOutput(FILENAME,Context.MODE_PRIVATE);      
								fos.write(dati.getBytes());
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						attemptLogin();

					}
				});

		findViewById(R.id.register_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getBaseContext(), Registrazione.class);
						startActivity(intent);

						// Finishing removes the login screen from the back stack while
						// registration is open.
						finish();
					}
				});
	}

	public void attemptLogin() {
		// Ignores repeat taps while a request is in flight.
		if (mAuthTask != null) return;

		mUsernameView.setError(null);
		mPasswordView.setError(null);

		mUsername = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Passwords shorter than 4 characters are rejected; a prefilled 32-character digest always
		// passes this check.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_pass));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// The username is checked last so that it receives focus when both fields fail. Example:
		// an empty username with password "ab" sets both errors and focuses the username.
		if (TextUtils.isEmpty(mUsername)) {
			mUsernameView.setError(getString(R.string.error_field_user));
			focusView = mUsernameView;
			cancel = true;
		} 

		if (cancel) {
			focusView.requestFocus();
		} else {
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later the form and the status view cross-fade. Both are made visible first
		// so that the fade can be seen, and each end listener hides the view that faded out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			// Older devices just toggle visibility without animation.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	public class UserLoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String username = mUsername;
			// hash() passes the prefilled digest through unchanged and hashes anything the user
			// typed.
			String password = hash(mPassword);
			String response = new String();

			String urlString = context.getString(R.string.url_mysql_log);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlString);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("version", version));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity= httpResponse.getEntity();

				if (httpEntity != null) { 
					response = EntityUtils.toString(httpEntity);
				}
				// "YES" is tested before the error markers, so a reply containing it counts as a
				// login. Example: "u/e/3/1/2/0/YES" gives user "u", email "e", vinte "3", pari
				// "1", perse "2", stato "0".
				if(response.contains("YES")){

					// Response fields are separated by "/": user, email, won, drawn, lost, state
					user = response.substring(0, response.indexOf("/"));
					// Each field ends at the next "/", and inizio steps past that separator for
					// the following field.
					int inizio = response.indexOf("/")+1;
					email = response.substring(inizio, response.indexOf("/", inizio));
					inizio = response.indexOf("/", inizio)+1;
					vinte = response.substring(inizio, response.indexOf("/", inizio));
					inizio = response.indexOf("/", inizio)+1;
					pari = response.substring(inizio, response.indexOf("/", inizio));
					inizio = response.indexOf("/", inizio)+1;
					perse = response.substring(inizio, response.indexOf("/", inizio));
					inizio = response.indexOf("/", inizio)+1;
					stato = response.substring(inizio, response.indexOf("/", inizio));
					
					return "LOGGED";
				} else if (response.contains("ERR_1")){
					return "ERR_1";
				} else if (response.contains("ERR_2")){
					return "ERR_2";
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns, releasing the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			// Reached after any caught exception or a reply with none of the known markers;
			// onPostExecute then shows a generic error.
			return "ABORT";
		}

		@Override
		protected void onPostExecute(final String success) {
			// Runs on the UI thread; clearing the task first lets the user retry after any
			// outcome.
			mAuthTask = null;
			showProgress(false);

			if (success.equals("LOGGED")) {

				String pkg = getPackageName();
				// Splash is the fallback when stato matches none of the listed codes.
				Intent intent = new Intent(getBaseContext(), Splash.class);

				if(stato.equals("0")) intent = new Intent(getBaseContext(), Home.class);
				else if (stato.equals("-1")) intent = new Intent(getBaseContext(), Manutenzione.class);
				else if(stato.equals("1")) intent = new Intent(getBaseContext(), WaitHome.class);
				else if(stato.equals("2")) intent = new Intent(getBaseContext(), ChoiceHome.class);
				else if(stato.equals("3")) intent = new Intent(getBaseContext(), Riepilogo.class);
				else if(stato.equals("4")) intent = new Intent(getBaseContext(), AttesaPartita.class);
				else if(stato.equals("5")) intent = new Intent(getBaseContext(), Game.class);

				// Extra keys are prefixed with the package name; stato itself is not passed on.
				intent.putExtra(pkg+".user", user);
				intent.putExtra(pkg+".email", email);
				intent.putExtra(pkg+".partiteV", vinte);
				intent.putExtra(pkg+".partiteN", pari);
				intent.putExtra(pkg+".partiteP", perse);
				startActivity(intent);
				finish();

			} else if(success.equals("ERR_1")){

				// ERR_1 maps to the user-not-found message and ERR_2 to the password message, each
				// in a non-cancelable dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setCancelable(false);
				builder.setMessage(context.getString(R.string.user_not_found));
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert);

				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();

			} else if(success.equals("ERR_2")){

				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setCancelable(false);
				builder.setMessage(context.getString(R.string.pass_not_found));
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert);

				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();

			} else {
				new AlertDialogManager().showAlertDialog(Login.this, "Errore", "Ops... Qualcosa \u00e8 andato storto!", false);
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}

	}

	/**
	 * Returns the text unchanged when it equals the digest loaded from the file, so a digest is
	 * not hashed again; otherwise it returns md5 of the text.
	 */
	private String hash(String password) {
		return password.equals(savedHash) ? password : md5(password);
	}

	/**
	 * Encodes the bytes from the platform default charset as lowercase hex, two digits per byte.
	 * Example: byte 0x0A gives "a", padded to "0a". A 16-byte digest yields 32 characters, and the
	 * method returns "" if MD5 is unavailable.
	 */
	static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer MD5Hash = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				MD5Hash.append(h);
			}
			return MD5Hash.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Whenever this window loses focus, it clears all notifications this app has posted.
		if (!hasFocus) { 
			NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nmgr.cancelAll();
		}
		return;
	}
}
