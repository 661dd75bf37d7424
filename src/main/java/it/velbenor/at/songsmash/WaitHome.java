/*
 * Waiting screen shown after a challenge is sent. A timer asks the server for the user's state
 * every two seconds and moves to Game when the reply holds INGIOCO, or back to Home when it holds
 * LIBERO. The cancel button instead posts a withdrawal and returns Home. Both requests go through
 * invia, which posts the username to a servlet under the fixed base address. The name, email and
 * three match counts arrive as package-prefixed extras and are handed back to Home unchanged.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WaitHome extends Activity {

	/**
	 * Servlet names are appended directly to this base, so it has to end with a slash.
	 */
	private static final String myIP = "http://api.example/SongSmashServer/";

	private String user;
	private String email;
	private String vinte;
	private String pari;
	private String perse;

	/**
	 * Each task field is non-null only while its request runs, and it also guards against starting
	 * a second one.
	 */
	private VerificaTask mVerTask = null;
	private AnnullaTask mAnnTask = null;

	/**
	 * Created per instance; once cancelled, this Timer accepts no more tasks, so polling can't
	 * restart on the same screen.
	 */
	PeriodicCheck mPCheck = new PeriodicCheck();
	Timer myTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait_home);

		Intent intent = getIntent();
		String pkg = getPackageName();
		user = intent.getStringExtra(pkg + ".user");
		email = intent.getStringExtra(pkg + ".email");
		vinte = intent.getStringExtra(pkg + ".partiteV");
		pari = intent.getStringExtra(pkg + ".partiteN");
		perse = intent.getStringExtra(pkg + ".partiteP");

		findViewById(R.id.annullaButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Polling stops before the withdrawal starts, so a late state reply can't also
				// navigate away.
				if (mAnnTask == null) {
					myTimer.cancel();
					mAnnTask = new AnnullaTask();
					mAnnTask.execute((Void) null);
				}
			}
		});

		// First check after 1000 ms, then every 2000 ms, on the Timer's own thread.
		myTimer.schedule(mPCheck, 1000, 2000);
	}

	class PeriodicCheck extends TimerTask {
		@Override
		public void run() {
			// The task fields and AsyncTask.execute are handled on the UI thread, so each tick
			// hops there.
			runOnUiThread(new Runnable() {
				public void run() {
					VerificaSfida();
				}
			});
		}
	}

	void VerificaSfida() {
		// A tick is skipped while the previous check is still pending, so slow replies never pile
		// up.
		if (mVerTask == null) {
			mVerTask = new VerificaTask();
			mVerTask.execute((Void) null);
		}
	}

	private String invia(String servlet) {
		// Stays empty on an empty body or an IOException; an empty reply matches no state, so
		// polling simply continues.
		String res = new String();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(myIP + servlet);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("username", user));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				res = EntityUtils.toString(responseEntity);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Frees the connections whether or not the request threw.
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}

	/**
	 * Sends the same extras back so Home can show the counts unchanged.
	 */
	private void tornaHome() {
		String pkg = getPackageName();
		Intent nextIntent = new Intent(getBaseContext(), Home.class);
		nextIntent.putExtra(pkg + ".user", user);
		nextIntent.putExtra(pkg + ".email", email);
		nextIntent.putExtra(pkg + ".partiteV", vinte);
		nextIntent.putExtra(pkg + ".partiteN", pari);
		nextIntent.putExtra(pkg + ".partiteP", perse);
		startActivity(nextIntent);
		finish();
	}

	// verifica se l'avversario ha accettato (INGIOCO) o rifiutato (LIBERO) la sfida
	public class VerificaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return invia("VerificaStato");
		}

		@Override
		protected void onPostExecute(final String res) {
			mVerTask = null;
			// A withdrawal in progress takes precedence, and its own onPostExecute returns Home.
			if (mAnnTask != null) return;

			// Matched by substring with INGIOCO first; any other reply leaves polling running for
			// the next tick.
			if (res.contains("INGIOCO")) {
				myTimer.cancel();
				// Game receives only the user name extra.
				Intent intent = new Intent(getBaseContext(), Game.class);
				intent.putExtra(getPackageName() + ".user", user);
				startActivity(intent);
				finish();
			} else if (res.contains("LIBERO")) {
				myTimer.cancel();
				tornaHome();
			}
		}

		@Override
		protected void onCancelled() {
			mVerTask = null;
		}
	}

	// ritira la sfida
	public class AnnullaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return invia("RifiutaPartita");
		}

		@Override
		protected void onPostExecute(final String res) {
			mAnnTask = null;
			// Returns Home whatever the reply, including the empty one left by a failed request.
			tornaHome();
		}

		@Override
		protected void onCancelled() {
			mAnnTask = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing window focus clears all of this app's posted notifications.
		if (!hasFocus) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}
	}

	@Override
	public void onBackPressed() {
		// Back stops polling and leaves without posting a withdrawal.
		myTimer.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer and cancelling a pending check makes onCancelled run instead of the
		// navigation in onPostExecute.
		myTimer.cancel();
		if (mVerTask != null) mVerTask.cancel(true);
		super.onDestroy();
	}
}
