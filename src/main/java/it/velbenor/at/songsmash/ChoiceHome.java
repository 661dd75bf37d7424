/*
 * Shows the pending challenge screen with the user's name and three counters, all taken from
 * launch extras. Accepting is done in two steps. VerificaTask posts the username to a status
 * endpoint, and only a "SCELTA" reply starts accettaSfidaTask, which then opens Game. Rejecting
 * posts to a separate endpoint and goes back to Home. Each task runs on a background thread and
 * reads the static user field. A per-kind task field acts as a busy flag, set when the task starts
 * and cleared when it finishes or is cancelled.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ChoiceHome extends Activity {

	/**
	 * Greeting label and the three counter labels, bound once in onCreate.
	 */
	private TextView vUser;
	private TextView vVinte;
	private TextView vPari;
	private TextView vPerse;
	
	/**
	 * Non-null while a request of that kind is in flight; the matching start method returns early
	 * in that case, so repeated taps do not send duplicate requests.
	 */
	private accettaSfidaTask mAccTask = null;
	private rifiutaSfidaTask mRifTask = null;
	private VerificaTask mVerifyTask = null;
	
	/**
	 * Static, so the background tasks send the value stored by the most recently created
	 * ChoiceHome.
	 */
	public static String user;
	/**
	 * The three counter strings are only displayed and then passed back to Home unchanged; nothing
	 * here parses or updates them.
	 */
	private String vinte;
	private String pari;
	private String perse;
	public static String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content view is set, so this
		// must stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_home);
		
		vUser  = (TextView) findViewById(R.id.textCiao);		
		vVinte = (TextView) findViewById(R.id.textV);
		vPari  = (TextView) findViewById(R.id.textN);
		vPerse = (TextView) findViewById(R.id.textP);
		Intent intent = getIntent();
		String pkgName = getPackageName();
		// Extras keys are the package name plus a suffix, the same scheme used for the Home and
		// Game intents, so the suffixes must match on both sides. A missing extra yields null, and
		// the greeting then shows "Ciao, null".
		user = intent.getStringExtra(pkgName + ".user");
		email = intent.getStringExtra(pkgName + ".email");
		vinte = intent.getStringExtra(pkgName + ".partiteV");
        pari = intent.getStringExtra(pkgName + ".partiteN");
        perse = intent.getStringExtra(pkgName + ".partiteP");
        vUser.setText("Ciao, " + user);		
		vVinte.setText(vinte);
		vPari.setText(pari);
		vPerse.setText(perse);
		
		View AcceptButton = findViewById(R.id.accettaButton);
		// Accept does not create the match directly; it first checks that the challenge is still
		// open.
		AcceptButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// checks the challenge is still open before accepting it
				VerificaSfidaAnnullata();
			}
		});
		
		View RejectButton = findViewById(R.id.rifiutaButton);
		RejectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rifiutaSfida();
			}
		});
	}
	
	public void VerificaSfidaAnnullata(){
		if (mVerifyTask != null) {
			return;
		}
		mVerifyTask = new VerificaTask();
		mVerifyTask.execute((Void) null);
	}
	
	public void accettaSfida(){
		if (mAccTask != null) {
			return;
		}
		mAccTask = new accettaSfidaTask();
		mAccTask.execute((Void) null);
	}

	/**
	 * A single POST to the match-creation endpoint. Any response that arrives without an exception
	 * counts as accepted, whatever its status or body, because the response is not read.
	 */
	public class accettaSfidaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result="";

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://app-server.example/SongSmashServer/CreaPartita");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username", user));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpclient.execute(httppost);
				// result stays "" when an exception is thrown, so onPostExecute takes the error
				// branch.
				result = "ACCETTATO";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down in finally, so it is released on success and
				// failure alike.
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			// The field is cleared before branching, so the guard in accettaSfida allows a later
			// retry after an error dialog.
			mAccTask = null;
			if (result.equals("ACCETTATO")){
				String pkgName = getPackageName();
				Intent nextIntent = new Intent(getBaseContext(),Game.class);
				nextIntent.putExtra(pkgName + ".user", user);
				// Game receives only the user and the role PLAYER2; email and counters are not
				// forwarded.
				nextIntent.putExtra(pkgName + ".ruolo", "PLAYER2");
				startActivity(nextIntent);
				// finish removes this screen, so pressing back in Game does not return to an
				// already answered challenge.
				finish();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(ChoiceHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!");
				builder.setTitle("Errore");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();	
			}
		}

		@Override
		protected void onCancelled() {
			mAccTask = null;
		}
	}

	
	/**
	 * Same busy-flag pattern as accettaSfida, using mRifTask.
	 */
	public void rifiutaSfida(){
		if (mRifTask != null) {
			return;
		}
		mRifTask = new rifiutaSfidaTask();
		mRifTask.execute((Void) null);
	}

	/**
	 * Mirrors accettaSfidaTask against the reject endpoint: any response without an exception
	 * becomes "RIFIUTATO".
	 */
	public class rifiutaSfidaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result="";

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://app-server.example/SongSmashServer/RifiutaPartita");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username", user));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpclient.execute(httppost);
				result = "RIFIUTATO";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			mRifTask = null;
			
			if (result.equals("RIFIUTATO")){
				// Home is relaunched with all five extras so it can show the same user, email and
				// counters it had before.
				Intent nextIntent = new Intent(getBaseContext(),Home.class);
				String pkgName = getPackageName();
				nextIntent.putExtra(pkgName + ".user", user);
				nextIntent.putExtra(pkgName + ".email", email);
				nextIntent.putExtra(pkgName + ".partiteV", vinte);
				nextIntent.putExtra(pkgName + ".partiteN", pari);
				nextIntent.putExtra(pkgName + ".partiteP", perse);
	   	 		startActivity(nextIntent);
	   	 		finish();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(ChoiceHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!");
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();	
			}
		}

		@Override
		protected void onCancelled() {
			mRifTask = null;
		}
	}
	
	/**
	 * Reduces the server reply to exactly one of "SCELTA", "LIBERO" or "ERRORE" by substring
	 * matching. "SCELTA" is checked first, so a body containing both words maps to "SCELTA".
	 */
	public class VerificaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The default "ERRORE" covers every exception path, since the assignments inside try
			// are skipped once an exception is thrown.
			String result="ERRORE";
			String res = new String();

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://app-server.example/SongSmashServer/VerificaStato");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username", user));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// With a null entity, res stays empty, matches neither word, and becomes "ERRORE".
				if (entity != null) {
					res = EntityUtils.toString(entity);
				}
				if(res.contains("SCELTA"))
					result = "SCELTA";
				else if(res.contains("LIBERO"))
					result = "LIBERO";
				else
					result = "ERRORE";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				 e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			// The field is cleared before possibly chaining into accettaSfida, so a later tap can
			// run a fresh check.
			mVerifyTask = null;
			
			if (result.equals("SCELTA")){			
				// The accept request is sent only after the server confirms the challenge is still
				// awaiting a choice.
				accettaSfida();
			}else if (result.equals("LIBERO")){
				AlertDialog.Builder builder = new AlertDialog.Builder(ChoiceHome.this);
				// A non-cancelable dialog forces the OK tap, which is the only route back to Home
				// from this branch.
				builder.setCancelable(false);
				builder.setMessage("Il tuo avversario ha annullato la sfida!");
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							// Runs on the OK tap. It rebuilds the Home intent from the same fields
							// used by the reject path.
							public void onClick(DialogInterface dialog, int which) {
								String pkgName = getPackageName();
								Intent nextIntent = new Intent(getBaseContext(),Home.class);
					   	    	nextIntent.putExtra(pkgName + ".user", user);
								nextIntent.putExtra(pkgName + ".email", email);
					   	        nextIntent.putExtra(pkgName + ".partiteV", vinte);
					   	        nextIntent.putExtra(pkgName + ".partiteN", pari);
					   	        nextIntent.putExtra(pkgName + ".partiteP", perse);
					   	 		startActivity(nextIntent);
					   	 		finish();
							 }
						}
				);
				
				AlertDialog ad = builder.create();
				ad.show();		
			}else if (result.equals("ERRORE")){
				AlertDialog.Builder builder = new AlertDialog.Builder(ChoiceHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!");
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();	
			}
		}

		@Override
		protected void onCancelled() {
			mVerifyTask = null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choice_home, menu);
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Whenever this window loses focus, every notification the app has posted is cancelled.
		if (!hasFocus){
			//ferma l'allerta
			NotificationManager nm = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}
	}	
}
