/*
 * Runs one timed quiz question. onCreate starts RiceviRisposteTask, which posts the user and song
 * id to the server and parses the correct answer, four options and a state code from the reply.
 * onPostExecute puts the options on the four buttons and streams the song, or shows a loss dialog
 * when the state is "0". A Timer drains a 30-step bar. Either a button click or the bar reaching
 * zero calls ValutaRisposta, which highlights the correct button, stops the music and offers to
 * open Domanda3 with the carried game values. The field scelta stays empty until an answer is
 * taken, and the click, timeout and playback paths all check it.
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

public class Domanda2 extends Activity{
	
	//Variabili globali
	private String risposta, opzione1, opzione2, opzione3, opzione4, stato, scelta, titolo1;
	private String user, ruolo, player1, player2, scelta1, idCanzone2, idCanzone3, idCanzone4, idCanzone5;
	private Button risposta1, risposta2, risposta3, risposta4;
	private ProgressBar progr;
	/**
	 * Stays non-null while an options request is running; RiceviRisposte checks it so that only
	 * one request runs at a time.
	 */
	private RiceviRisposteTask mRecTask = null;
	/**
	 * Guards ValutaRisposta in the same way, so a click and a timeout landing together start only
	 * one evaluation.
	 */
	private ValutaRispostaTask mValRispTask = null;
	/**
	 * Seconds left, counted down from 30 by AddProgress. It is also read when the song becomes
	 * ready, so a song that loads after time has run out stays silent.
	 */
	private int j = 30;
	
	//Creo il riproduttore di musica
	MediaPlayer player = new MediaPlayer();
    AddProgress progress = new AddProgress(); //Task periodico per la barra del tempo
    Timer myTimer = new Timer(); //Timer per la barra del tempo
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Toglie la barra del titolo
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Placeholder state until the server replies; only the value "0" is acted on later.
		stato = "3";
		scelta = "";
		setContentView(R.layout.activity_domanda2);
		//Assegno a ciascun valore il pulsante corrispondente
		risposta1 = (Button) findViewById(R.id.prima_risposta);
		risposta2 = (Button) findViewById(R.id.seconda_risposta);
		risposta3 = (Button) findViewById(R.id.terza_risposta);
		risposta4 = (Button) findViewById(R.id.quarta_risposta);		
		progr = (ProgressBar) findViewById(R.id.progressBar);
		final Intent intent = getIntent();
		String pkg = getPackageName();
		user = intent.getStringExtra(pkg+".user"); //username utente
		ruolo = intent.getStringExtra(pkg+".ruolo");
		player1 = intent.getStringExtra(pkg+".player1");
		player2 = intent.getStringExtra(pkg+".player2");
		idCanzone2 = intent.getStringExtra(pkg+".idCanzone2"); //id seconda canzone
		idCanzone3 = intent.getStringExtra(pkg+".idCanzone3"); //id terza canzone
		idCanzone4 = intent.getStringExtra(pkg+".idCanzone4"); //id quarta canzone
		idCanzone5 = intent.getStringExtra(pkg+".idCanzone5"); //id quinta canzone
		scelta1 = intent.getStringExtra(pkg+".scelta1");
		titolo1 = intent.getStringExtra(pkg+".titolo1");
		//Ricevo risposte dal server
		RiceviRisposte();
		
		//Prima di far partire il Timer...
		progr.setMax(30);
		myTimer.schedule(progress, 3000, 1000); //Dopo 3 secondi esegue AddProgress ogni secondo
		
		//Ascolto del click sui pulsanti per la prima risposta
		findViewById(R.id.prima_risposta).setOnClickListener(new OnClickListener(){
			// The countdown is cancelled before the answer is checked. The first click sets
			// scelta, which tints that button green or red and starts evaluation; later clicks
			// only cancel the timer again.
			public void onClick(View v){
				myTimer.cancel();
				if(risposta1.getText().equals(risposta) && scelta == ""){
					risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					scelta = (String) risposta1.getText();
					ValutaRisposta();
				}
				else {
					if(scelta == ""){
						risposta1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						scelta = (String) risposta1.getText();
						ValutaRisposta();
					}
				}
			}
		});
				
		//Ascolto del click sui pulsanti per la seconda risposta
		findViewById(R.id.seconda_risposta).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				myTimer.cancel();
				if(risposta2.getText().equals(risposta) && scelta == ""){
					risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					scelta = (String) risposta2.getText();
					ValutaRisposta();
				}
				else {
					if(scelta == ""){
						risposta2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						scelta = (String) risposta2.getText();
						ValutaRisposta();
					}
				}
			}
		});
						
		//Ascolto del click sui pulsanti per la terza risposta
		findViewById(R.id.terza_risposta).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				myTimer.cancel();
				if(risposta3.getText().equals(risposta) && scelta == ""){
					risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					scelta = (String) risposta3.getText();
					ValutaRisposta();
				}
				else {
					if(scelta == ""){
						risposta3.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						scelta = (String) risposta3.getText();
						ValutaRisposta();
					}
				}
			}
		});
								
		//Ascolto del click sui pulsanti per la quarta risposta
		findViewById(R.id.quarta_risposta).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				myTimer.cancel();
				if(risposta4.getText().equals(risposta) && scelta == ""){
					risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);	
					scelta = (String) risposta4.getText();
					ValutaRisposta();
				}
				else {
					if(scelta == ""){
						risposta4.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						scelta = (String) risposta4.getText();
						ValutaRisposta();
					}
				}
			}
		});	
	}//chiudo il metodo onCreate
		
	//Quando la finestra perde il focus, cancella tutte le notifiche
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs only when focus is lost.
		if(!hasFocus) { 
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}
		
	//Sovrascrizione del tasto back
	public void onBackPressed(){
		// The timer, the options request and the song are stopped before finish() so that none
		// goes on after the screen is closed.
		myTimer.cancel();
		if (mRecTask != null) mRecTask.cancel(true);
		if(player.isPlaying()){
		player.stop();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer again is harmless after onBackPressed or a timeout. Releasing the
		// player frees it for good, so it must not be used after this point.
		myTimer.cancel();
		player.release();
		super.onDestroy();
	}
		
	//Sezione del progress
	
	class AddProgress extends TimerTask{
		/**
		 * Runs on the Timer thread. The first run, 3 s after scheduling, shows 30 and leaves j at
		 * 29. The 30th run, at about 32 s, shows 1 and leaves j at 0, which ends the countdown.
		 */
		public void run(){
			progr.setProgress(j--);
			// The test uses the value after the decrement, so the run that shows 1 is the last
			// one.
			if(j == 0){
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
	
	//Sezione del task asincrono di ricezione risposte
	
	public void RiceviRisposte(){
		if (mRecTask == null) {
			mRecTask = new RiceviRisposteTask();
			mRecTask.execute((Void) null);
		}
    }	
	
	public class RiceviRisposteTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpclient;
		    HttpPost httppost;
		    HttpResponse response;
		    HttpEntity entity;
		    // Starts empty, so an empty response body still fails the HTTPYES test and ends in
		    // "ERRORE".
		    String result = new String();	    
		    			
			httpclient = new DefaultHttpClient(); //Assegno il client
			httppost = new HttpPost("http://quiz-server.example/QuizServer/RiceviOpzioni");
			// The initial capacity matches the two form fields that are sent.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("username", user));
	        nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone2));
	        
	        try {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	response = httpclient.execute(httppost);
		    	entity = response.getEntity(); //Assegno l'entita' ricevuta
		    	if(entity != null) {
		    		result = EntityUtils.toString(entity); //Converto l'entita' in stringa
		    	}
		    	// The reply must contain at least six slashes; the fields are read in the slash
		    	// positions before the marker is otherwise checked.
		    	if(result.contains("HTTPYES")){
		    		//Parso la stringa per ricavare le sole opzioni
		    		risposta = result.substring(0, result.indexOf("/")); //Ricavo la risposta
		    		opzione1 = result.substring(result.indexOf("/")+1, result.indexOf("/", result.indexOf("/")+1)); //Opzione1
		    		opzione2 = result.substring(result.indexOf("/", result.indexOf("/")+1)+1, result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1));
		    		opzione3 = result.substring(result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1, result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1));
		    		opzione4 = result.substring(result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1)+1, result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1)+1));
		    		stato = result.substring(result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1)+1)+1, result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/", result.indexOf("/")+1)+1)+1)+1)+1));
		    		return "HTTPYES";
		    	}
		    } 
		    catch (ClientProtocolException e) { e.printStackTrace(); } 
		    catch (IOException e) { e.printStackTrace(); }
			// Reached both when the marker is missing and when the request throws; onPostExecute
			// then shows the error dialog.
			return "ERRORE";
			}//Chiudo il metodo doInBackground
		
		@Override
		protected void onPostExecute(final String result) {
			// Cleared first so that RiceviRisposte could start a new request.
			mRecTask = null;
			
			if(result.equals("HTTPYES")){
				risposta1.setText(opzione1);
		    	risposta2.setText(opzione2);
	    		risposta3.setText(opzione3);
	    		risposta4.setText(opzione4);
	    		
	    		// State "0" makes the player lose at once. The countdown stops, no song is played,
	    		// and the OK button returns to Login.
	    		if(stato.equals("0")){
					myTimer.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(Domanda2.this);
					builder.setCancelable(false);
					builder.setMessage("Spiacente... \u00c8 scaduto il tempo!");
					builder.setTitle("Hai perso!");
					builder.setIcon(R.drawable.alert_sad);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {   
							Intent intent = new Intent(getBaseContext(), Login.class);
							startActivity(intent);
							finish();
						}
					});
					AlertDialog ad = builder.create();
					ad.show();
					return;
				}
	    		
	    		//Provo a settare il riproduttore e far partire la musica
				try{
					//Faccio partire la canzone...
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// The song file is named after idCanzone2 and streamed from the server.
					player.setDataSource("http://quiz-server.example/QuizServer/CANZONI/"+idCanzone2+".mp3");
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// an answer taken, or time run out, while the song loaded leaves it unplayed
							if (scelta == "" && j > 0) mp.start();
						}
					});
					// Preparation runs in the background, and playback starts in onPrepared.
					player.prepareAsync();
				}
				catch(Exception exc){ 
				}
			}
		    else {
		    	// The dialog closes without any other action. The countdown keeps running, so the
		    	// timeout still leads to evaluation with no options shown.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Domanda2.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa \u00e8 andato storto!");
				builder.setTitle("Errore");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();
		    }

		}//Chiudo il metodo onPostExecute
		
		@Override
		protected void onCancelled() {
			mRecTask = null;
		}
	
	}//Chiudo l'AsyncTask fatto per la ricezione risposte dal server
	
	//Sezione del task asincrono di verifica risposta
	
	public void ValutaRisposta(){
		if(mValRispTask == null) {
			mValRispTask = new ValutaRispostaTask();
			mValRispTask.execute((Void) null);
		}
	}
	
	public class ValutaRispostaTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Does no background work; the task only moves the evaluation into onPostExecute on the UI
		 * thread.
		 */
		@Override
		protected String doInBackground(Void... arg0) {		
			return "FATTO";
		}
		
		@Override
		protected void onPostExecute(final String result) {
			mValRispTask = null;
			
			// Every button whose text equals the correct answer turns green, whatever was chosen.
			// A wrongly chosen button keeps the red tint it got on click.
			if(risposta1.getText().equals(risposta)){
				risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if(risposta2.getText().equals(risposta)){
				risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if(risposta3.getText().equals(risposta)){
				risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			if(risposta4.getText().equals(risposta)){
				risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			}
			
			// The song stops whether the question ended by a click or by the timeout.
			if(player.isPlaying()){
				player.stop();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Domanda2.this);
			builder.setCancelable(false);
			builder.setMessage("Pronto per la prossima canzone?");
			builder.setTitle("Domanda Successiva");
			builder.setIcon(R.drawable.nota_sfida);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Forwards the user, role and players, the remaining song ids (3 to 5), and
					// the earlier choice and title. idCanzone2 itself is not passed on.
					String pkg = getPackageName();
					Intent intent = new Intent(getBaseContext(), Domanda3.class);
					intent.putExtra(pkg+".user", user);
					intent.putExtra(pkg+".ruolo", ruolo);
					intent.putExtra(pkg+".player1", player1);
					intent.putExtra(pkg+".player2", player2);
					intent.putExtra(pkg+".idCanzone3", idCanzone3);
					intent.putExtra(pkg+".idCanzone4", idCanzone4);
					intent.putExtra(pkg+".idCanzone5", idCanzone5);
					intent.putExtra(pkg+".scelta1", scelta1);
					// After a timeout scelta is still empty, so Domanda3 receives an empty second
					// choice.
					intent.putExtra(pkg+".scelta2", scelta);
					intent.putExtra(pkg+".titolo1", titolo1);
					// The correct answer is passed on as the second title.
					intent.putExtra(pkg+".titolo2", risposta);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		}
		
		@Override
		protected void onCancelled() {
			// Frees the guard so that a later ValutaRisposta call can start a new task.
			mValRispTask = null;
		}
	}

}
