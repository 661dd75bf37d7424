/*
 * Runs the first question of a song challenge: it reads the user and five song ids from the
 * starting intent, fetches the correct title and four options for the first song from the server,
 * streams that song and lets the player pick one of four buttons within 30 seconds. A timer task
 * counts the progress bar down and, on reaching zero, evaluates the answer if none was picked. The
 * four click listeners and that timer share the scelta field, which stays empty until the first
 * answer. ValutaRispostaTask then marks the correct button, stops the music and, after a dialog,
 * passes the choice and the remaining song ids to Domanda2.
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
import android.view.View.OnClickListener;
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

public class Domanda1 extends Activity {

	// Indirizzo base del server
	private static final String myIP = "http://songsmash.example/SongSmashServer/";

	// Valori della sfida ricevuti dall'intent
	private String user, ruolo, player1, player2;
	/**
	 * Only idCanzone1 is used for this question; ids 2 to 5 are forwarded unchanged to Domanda2.
	 */
	private String idCanzone1, idCanzone2, idCanzone3, idCanzone4, idCanzone5;

	// Asynctask
	private RiceviRisposteTask mRecTask = null;
	/**
	 * Each reference is non-null only while its task runs, which lets RiceviRisposte and
	 * ValutaRisposta refuse to start a second one.
	 */
	private ValutaRispostaTask mValRispTask = null;

	// Oggetti
	private Button risposta1, risposta2, risposta3, risposta4;
	private ProgressBar	barraTempo;
	
	/**
	 * risposta holds the correct title parsed from the server, opzione1 to 4 the button labels,
	 * stato the server state field, and scelta the answer picked, empty until the first click or
	 * timeout.
	 */
	private String opzione1, opzione2, opzione3, opzione4, risposta, stato, scelta;
	
	/**
	 * Seconds left; AddProgress shows and then decrements it, so it goes from 30 down to 0 over 30
	 * ticks.
	 */
	private int j = 30;
	
	MediaPlayer player = new MediaPlayer();
	AddProgress progress = new AddProgress();
	
	/**
	 * One Timer drives AddProgress; once cancelled by a click, a timeout, a back press or state 0,
	 * it cannot be scheduled again.
	 */
	Timer myTimer = new Timer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		stato = "3";
		// scelta starts empty, and every click handler and the timer check it before acting.
		scelta = "";
		setContentView(R.layout.activity_domanda1);
		risposta1 = (Button) findViewById(R.id.prima_risposta);
		risposta2 = (Button) findViewById(R.id.seconda_risposta);
		risposta3 = (Button) findViewById(R.id.terza_risposta);
		risposta4 = (Button) findViewById(R.id.quarta_risposta);
		barraTempo = (ProgressBar) findViewById(R.id.progressBar);
		
		// Extras are keyed by the package name plus a dot and the field name, the same scheme used
		// when starting Domanda2.
		Intent intent = getIntent();
		String pkg = getPackageName();
		// Ricevo i dati utente
		user = intent.getStringExtra(pkg + ".user");
		ruolo = intent.getStringExtra(pkg + ".ruolo");
		player1 = intent.getStringExtra(pkg + ".player1");
		player2 = intent.getStringExtra(pkg + ".player2");
		// Ricevo gli id delle canzoni
		idCanzone1 = intent.getStringExtra(pkg + ".idCanzone1");
		idCanzone2 = intent.getStringExtra(pkg + ".idCanzone2");
		idCanzone3 = intent.getStringExtra(pkg + ".idCanzone3");
		idCanzone4 = intent.getStringExtra(pkg + ".idCanzone4");
		idCanzone5 = intent.getStringExtra(pkg + ".idCanzone5");

		// ricevo le 4 opzioni di risposta e mi preparo alla sfida
		RiceviRisposte();
		
		// With max 30 and one tick per second after a one-second delay, the bar starts full at the
		// first tick and reaches 1 at the thirtieth, when j hits 0.
		barraTempo.setMax(30);
		myTimer.schedule(progress, 1000, 1000);

		findViewById(R.id.prima_risposta).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Stops the countdown on any click, even after a choice was made; the
						// scelta checks below ignore later clicks, so only the first answer is
						// tinted and evaluated.
						myTimer.cancel();
						// A match with risposta tints the button green, otherwise red; before the
						// options arrive risposta is null, so the match fails and the button turns
						// red.
						if (risposta1.getText().equals(risposta) && scelta == "") {
							risposta1.getBackground().setColorFilter(
									Color.GREEN, PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta1.getText();
							ValutaRisposta();
						} else if (scelta == ""){
							risposta1.getBackground().setColorFilter(Color.RED,
									PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta1.getText();
							ValutaRisposta();
						}
					}
				});

		// Same first-answer-only logic as the first button.
		findViewById(R.id.seconda_risposta).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						myTimer.cancel();
						if (risposta2.getText().equals(risposta) && scelta == "") {
							risposta2.getBackground().setColorFilter(
									Color.GREEN, PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta2.getText();
							ValutaRisposta();
						} else if (scelta == ""){
							risposta2.getBackground().setColorFilter(Color.RED,
									PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta2.getText();
							ValutaRisposta();
						}
					}
				});

		// Same first-answer-only logic as the first button.
		findViewById(R.id.terza_risposta).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						myTimer.cancel();
						if (risposta3.getText().equals(risposta) && scelta == "") {
							risposta3.getBackground().setColorFilter(
									Color.GREEN, PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta3.getText();
							ValutaRisposta();
						} else if (scelta == ""){
							risposta3.getBackground().setColorFilter(Color.RED,
									PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta3.getText();
							ValutaRisposta();
						}
					}
				});
		
		// Same first-answer-only logic as the first button.
		findViewById(R.id.quarta_risposta).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						myTimer.cancel();
						if (risposta4.getText().equals(risposta) && scelta == "") {
							risposta4.getBackground().setColorFilter(
									Color.GREEN, PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta4.getText();
							ValutaRisposta();
						} else if (scelta == ""){
							risposta4.getBackground().setColorFilter(Color.RED,
									PorterDuff.Mode.MULTIPLY);
							scelta = (String) risposta4.getText();
							ValutaRisposta();
						}
					}
				});

	}

	// Funzioni di conessione

	// RiceviRisposte
	public void RiceviRisposte() {
		// Starts a fetch only if none is running; onPostExecute and onCancelled clear mRecTask.
		if (mRecTask == null) {
			mRecTask = new RiceviRisposteTask();
			mRecTask.execute((Void) null);
		}
	}

	// ValutaRisposta
	public void ValutaRisposta() {
		// Only one evaluation can run at a time; the reference is cleared again in onPostExecute
		// or onCancelled.
		if (mValRispTask == null) {
			mValRispTask = new ValutaRispostaTask();
			mValRispTask.execute((Void) null);
		}
	}
	
	// Focus perso, tolgo le notifiche
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			// cancelAll removes every notification this app has posted, whenever this window loses
			// focus.
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}
	
	@Override
	public void onBackPressed (){
		// Stops the countdown, interrupts a running fetch and the music, then leaves without
		// starting another screen.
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
		// The player is not used again after release.
		player.release();
		super.onDestroy();
	}
	
	/**
	 * Runs on the Timer's own thread once per second, so the answer evaluation is posted to the UI
	 * thread.
	 */
	class AddProgress extends TimerTask {
	    @Override 
	    public void run() {
	    	// Shows the current value, then decrements: the first tick shows 30 and leaves 29, the
	    	// thirtieth shows 1 and leaves 0.
	    	barraTempo.setProgress(j--);
	    	if (j == 0){
	    		myTimer.cancel();
	    		// evaluated on the UI thread, unless a click took an answer first
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				if (scelta == "") ValutaRisposta();
	    			}
	    		});
	    	}
	    }
	  };

	// Inner Class AsyncTask

	public class RiceviRisposteTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty if the response has no entity, which then falls through to ERRORE.
			String res = new String();

			// Istanzio httpClient e httpPost
			HttpClient httpClient = new DefaultHttpClient();
			// Posts the username and the first song id as a form to the RiceviOpzioni endpoint
			// under myIP.
			HttpPost httpPost = new HttpPost(myIP + "RiceviOpzioni");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone1));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Eseguo la chiamata POST al server
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity responseEntity = response.getEntity();

				if (responseEntity != null) {
					res = EntityUtils.toString(responseEntity);
				}

				// A reply containing HTTPYES anywhere is split on '/': correct title, four
				// options, then stato, each followed by a slash. For A/B/C/D/E/1/HTTPYES, risposta
				// is A, opzione1 to 4 are B to E and stato is 1.
				if (res.contains("HTTPYES")) {

					// i always points just past the previous slash, so each substring takes the
					// text up to the next one.
					int i = 0;
					risposta = res.substring(i, res.indexOf("/"));
					i = res.indexOf("/") + 1;
					opzione1 = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					opzione2 = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					opzione3 = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					opzione4 = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					stato = res.substring(i, res.indexOf("/", i));
					return "HTTPYES";
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached on a network failure or a reply lacking HTTPYES; onPostExecute then shows
			// the error dialog.
			return "ERRORE";
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared first so that a later RiceviRisposte call can start a new fetch.
			mRecTask = null;

			if (result.equals("HTTPYES")) {
				// Labels are set even when stato is 0, so the options stay visible behind the lost
				// dialog.
				risposta1.setText(opzione1);
				risposta2.setText(opzione2);
				risposta3.setText(opzione3);
				risposta4.setText(opzione4);
				
				// State 0 stops the countdown and shows a non-cancelable lost dialog whose OK
				// opens Login and closes this screen, so the song is never loaded.
				if (stato.equals("0")){
					myTimer.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(Domanda1.this);
	    	    	builder.setCancelable(false);
	    	    	builder.setMessage("Spiacente... È scaduto il tempo!");
					builder.setTitle("Hai perso!");
	    			builder.setIcon(R.drawable.alert_sad);
				
	    			builder.setPositiveButton(R.string.ok_button,
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,
	    								int which) {
	    							Intent intent = new Intent(getBaseContext(), Login.class);
	    							startActivity(intent);
	    							finish();
	    						}
	    					});
	    			AlertDialog ad = builder.create();
					ad.show();
					return;
				}

				// Da qui comincia il gioco!
				try {
					// reset puts the player back in a state where setDataSource is allowed; the
					// song is streamed from CANZONI under myIP by the first song id.
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(myIP + "CANZONI/" + idCanzone1 + ".mp3");
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// an answer taken, or time run out, while the song loaded leaves it unplayed
							if (scelta == "" && j > 0) mp.start();
						}
					});
					// prepareAsync returns at once, so the countdown keeps running while the song
					// buffers.
					player.prepareAsync();
				} catch (Exception e) {}
				
			} else {
				// The error dialog only dismisses; the activity, its countdown and the buttons
				// stay active, so a timeout still leads to evaluation.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Domanda1.this);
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
			// Called instead of onPostExecute after cancel, as from onBackPressed.
			mRecTask = null;
		}
	}

	public class ValutaRispostaTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// No background work; the task only hands the result display to onPostExecute on the
			// UI thread.
			return "FATTO";
		}

		@Override
		protected void onPostExecute(final String result) {
			mValRispTask = null;

			// Every button whose label matches risposta is tinted green, so the correct option
			// shows even after a wrong pick or a timeout.
			if (risposta1.getText().equals(risposta)) {
				risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if (risposta2.getText().equals(risposta)) {
				risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if (risposta3.getText().equals(risposta)) {
				risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if (risposta4.getText().equals(risposta)) {
				risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			
			// Stops the song so it does not keep playing under the dialog.
			if (player.isPlaying()) {
				player.stop();
			}
			
			// Disegno la finestra
			AlertDialog.Builder builder = new AlertDialog.Builder(Domanda1.this);
			// Not cancelable, so OK is the only way on to the next question.
			builder.setCancelable(false);
			builder.setMessage("Pronto per la prossima canzone?");
			builder.setTitle("Domanda Successiva");
			builder.setIcon(R.drawable.nota_sfida);

			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							String pkg = getPackageName();
							// Domanda2 gets songs 2 to 5 but not the first; scelta1 carries the
							// pick, empty after a timeout, and titolo1 the correct title.
							Intent intent = new Intent(getBaseContext(), Domanda2.class);
							// Passo i dati utente
							intent.putExtra(pkg + ".user", user);
							intent.putExtra(pkg + ".ruolo", ruolo);
							intent.putExtra(pkg + ".player1", player1);
							intent.putExtra(pkg + ".player2", player2);
							// Passo gli id delle canzoni
							intent.putExtra(pkg + ".idCanzone2", idCanzone2);
							intent.putExtra(pkg + ".idCanzone3", idCanzone3);
							intent.putExtra(pkg + ".idCanzone4", idCanzone4);
							intent.putExtra(pkg + ".idCanzone5", idCanzone5);
							// passo la scelta effettuata
							intent.putExtra(pkg + ".scelta1", scelta);
							intent.putExtra(pkg + ".titolo1", risposta);
							
							startActivity(intent);
							finish();
						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		}

		@Override
		protected void onCancelled() {
			mValRispTask = null;
		}
	}
}
