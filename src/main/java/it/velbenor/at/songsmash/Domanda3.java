/*
 * Runs the third quiz question: it asks the server for the correct title, four options and a
 * status for song idCanzone3, fills the four buttons, streams the song and counts down a 30-step
 * progress bar. The first button click, or the countdown reaching zero with no click, starts
 * ValutaRispostaTask. That task marks the correct button green, stops the music and offers the
 * move to Domanda4, carrying the earlier choices and titles plus this one. A status of "0" instead
 * ends the game with a dialog that leads back to Login. The timer thread, the click handlers and
 * both tasks share scelta, j and the parsed fields.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class Domanda3 extends Activity {
	// Varibli per la gestione delle richieste al server
	private RiceviRisposteTask mRecTask = null;
	/**
	 * Each task field is non-null only while that task is pending; RiceviRisposte and
	 * ValutaRisposta start a new task only when it is null, and onPostExecute or onCancelled
	 * clears it again.
	 */
	private ValutaRispostaTask mValRispTask = null;
	
	private Button risposta1, risposta2, risposta3, risposta4;
	/**
	 * risposta is the correct title parsed from the server reply and is compared against button
	 * text; it stays null if the request fails.
	 */
	private String opzione1, opzione2, opzione3, opzione4, risposta;
	private String idCanzone3, idCanzone4, idCanzone5, stato;
	private String titolo1, titolo2, player1, player2;
	private String user, ruolo;
	/**
	 * scelta holds the text of the picked button, or the empty literal set in onCreate while
	 * nothing is picked; it is forwarded as scelta3.
	 */
	private String scelta1, scelta2, scelta;
	
	private ProgressBar barraTempo;
	private Timer myTimer;
	/**
	 * Seconds left on the bar; AddProgress counts it down from 30 to 0, and onPrepared will not
	 * start the song once it has reached 0.
	 */
	private int j = 30;
	MediaPlayer player;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		// Default status, replaced by the sixth field of a successful server reply before it is
		// ever checked.
		this.stato = "3";
		this.scelta = "";
		this.player = new MediaPlayer();
		this.myTimer = new Timer();
		setContentView(R.layout.activity_domanda3);
		// Recupero risposte
		this.risposta1 = (Button) this.findViewById(R.id.prima_risposta);
		this.risposta2 = (Button) this.findViewById(R.id.seconda_risposta);
		this.risposta3 = (Button) this.findViewById(R.id.terza_risposta);
		this.risposta4 = (Button) this.findViewById(R.id.quarta_risposta);
		this.barraTempo = (ProgressBar) this.findViewById(R.id.progressBar);
		// Recupero info passate dall'attivity precedente
		Intent intent = getIntent();
		String pkg = this.getPackageName();
		this.user = intent.getStringExtra(pkg + ".user"); // User
		this.ruolo = intent.getStringExtra(pkg + ".ruolo");
		this.player1 = intent.getStringExtra(pkg + ".player1");
		this.player2 = intent.getStringExtra(pkg + ".player2");
		this.idCanzone3 = intent.getStringExtra(pkg + ".idCanzone3"); // ID
		this.idCanzone4 = intent.getStringExtra(pkg + ".idCanzone4"); // ID
		this.idCanzone5 = intent.getStringExtra(pkg + ".idCanzone5"); // ID
		this.scelta1 = intent.getStringExtra(pkg + ".scelta1");
		this.scelta2 = intent.getStringExtra(pkg + ".scelta2");
		this.titolo1 = intent.getStringExtra(pkg + ".titolo1"); // Titolo canzone precedente
		this.titolo2 = intent.getStringExtra(pkg + ".titolo2"); // Titolo canzone precedente
		
		// Chiamata alla procedura del caricamento delle info
		this.RiceviRisposte();
		this.barraTempo.setMax(30);
		// First tick after 3 s, then one each second: the bar shows 30, 29, ... 1, and j reaches 0
		// on the 30th tick, about 32 s after creation.
		this.myTimer.schedule(new AddProgress(), 3000, 1000);

		this.findViewById(R.id.prima_risposta).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The timer is cancelled on every click, even one after an answer, so the
						// timeout path can no longer run.
						myTimer.cancel();
						// Only the first click counts: it tints the button green when its text
						// equals risposta and red otherwise, records the text in scelta and starts
						// the evaluation, and later clicks find scelta set and do nothing more.
						// Before the options arrive risposta is null, so a click tints red and
						// records the layout text. The other three buttons repeat this logic.
						if(risposta1.getText().equals(risposta) && scelta == ""){
							risposta1.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta1.getText();
							ValutaRisposta();
						}
						else if (scelta == ""){
							risposta1.getBackground().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta1.getText();
							ValutaRisposta();
						}
					}
				});

		this.findViewById(R.id.seconda_risposta).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						myTimer.cancel();
						if(risposta2.getText().equals(risposta) && scelta == ""){
							risposta2.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta2.getText();
							ValutaRisposta();
						}
						else if (scelta == ""){
							risposta2.getBackground().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta2.getText();
							ValutaRisposta();
						}
					}
				});

		this.findViewById(R.id.terza_risposta).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						myTimer.cancel();
						if(risposta3.getText().equals(risposta) && scelta == ""){
							risposta3.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta3.getText();
							ValutaRisposta();
						}
						else if (scelta == ""){
							risposta3.getBackground().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta3.getText();
							ValutaRisposta();
						}
					}
				});

		this.findViewById(R.id.quarta_risposta).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						myTimer.cancel();
						if(risposta4.getText().equals(risposta) && scelta == ""){
							risposta4.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta4.getText();
							ValutaRisposta();
						}
						else if (scelta == ""){
							risposta4.getBackground().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta4.getText();
							ValutaRisposta();
						}
					}
				});
	}

	/**
	 * Starts the option request unless one is already running; onCreate calls it once.
	 */
	public void RiceviRisposte() {
		if (mRecTask == null) {
			mRecTask = new RiceviRisposteTask();
			mRecTask.execute((Void) null);
		}
	}
	
	public void ValutaRisposta() {
		if (mValRispTask == null) {
			mValRispTask = new ValutaRispostaTask();
			mValRispTask.execute((Void) null);
		}
	}
	
	class AddProgress extends TimerTask
    {
        public void run()
        {  
            // Runs on the Timer thread; setProgress receives j before the decrement, so the first
            // tick shows 30 and the last shows 1.
            barraTempo.setProgress(j--);
            if(j == 0)
            {
            	myTimer.cancel();
            	// evaluated on the UI thread, unless a click took an answer first
            	runOnUiThread(new Runnable() {
            		public void run() {
            			if (scelta == "") ValutaRisposta();
            		}
            	});
            }
        }     
    }

	// Richiedo al server le opzioni
	public class RiceviRisposteTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			// Stays empty if the response has no entity, which then falls through to "ERRORE".
			String ricevuto = new String();
			// Pacchetto http da inviare al server per la richiesta delle opzioni
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://app-server.example/SongSmashServer/RiceviOpzioni");

			// Cotenuto del pacchetto (redirect al servlet e parametri da
			// inviare)
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The request sends the username and the id of this question's song as form fields.
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone3));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					ricevuto = EntityUtils.toString(resEntity);
				}
				// The reply is read from its start as slash-terminated fields: correct title, four
				// options, status. For example "Titolo/A/B/C/D/1/HTTPYES" gives risposta "Titolo",
				// options A to D and stato "1". Each of the six fields needs a slash after it,
				// since a missing one makes indexOf return -1 and substring throw.
				if (ricevuto.contains("HTTPYES")) {
					int inizio = 0, fine = 0;

					fine = ricevuto.indexOf("/", inizio);
					risposta = ricevuto.substring(inizio, fine); // Risposta corretta
					inizio = fine + 1;

					fine = ricevuto.indexOf("/", inizio);
					opzione1 = ricevuto.substring(inizio, fine); // Prima opzione
					inizio = fine + 1;

					fine = ricevuto.indexOf("/", inizio);
					opzione2 = ricevuto.substring(inizio, fine); // Seconda opzione
					inizio = fine + 1;

					fine = ricevuto.indexOf("/", inizio);
					opzione3 = ricevuto.substring(inizio, fine); // Terza opzione
					inizio = fine + 1;

					fine = ricevuto.indexOf("/", inizio);
					opzione4 = ricevuto.substring(inizio, fine); // Quarta opzione
					inizio = fine + 1;

					fine = ricevuto.indexOf("/", inizio);
					stato = ricevuto.substring(inizio, fine); // Stato
					return "HTTPYES";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached on a reply without HTTPYES or after a caught network exception; the fields
			// keep their previous values.
			return "ERRORE";
		}

		@Override
		protected void onPostExecute(final String success) {
			// Cleared first so that a later RiceviRisposte call can start a fresh request.
			mRecTask = null;

			if (success.equals("HTTPYES")) {
				risposta1.setText(opzione1);
				risposta2.setText(opzione2);
				risposta3.setText(opzione3);
				risposta4.setText(opzione4);
				// Status "0" stops the countdown and ends the game with a non-cancelable dialog
				// whose OK opens Login and closes this screen; no song is loaded.
				if(stato.equals("0")){
					myTimer.cancel();
					AlertDialog.Builder popup = new AlertDialog.Builder(
							Domanda3.this);
					popup.setCancelable(false);
					popup.setMessage("Spiacente... \u00c8 scaduto il tempo!");
					popup.setTitle("Hai perso!");
					popup.setIcon(R.drawable.alert_sad);
					popup.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											getBaseContext(), Login.class);
									startActivity(intent);
									finish();
								}
							});
					AlertDialog ad = popup.create();
					ad.show();
					return;
				}
				// The song is streamed by id as an mp3 from the server's CANZONI folder; any
				// exception while setting up playback is swallowed, so the question goes on
				// without music.
				try {
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource("http://app-server.example/SongSmashServer/CANZONI/"+idCanzone3+".mp3");
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// an answer taken, or time run out, while the song loaded leaves it unplayed
							if (scelta == "" && j > 0) mp.start();
						}
					});
					player.prepareAsync();
				}

				catch (Exception e) {}
			} else {
				// On failure only a dismissable dialog appears; the timer keeps running, so at
				// timeout ValutaRisposta still runs with risposta null and no button turns green.
				AlertDialog.Builder popup = new AlertDialog.Builder(
						Domanda3.this);
				popup.setCancelable(false);
				popup.setMessage("Ops... Qualcosa \u00e8 andato storto!");
				popup.setTitle("Errore");
				popup.setIcon(R.drawable.alert_sad);
				popup.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = popup.create();
				ad.show();
			}
		}

		@Override
		protected void onCancelled() {
			mRecTask = null;
		}
	}
	
	/**
	 * Does no background work; it only moves the evaluation into onPostExecute on the UI thread.
	 */
	public class ValutaRispostaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			return "FATTO";
		}

		@Override
		protected void onPostExecute(final String success) {
			mValRispTask = null;
				// Whatever was picked, the button holding the correct title turns green, so a
				// wrong pick shows red beside the green one.
				if(risposta1.getText().equals(risposta)){
					risposta1.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
				}
				if(risposta2.getText().equals(risposta)){
					risposta2.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
				}
				if(risposta3.getText().equals(risposta)){
					risposta3.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
				}
				if(risposta4.getText().equals(risposta)){
					risposta4.getBackground().setColorFilter(Color.GREEN,PorterDuff.Mode.MULTIPLY);
				}
				// The music is stopped before the prompt for the next question appears.
				if (player.isPlaying()) {
					player.stop();
				}
				
				AlertDialog.Builder popup = new AlertDialog.Builder(Domanda3.this);
				popup.setCancelable(false);
				popup.setMessage("Pronto per la prossima canzone?");
				popup.setTitle("Domanda Successiva");
				popup.setIcon(R.drawable.nota_sfida);
				popup.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String pkg = getPackageName();
						Intent intent = new Intent(getBaseContext(),
								Domanda4.class);
						intent.putExtra(pkg + ".user", user);
						intent.putExtra(pkg + ".ruolo", ruolo);
						intent.putExtra(pkg + ".player1", player1);
						intent.putExtra(pkg + ".player2", player2);
						intent.putExtra(pkg + ".idCanzone4", idCanzone4);
						intent.putExtra(pkg + ".idCanzone5", idCanzone5);
						intent.putExtra(pkg + ".scelta1", scelta1);
						intent.putExtra(pkg + ".scelta2", scelta2);
						// scelta3 is the picked text, or the empty literal after a timeout;
						// titolo3 carries the correct title, and idCanzone3 is not passed on.
						intent.putExtra(pkg + ".scelta3", scelta);
						intent.putExtra(pkg + ".titolo1", titolo1);
						intent.putExtra(pkg + ".titolo2", titolo2);
						intent.putExtra(pkg + ".titolo3", risposta);
						startActivity(intent);
						finish();
					}
				});
				AlertDialog ad = popup.create();
				ad.show();
		}

		@Override
		protected void onCancelled() {
			mValRispTask = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Whenever the window loses focus, all notifications this app has posted are cancelled.
		if(!hasFocus)
	    {
	        // Rimuove tutte le notifiche
	        NotificationManager nManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        nManager.cancelAll();
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Leaving mid-question stops the countdown, the option request and the music, so the
		// timeout cannot evaluate and a late reply does not fill this screen.
		myTimer.cancel();
		if (mRecTask != null) mRecTask.cancel(true);
		if (player.isPlaying()) {
			player.stop();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		myTimer.cancel();
		// The player created in onCreate is released only here, after the timer is stopped.
		player.release();
		super.onDestroy();
	}
}
