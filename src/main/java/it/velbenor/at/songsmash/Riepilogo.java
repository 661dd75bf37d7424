/*
 * Shows the end-of-match summary and waits for the server's verdict. onCreate reads the match data
 * from Intent extras, colours the local player's five answer icons, starts InviaRisposteTask to
 * post the answers, saves a slash-joined record to a private file and schedules PeriodicCheck on a
 * Timer. Each timer tick moves to the UI thread and starts VerificaTask. VerificaTask parses the
 * server reply, fills in the opponent's icons and the result image, cancels the timer, and makes
 * the result image lead to Home. The mInvTask and mVerifyTask fields are shared guards that keep
 * each task to one run at a time.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class Riepilogo extends Activity {

	// Dati Partita
	private String user;
	/**
	 * Set only by a successful VerificaTask reply and passed on to Home; it stays null until then.
	 */
	private String email;	
	private String player1;
	private String player2;
	
	/**
	 * The local player's answer for each of the five rounds, defaulting to "N" when the extra is
	 * missing.
	 */
	private String scelta1;
	private String scelta2;
	private String scelta3;
	private String scelta4;
	private String scelta5;
	
	/**
	 * The expected title for each round. A round counts as right when its scelta equals its titolo
	 * exactly, so the defaults "N" and "A" always count as wrong.
	 */
	private String titolo1;
	private String titolo2;
	private String titolo3;
	private String titolo4;
	private String titolo5;
	
	/**
	 * Win, draw and loss counts kept as the raw strings parsed from the server reply and forwarded
	 * unchanged to Home.
	 */
	private String vinte;
	private String pari;
	private String perse;
	
	/**
	 * Expected to be "PLAYER1", "PLAYER2" or "ELIMINATO" (the default). Any other value leaves
	 * every answer icon as the layout defines it.
	 */
	private String ruolo;
	
	/**
	 * Each field is non-null only while its task is running. The launcher methods check it so that
	 * a task never runs twice at once.
	 */
	private InviaRisposteTask mInvTask = null;
	private VerificaTask mVerifyTask = null;
	
	/**
	 * Parsed from the reply: characters 0 to 3 and the remainder from index 4 each mark one of the
	 * opponent's rounds, and "1" means correct.
	 */
	private String statAvversario = "0";
	/**
	 * Parsed from the reply and matched against VINTO, PAREGGIATO, PERSO and ELIMINATO to choose
	 * the result image.
	 */
	private String risultato = "0";
	
	/**
	 * A java.util.Timer can't be rescheduled once cancelled, and a TimerTask can be scheduled only
	 * once. These two therefore serve a single polling run per activity instance.
	 */
	PeriodicCheck mPCheck = new PeriodicCheck();
	Timer myTimer = new Timer();
	
	// UI
	private String pkg;
	private TextView vTextPlayer1;
	private TextView vTextPlayer2;
	private ImageView vImageRisultato;
	private TextView vTextAttesa;
	private TextView vTextRitorna;
	
	private ImageView v1player1;
	private ImageView v2player1;
	private ImageView v3player1;
	private ImageView v4player1;
	private ImageView v5player1;
	
	private ImageView v1player2;
	private ImageView v2player2;
	private ImageView v3player2;
	private ImageView v4player2;
	private ImageView v5player2;
	
	private ProgressBar vPalla;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_riepilogo);
		
		Intent intent = getIntent();
		
		pkg = getPackageName();
		
		user = intent.getStringExtra(pkg + ".user");
		// Each missing extra is replaced by a placeholder so that the later equals calls never run
		// on null.
		if(user == null)	user = "USER";
		
		ruolo = intent.getStringExtra(pkg + ".ruolo");
		if(ruolo == null)	ruolo = "ELIMINATO";
		
		player1 = intent.getStringExtra(pkg + ".player1");
		if(player1 == null)	player1 = "USER1";
		
		player2 = intent.getStringExtra(pkg + ".player2");
		if(player2 == null)	player2 = "USER2";
		
		scelta1 = intent.getStringExtra(pkg + ".scelta1");
		if(scelta1 == null)	scelta1 = "N";
		
		scelta2 = intent.getStringExtra(pkg + ".scelta2");
		if(scelta2 == null)	scelta2 = "N";
		
		scelta3 = intent.getStringExtra(pkg + ".scelta3");
		if(scelta3 == null)	scelta3 = "N";
		
		scelta4 = intent.getStringExtra(pkg + ".scelta4");
		if(scelta4 == null)	scelta4 = "N";
		
		scelta5 = intent.getStringExtra(pkg + ".scelta5");
		if(scelta5 == null)	scelta5 = "N";
		
		titolo1 = intent.getStringExtra(pkg + ".titolo1");
		if(titolo1 == null)	titolo1 = "A";
		
		titolo2 = intent.getStringExtra(pkg + ".titolo2");
		if(titolo2 == null)	titolo2 = "A";
		
		titolo3 = intent.getStringExtra(pkg + ".titolo3");
		if(titolo3 == null)	titolo3 = "A";
		
		titolo4 = intent.getStringExtra(pkg + ".titolo4");
		if(titolo4 == null)	titolo4 = "A";
		
		titolo5 = intent.getStringExtra(pkg + ".titolo5");
		if(titolo5 == null)	titolo5 = "A";


		
		vTextPlayer1 = (TextView) findViewById(R.id.tPlayer1);
		vTextPlayer2 = (TextView) findViewById(R.id.tPlayer2);
		vTextAttesa = (TextView) findViewById(R.id.textAttesa);
		vTextRitorna = (TextView) findViewById(R.id.textRitorna);
		vPalla = (ProgressBar) findViewById(R.id.progressBar);
		
		vTextPlayer1.setText(player1);
		vTextPlayer2.setText(player2);
		
		vImageRisultato = (ImageView) findViewById(R.id.imageRisultato);
		
		v1player1 = (ImageView) findViewById(R.id.unop1);
		v2player1 = (ImageView) findViewById(R.id.duep1);
		v3player1 = (ImageView) findViewById(R.id.trep1);
		v4player1 = (ImageView) findViewById(R.id.quattrop1);
		v5player1 = (ImageView) findViewById(R.id.cinquep1);		
		
		v1player2 = (ImageView) findViewById(R.id.unop2);
		v2player2 = (ImageView) findViewById(R.id.duep2);
		v3player2 = (ImageView) findViewById(R.id.trep2);
		v4player2 = (ImageView) findViewById(R.id.quattrop2);
		v5player2 = (ImageView) findViewById(R.id.cinquep2);
		
		// The local player's row is chosen by role. The round letters p, s, t, q and c select the
		// drawable, with "verde" for a right answer and "rosso" for a wrong one. For example,
		// scelta1 "B" and titolo1 "B" give pverde, while "B" against "C" gives prosso.
		if(ruolo.equals("PLAYER1")){
			
			if(scelta1.equals(titolo1)){
				v1player1.setImageResource(getResources().getIdentifier(pkg +":drawable/pverde", null, null));
			}
			else{
				v1player1.setImageResource(getResources().getIdentifier(pkg +":drawable/prosso", null, null));
			}
			if(scelta2.equals(titolo2)){
				v2player1.setImageResource(getResources().getIdentifier(pkg +":drawable/sverde", null, null));
			}
			else{
				v2player1.setImageResource(getResources().getIdentifier(pkg +":drawable/srosso", null, null));
			}
			if(scelta3.equals(titolo3)){
				v3player1.setImageResource(getResources().getIdentifier(pkg +":drawable/tverde", null, null));
			}
			else{
				v3player1.setImageResource(getResources().getIdentifier(pkg +":drawable/trosso", null, null));
			}
			if(scelta4.equals(titolo4)){
				v4player1.setImageResource(getResources().getIdentifier(pkg +":drawable/qverde", null, null));
			}
			else{
				v4player1.setImageResource(getResources().getIdentifier(pkg +":drawable/qrosso", null, null));
			}
			if(scelta5.equals(titolo5)){
				v5player1.setImageResource(getResources().getIdentifier(pkg +":drawable/cverde", null, null));
			}
			else{
				v5player1.setImageResource(getResources().getIdentifier(pkg +":drawable/crosso", null, null));
			}
			
		}
		else if(ruolo.equals("PLAYER2")){
			
			if(scelta1.equals(titolo1)){
				v1player2.setImageResource(getResources().getIdentifier(pkg +":drawable/pverde", null, null));
			}
			else{
				v1player2.setImageResource(getResources().getIdentifier(pkg +":drawable/prosso", null, null));
			}
			if(scelta2.equals(titolo2)){
				v2player2.setImageResource(getResources().getIdentifier(pkg +":drawable/sverde", null, null));
			}
			else{
				v2player2.setImageResource(getResources().getIdentifier(pkg +":drawable/srosso", null, null));
			}
			if(scelta3.equals(titolo3)){
				v3player2.setImageResource(getResources().getIdentifier(pkg +":drawable/tverde", null, null));
			}
			else{
				v3player2.setImageResource(getResources().getIdentifier(pkg +":drawable/trosso", null, null));
			}
			if(scelta4.equals(titolo4)){
				v4player2.setImageResource(getResources().getIdentifier(pkg +":drawable/qverde", null, null));
			}
			else{
				v4player2.setImageResource(getResources().getIdentifier(pkg +":drawable/qrosso", null, null));
			}
			if(scelta5.equals(titolo5)){
				v5player2.setImageResource(getResources().getIdentifier(pkg +":drawable/cverde", null, null));
			}
			else{
				v5player2.setImageResource(getResources().getIdentifier(pkg +":drawable/crosso", null, null));
			}			
			
		}
		else if(ruolo.equals("ELIMINATO")){
			
			vTextPlayer1.setText(user);
		
			v1player1.setImageResource(getResources().getIdentifier(pkg +":drawable/prosso", null, null));
			v2player1.setImageResource(getResources().getIdentifier(pkg +":drawable/srosso", null, null));
			v3player1.setImageResource(getResources().getIdentifier(pkg +":drawable/trosso", null, null));
			v4player1.setImageResource(getResources().getIdentifier(pkg +":drawable/qrosso", null, null));
			v5player1.setImageResource(getResources().getIdentifier(pkg +":drawable/crosso", null, null));
			
	
		}
		
		// Starts the asynchronous upload. The file write and the timer below run without waiting
		// for it.
		InviaRisposte();
		
			

		
		// The record holds 14 values, each followed by "/", in the order user, role, both players,
		// the five choices and the five titles. MODE_PRIVATE replaces any earlier file, and a
		// failure is only logged.
		String filename = "datiPartita.txt";
		String saveString = user + "/" + ruolo + "/" + player1 + "/" + player2 + "/" + scelta1 + "/" + scelta2 + "/" + scelta3 + "/" + scelta4 + "/" + scelta5 + 
									"/" + titolo1 + "/" + titolo2 + "/" + titolo3 + "/" + titolo4 + "/" + titolo5 + "/";
		FileOutputStream outputStream;
		
		try {
			outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(saveString.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The first check runs after 1 s and then repeats every 20 s. Polling stops when a
		// successful reply cancels the timer or when the activity is left.
		myTimer.schedule(mPCheck, 1000, 20000);
		
	}
	
	/**
	 * Does nothing if an upload is already running. The guard is cleared again in onPostExecute or
	 * onCancelled.
	 */
	public void InviaRisposte(){
		if (mInvTask == null) {
			mInvTask = new InviaRisposteTask();
			mInvTask.execute((Void) null);
		}
	}
	
	/**
	 * If the previous check has not finished when the timer fires, that tick is skipped rather
	 * than queued.
	 */
	void VerificaRisultati(){
		if (mVerifyTask == null) {
			mVerifyTask = new VerificaTask();
			mVerifyTask.execute((Void) null);
		}
	}
	
	/**
	 * Whenever this window loses focus, all notifications posted by the app are cleared.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if(!hasFocus) {
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.cancelAll();
	    }
	}
	
	/**
	 * Stops polling before finishing. onDestroy cancels the timer again, which has no further
	 * effect on an already cancelled Timer.
	 */
	@Override
	public void onBackPressed() {
		
		myTimer.cancel();
		finish();
		
	}

	/**
	 * Stops the timer and any running verification so that no result arrives after the views are
	 * gone. A running upload is left to finish.
	 */
	@Override
	protected void onDestroy() {
		myTimer.cancel();
		if (mVerifyTask != null) mVerifyTask.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * Posts the role, the five choices and the five titles as a URL-encoded form. It reports
	 * "HTTPYES" only when the response body contains that marker, and any other body or an I/O
	 * failure becomes "ERRORE".
	 */
	public class InviaRisposteTask extends AsyncTask<Void, Void, String> {	 

		@Override
		protected String doInBackground(Void... params) {
			
			String res = new String();
			
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(
					"http://game-server.example/SongSmashServer/CalcolaRisultati");		
				
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("ruolo", ruolo));
			nameValuePairs.add(new BasicNameValuePair("scelta1", scelta1));
			nameValuePairs.add(new BasicNameValuePair("scelta2", scelta2));
			nameValuePairs.add(new BasicNameValuePair("scelta3", scelta3));
			nameValuePairs.add(new BasicNameValuePair("scelta4", scelta4));
			nameValuePairs.add(new BasicNameValuePair("scelta5", scelta5));
			nameValuePairs.add(new BasicNameValuePair("titolo1", titolo1));
			nameValuePairs.add(new BasicNameValuePair("titolo2", titolo2));
			nameValuePairs.add(new BasicNameValuePair("titolo3", titolo3));
			nameValuePairs.add(new BasicNameValuePair("titolo4", titolo4));
			nameValuePairs.add(new BasicNameValuePair("titolo5", titolo5));			

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Blocking network call. It is allowed here because doInBackground runs off the UI
				// thread.
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity responseEntity = response.getEntity();

				if (responseEntity != null) {
					res = EntityUtils.toString(responseEntity);
				}
				// The marker may appear anywhere in the body. An empty or missing entity leaves
				// res empty and falls through to "ERRORE".
				if(res.contains("HTTPYES")){
					return "HTTPYES";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "ERRORE";
        }

        /**
         * Clears the guard first so that InviaRisposte can start a new upload. Any result other
         * than "HTTPYES" shows a non-cancelable error dialog.
         */
        @Override
        protected void onPostExecute(final String result) {
        	mInvTask = null;

    		if(!result.equals("HTTPYES")){
    			AlertDialog.Builder builder = new AlertDialog.Builder(Riepilogo.this);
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
   			mInvTask = null;
        }
	};

	
    /**
     * run() executes on the Timer's own thread. The hop to the UI thread keeps both
     * AsyncTask.execute and the mVerifyTask guard on the main thread.
     */
    class PeriodicCheck extends TimerTask {
        @Override
		public void run() {
        	
        	runOnUiThread(new Runnable() {
        		public void run() {
        			VerificaRisultati();
        		}
        	});
        }
    }
    
	
    /**
     * Asks the server for the outcome of this user's match. It returns "HTTPYES" after parsing a
     * complete result, "ASPETTA" while the server has none yet, and "ERRORE" otherwise.
     */
    public class VerificaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			
			// If the response has no entity, res keeps this value. It holds neither marker, so the
			// task returns "ERRORE".
			String res = "ATTESA";
			
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(
					"http://game-server.example/SongSmashServer/VerificaEsito");		
				
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", user));
				nameValuePairs.add(new BasicNameValuePair("ruolo", ruolo));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity responseEntity = response.getEntity();

				if (responseEntity != null) {
					res = EntityUtils.toString(responseEntity);
				}
				// The body must start with six "/"-terminated fields: opponent stats, result,
				// wins, draws, losses and email. For example, "10110/VINTO/3/1/2/x@y/HTTPYES"
				// yields statAvversario "10110", risultato "VINTO", vinte "3", pari "1", perse "2"
				// and email "x@y". j always points just past the previous slash.
				if(res.contains("HTTPYES")){
					
					int j = 0;
					
					statAvversario = res.substring(0, res.indexOf("/"));
					j = res.indexOf("/") + 1;
					
					// Verifica se Vincitore
					risultato = res.substring(j, res.indexOf("/", j));
					j = res.indexOf("/", j) + 1;
					
					// PartiteV
					vinte = res.substring(j , res.indexOf("/", j));
					j = res.indexOf("/", j) + 1;
					
					// PartiteN
					pari = res.substring(j , res.indexOf("/", j));
					j = res.indexOf("/", j) + 1;
					
					// PartiteP
					perse = res.substring(j , res.indexOf("/", j));
					j = res.indexOf("/", j) + 1;
					
					// Email
					email = res.substring(j , res.indexOf("/", j));
					
					
					return "HTTPYES";
				}
				// The server has no result yet. The caller shows nothing and the timer simply
				// tries again on its next tick.
				if(res.contains("ASPETTA")){
					return "ASPETTA";
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "ERRORE";
        }

        @Override
        protected void onPostExecute(final String result) {
        	// Resetting the guard lets the next timer tick start a new check. pkg is read again
        	// before the resource lookups.
        	mVerifyTask = null;
        	pkg = getPackageName();

    		if(result.equals("HTTPYES")){
    			// A complete result ends the polling, so no further checks are started after this.
    			myTimer.cancel();

    			if(ruolo.equals("PLAYER1")){
    				    		
    				// The opponent's row is the other player's row. For example, statAvversario
    				// "10110" colours rounds 1, 3 and 4 green and rounds 2 and 5 red.
    				if(statAvversario.substring(0, 1).equals("1")){
    					v1player2.setImageResource(getResources().getIdentifier(pkg +":drawable/pverde", null, null));
    				}
    				else{
    					v1player2.setImageResource(getResources().getIdentifier(pkg +":drawable/prosso", null, null));
    				}
    				if(statAvversario.substring(1, 2).equals("1")){
    					v2player2.setImageResource(getResources().getIdentifier(pkg +":drawable/sverde", null, null));
    				}
    				else{
    					v2player2.setImageResource(getResources().getIdentifier(pkg +":drawable/srosso", null, null));
    				}
    				if(statAvversario.substring(2, 3).equals("1")){
    					v3player2.setImageResource(getResources().getIdentifier(pkg +":drawable/tverde", null, null));
    				}
    				else{
    					v3player2.setImageResource(getResources().getIdentifier(pkg +":drawable/trosso", null, null));
    				}
    				if(statAvversario.substring(3, 4).equals("1")){
    					v4player2.setImageResource(getResources().getIdentifier(pkg +":drawable/qverde", null, null));
    				}
    				else{
    					v4player2.setImageResource(getResources().getIdentifier(pkg +":drawable/qrosso", null, null));
    				}
    				if(statAvversario.substring(4).equals("1")){
    					v5player2.setImageResource(getResources().getIdentifier(pkg +":drawable/cverde", null, null));
    				}
    				else{
    					v5player2.setImageResource(getResources().getIdentifier(pkg +":drawable/crosso", null, null));
    				}
        		}
        		
        		else if(ruolo.equals("PLAYER2")){
        			
    				if(statAvversario.substring(0, 1).equals("1")){
    					v1player1.setImageResource(getResources().getIdentifier(pkg +":drawable/pverde", null, null));
    				}
    				else{
    					v1player1.setImageResource(getResources().getIdentifier(pkg +":drawable/prosso", null, null));
    				}
    				if(statAvversario.substring(1, 2).equals("1")){
    					v2player1.setImageResource(getResources().getIdentifier(pkg +":drawable/sverde", null, null));
    				}
    				else{
    					v2player1.setImageResource(getResources().getIdentifier(pkg +":drawable/srosso", null, null));
    				}
    				if(statAvversario.substring(2, 3).equals("1")){
    					v3player1.setImageResource(getResources().getIdentifier(pkg +":drawable/tverde", null, null));
    				}
    				else{
    					v3player1.setImageResource(getResources().getIdentifier(pkg +":drawable/trosso", null, null));
    				}
    				if(statAvversario.substring(3, 4).equals("1")){
    					v4player1.setImageResource(getResources().getIdentifier(pkg +":drawable/qverde", null, null));
    				}
    				else{
    					v4player1.setImageResource(getResources().getIdentifier(pkg +":drawable/qrosso", null, null));
    				}
    				if(statAvversario.substring(4).equals("1")){
    					v5player1.setImageResource(getResources().getIdentifier(pkg +":drawable/cverde", null, null));
    				}
    				else{
    					v5player1.setImageResource(getResources().getIdentifier(pkg +":drawable/crosso", null, null));
    				}
    				
        		}
        		else if(ruolo.equals("ELIMINATO")){
        			
        			v1player2.setImageResource(getResources().getIdentifier(pkg +":drawable/pverde", null, null));
        			v2player2.setImageResource(getResources().getIdentifier(pkg +":drawable/sverde", null, null));
    				v3player2.setImageResource(getResources().getIdentifier(pkg +":drawable/tverde", null, null));
        			v4player2.setImageResource(getResources().getIdentifier(pkg +":drawable/qverde", null, null));
    				v5player2.setImageResource(getResources().getIdentifier(pkg +":drawable/cverde", null, null));
    				
    				
    			}

        		// Hides the waiting spinner and text once the result is known.
        		vPalla.setVisibility(View.INVISIBLE);
        		vTextAttesa.setVisibility(View.INVISIBLE);
        		
        		// Only these four values set and show the result image. Any other value leaves it
        		// as the layout defines it, though the tap handler below is still attached.
        		if(risultato.equals("VINTO")){
        			vImageRisultato.setImageResource(getResources().getIdentifier(pkg +":drawable/vittoria", null, null));
        			vImageRisultato.setVisibility(View.VISIBLE);
        		}
        		else if(risultato.equals("PAREGGIATO")){
        			vImageRisultato.setImageResource(getResources().getIdentifier(pkg +":drawable/pareggio", null, null));
        			vImageRisultato.setVisibility(View.VISIBLE);
        		}
        		else if(risultato.equals("PERSO")){
        			vImageRisultato.setImageResource(getResources().getIdentifier(pkg +":drawable/sconfitta", null, null));
        			vImageRisultato.setVisibility(View.VISIBLE);
        		}
        		else if(risultato.equals("ELIMINATO")){
        			vImageRisultato.setImageResource(getResources().getIdentifier(pkg +":drawable/eliminato", null, null));
        			vImageRisultato.setVisibility(View.VISIBLE);
        		}
        		
        		// After the result is shown, the return hint appears and a touch on the result
        		// image opens Home with the user, email and counts, then closes this screen.
        		vTextRitorna.setVisibility(View.VISIBLE);
        		findViewById(R.id.imageRisultato).setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
									
							Intent in = new Intent(Riepilogo.this, Home.class);
							
							in.putExtra(pkg +".user", user);
							in.putExtra(pkg +".email", email);
							in.putExtra(pkg +".partiteV", vinte);
							in.putExtra(pkg +".partiteN", pari);
							in.putExtra(pkg +".partiteP", perse);
							startActivity(in);
							finish();
	
							return false;
						}
		        });

        		

			}
        	
    		else if(!result.equals("ASPETTA")){
    			AlertDialog.Builder builder = new AlertDialog.Builder(Riepilogo.this);
    			builder.setCancelable(false);
    			builder.setMessage("Ops... Qualcosa è andato storto!");
    			builder.setTitle("Errore");
    			builder.setIcon(R.drawable.alert_sad);
    			builder.setPositiveButton(R.string.ok_button, null);
    			AlertDialog ad = builder.create();
    			ad.show();
    		}
    		
			
			
        }

        /**
         * Clears the guard when the task is cancelled, for example from onDestroy.
         */
        @Override
        protected void onCancelled() {
   			mVerifyTask = null;
        }
	};
	

}
