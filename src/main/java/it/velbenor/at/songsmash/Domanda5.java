/*
 * Runs the fifth and final question of a song quiz turn: it asks the server for the correct title,
 * four options and a status for one song, streams that song, and lets the user pick one of four
 * buttons within thirty seconds. Values from the launching intent go into fields, and
 * RiceviRisposteTask fills the buttons and starts playback. Either a button click or the countdown
 * reaching zero calls ValutaRisposta. ValutaRispostaTask reveals the right answer, stops the music
 * and starts VerificaTask to recheck the status, and its dialog forwards the earlier choices and
 * titles plus this question's to Riepilogo. An empty scelta marks that no answer has been taken
 * yet.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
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

public class Domanda5 extends Activity {
	
	/**
	 * These values are only forwarded: scelta1 to scelta4 and titolo1 to titolo4 go on to
	 * Riepilogo unchanged, next to this question's scelta and risposta.
	 */
	private String user, ruolo, player1, player2, idCanzone5, scelta1, scelta2, scelta3, scelta4;
	/**
	 * risposta is the correct title parsed from the server, opzione1 to opzione4 become button
	 * labels, scelta holds the picked button's text, and stato is the server status field, where
	 * "0" leads to the time-expired dialog.
	 */
	private String risposta, opzione1, opzione2, opzione3, opzione4, scelta, stato, titolo1, titolo2, titolo3, titolo4;
	private ProgressBar barraTempo;
	private Button risposta1, risposta2, risposta3, risposta4;
	private RiceviRisposteTask mRecTask = null;
	private ValutaRispostaTask mValRispTask = null;
	private VerificaTask mVerTask = null;
	/**
	 * Seconds left, counted down from 30 by AddProgress; onPrepared also reads it so a song that
	 * finishes loading after the timeout stays silent.
	 */
	private int j = 30;
	/**
	 * A single player serves the whole activity; it is stopped on evaluation or back and released
	 * in onDestroy, after which it cannot be used again.
	 */
	MediaPlayer player = new MediaPlayer();
	AddProgress progress = new AddProgress();
	/**
	 * A cancelled Timer cannot schedule again, so once a click, the timeout or an expired status
	 * cancels it, the countdown stops for good; repeated cancel calls have no further effect.
	 */
	Timer myTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Per rimuovere il titolo dell'activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domanda5);
		
		// Any value other than "0" works here: it keeps the expiry checks false until a server
		// reply replaces it.
		stato = "3";
		// Empty means no answer yet; the click handlers and the timeout both test this before
		// evaluating, so only the first answer counts.
		scelta = "";
		
		risposta1 = (Button)findViewById(R.id.prima_risposta);
		risposta2 = (Button)findViewById(R.id.seconda_risposta);
		risposta3 = (Button)findViewById(R.id.terza_risposta);
		risposta4 = (Button)findViewById(R.id.quarta_risposta);
		
		barraTempo = (ProgressBar) findViewById(R.id.progressBar);
		
		Intent intent = getIntent();
		String pkg = getPackageName();
		
		//Preleva i valori dall'intent
		user = intent.getStringExtra(pkg + ".user");
		ruolo = intent.getStringExtra(pkg + ".ruolo");
		player1 = intent.getStringExtra(pkg + ".player1");
		player2 = intent.getStringExtra(pkg + ".player2");
		
		idCanzone5 = intent.getStringExtra(pkg + ".idCanzone5");
		
		scelta1 = intent.getStringExtra(pkg + ".scelta1");
		scelta2 = intent.getStringExtra(pkg + ".scelta2");
		scelta3 = intent.getStringExtra(pkg + ".scelta3");
		scelta4 = intent.getStringExtra(pkg + ".scelta4");
		
		titolo1 = intent.getStringExtra(pkg + ".titolo1");
		titolo2 = intent.getStringExtra(pkg + ".titolo2");
		titolo3 = intent.getStringExtra(pkg + ".titolo3");
		titolo4 = intent.getStringExtra(pkg + ".titolo4");
		
		// The fetch starts before the countdown, so options and song load while time is already
		// running; the buttons are clickable meanwhile.
		RiceviRisposte();
		
		barraTempo.setMax(30);
		// The first tick comes after one second, then one per second: the first tick shows 30 and
		// leaves j at 29, and the thirtieth shows 1 and leaves j at 0, which ends the countdown.
		myTimer.schedule(progress, 1000, 1000);
		
		//Viene scelta la risposta
		findViewById(R.id.prima_risposta).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The countdown stops on every click, including a repeat click after an answer,
				// which otherwise does nothing.
				myTimer.cancel();
				
				// Before the server reply arrives risposta is still null, so a click then always
				// takes the red branch; a repeat click fails the scelta test in both branches and
				// is ignored.
				if(risposta1.getText().equals(risposta) && scelta == "") {
					//Risposta giusta
					risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					// The picked text later travels to Riepilogo as scelta5, next to the correct
					// title as titolo5.
					scelta = (String) risposta1.getText();
					ValutaRisposta();
				} else {
					//Risposta sbagliata
					if(scelta == ""){
						risposta1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						
						scelta = (String) risposta1.getText();
						ValutaRisposta();
					}
				}
			}
		});
		// Same logic as the first button, applied to the second one.
		findViewById(R.id.seconda_risposta).setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				myTimer.cancel();
				
				if(risposta2.getText().equals(risposta) && scelta == "") {
					//Risposta giusta
					risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta = (String) risposta2.getText();
					ValutaRisposta();
				} else {
					//Risposta sbagliata
					if(scelta == ""){
						risposta2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						
						scelta = (String) risposta2.getText();
						ValutaRisposta();
					}
				}
			}
		});
		// Same logic as the first button, applied to the third one.
		findViewById(R.id.terza_risposta).setOnClickListener((new View.OnClickListener() {
		
			public void onClick(View v) {
				myTimer.cancel();
				
				if(risposta3.getText().equals(risposta) && scelta == "") {
					//Risposta giusta
					risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta = (String) risposta3.getText();
					ValutaRisposta();
				} else {
					//Risposta sbagliata
					if(scelta == ""){
						risposta3.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						
						scelta = (String) risposta3.getText();
						ValutaRisposta();
					}
				}
			}
		}));
		// Same logic as the first button, applied to the fourth one.
		findViewById(R.id.quarta_risposta).setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				myTimer.cancel();
				
				if(risposta4.getText().equals(risposta) && scelta == "") {
					//Risposta giusta
					risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta = (String) risposta4.getText();
					ValutaRisposta();
				} else {
					//Risposta sbagliata
					if(scelta == ""){
						risposta4.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
						
						scelta = (String) risposta4.getText();
						ValutaRisposta();
					}
				}
			}
		});
	}
	
	//Riceve la domanda e le risposte dal server
	public void RiceviRisposte() {
        // Blocks a second fetch while one is running; the field is cleared in onPostExecute and
        // onCancelled, so a later call can fetch again.
        if (mRecTask == null) {
        	mRecTask = new RiceviRisposteTask();
        	mRecTask.execute((Void) null);
        }
    }	
	
	//Mostra la risposta corretta e chiude il turno
	public void ValutaRisposta() {
        // The guard only blocks overlapping runs: once the task finishes, the field is null again,
        // so the empty-scelta checks in the callers are what keep a turn from being evaluated
        // twice.
        if (mValRispTask == null) {
        	mValRispTask = new ValutaRispostaTask();
        	mValRispTask.execute((Void) null);
        }
    }
	
	//Verifica se il tempo è scaduto
	public void VerificaScadenza() {
        // Called from ValutaRispostaTask after an answer to ask the server again whether the turn
        // has expired.
        if (mVerTask == null) {
        	mVerTask = new VerificaTask();
        	mVerTask.execute((Void) null);
        }
    }
	
	public void onWindowFocusChanged(boolean hasFocus) {
        
        // The window also loses focus when this activity's own dialogs appear, so showing one
        // clears every notification this app has posted.
        if (!hasFocus) {
            // Chiude tutte le notifiche
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }
	
	@Override
    public void onBackPressed() {
		//Ferma il timer e la musica prima di uscire
		myTimer.cancel();
		// Only the fetch task is cancelled; cancel(true) routes it to onCancelled instead of
		// onPostExecute, so no dialog or playback is started for a finishing activity.
		if (mRecTask != null) mRecTask.cancel(true);
		// The isPlaying check limits stop to a player that is actually playing.
		if (player.isPlaying()){
			player.stop();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		myTimer.cancel();
		// After release the player must not be touched again; onDestroy runs after every finish
		// call in this activity.
		player.release();
		super.onDestroy();
	}
	
	class AddProgress extends TimerTask {
	    @Override
	    public void run() { 
	    	// Runs on the Timer's own thread: the current j is shown first and then decremented,
	    	// so the bar goes 30, 29 and so on down to 1.
	    	barraTempo.setProgress(j--); 
	    	
	    	if(j == 0) {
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

	/**
	 * Posts username and song id from a background thread; the parsed fields are then read by
	 * onPostExecute on the UI thread.
	 */
	public class RiceviRisposteTask extends AsyncTask<Void, Void, String> {

	 	@Override
		protected String doInBackground(Void... params) {
	 		// Starts empty, so a reply with no entity fails the HTTPYES test and the task returns
	 		// ERRORE.
	 		String res = new String();
    	
	 		//Connessione al server
	 		HttpClient httpClient = new DefaultHttpClient();
        
	 		//Indirizzo dove inviare i dati
	 		HttpPost httpPost = new HttpPost("http://music-quiz.example/SongSmashServer/RiceviOpzioni");
			
	 		//Utilizziamo una lista di parametri
	 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	 		nameValuePairs.add(new BasicNameValuePair("username", user));
	 		nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone5));
		
	 		//Impostiamo il web client
	 		try {
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	           
	            //Inviamo i parametri nella richiesta HTTP Post
	            HttpResponse response = httpClient.execute(httpPost);
	            HttpEntity responseEntity = response.getEntity();
            
	            if (responseEntity != null) {
	            	res = EntityUtils.toString(responseEntity);
	            }
            
	            //Successo
	            if (res.contains("HTTPYES")) {
            	
	            	//Leggiamo i dati ricevuti con le opzioni divise con delle "/"
	            	risposta = res.substring(0, res.indexOf("/"));
	            
	            	int i = res.indexOf("/") + 1;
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
	        return "ERRORE";
		}
    
		@Override
		protected void onPostExecute(final String result) {
			// Cleared first, so a later RiceviRisposte call is not blocked by a finished task.
			mRecTask = null;
        
			//Se le opzioni sono state ricevute correttamente
			if (result.equals("HTTPYES")) {
			
				risposta1.setText(opzione1);
				risposta2.setText(opzione2);
				risposta3.setText(opzione3);
				risposta4.setText(opzione4);
			
				// On an expired status, the countdown stops and a non-cancelable dialog sends the
				// user back to Login; the return skips loading the song.
				if (stato.equals("0")) {
					//Scaduto
					myTimer.cancel();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Domanda5.this);
					builder.setCancelable(false);
					builder.setMessage("Spiacente... È scaduto il tempo!");
					builder.setTitle("Hai perso!");
					builder.setIcon(R.drawable.alert_sad);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {				
							//Torna al Login
							Intent intent = new Intent(getBaseContext(), Login.class);
							startActivity(intent);
							
							finish();
						}
					});
					
					AlertDialog ad = builder.create();
					ad.show();
					return;
				}
			
				try {
					//Riproduce la canzone dal server
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// The stream location is built from idCanzone5 with an mp3 suffix.
					player.setDataSource("http://music-quiz.example/SongSmashServer/CANZONI/"+idCanzone5+".mp3");
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// an answer taken, or time run out, while the song loaded leaves it unplayed
							if (scelta == "" && j > 0) mp.start();
						}
					});
					// Preparation runs without blocking the UI thread; playback only begins in the
					// listener above.
					player.prepareAsync();
				} catch (Exception e) {
				}
			}else{
				//Errore client o server
				AlertDialog.Builder builder = new AlertDialog.Builder(Domanda5.this);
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
			mRecTask = null;
		}
	}
	
	/**
	 * The background step does no work; onPostExecute then runs on the UI thread, where all the
	 * evaluation happens.
	 */
	public class ValutaRispostaTask extends AsyncTask<Void, Void, String> {

	 	@Override
		protected String doInBackground(Void... params) {
	 		return "FATTO";
		}
    
		@Override
		protected void onPostExecute(final String result) {
			mValRispTask = null;
        
			// The recheck starts first, and its reply can arrive later and show the lost dialog
			// above the end-of-turn dialog.
			VerificaScadenza();
			
			//Colora la risposta corretta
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
			
			if (player.isPlaying()){
				player.stop();
			}
			
			// This non-cancelable dialog is the only way on to Riepilogo; OK starts it and closes
			// this screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(Domanda5.this);
			builder.setCancelable(false);
			builder.setMessage("Verifica i risultati!");
			builder.setTitle("Fine Turno");
			builder.setIcon(R.drawable.nota_sfida);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					String package_name = getPackageName();
					Intent intent = new Intent(getBaseContext(), Riepilogo.class);
					intent.putExtra(package_name + ".user", user);
					intent.putExtra(package_name + ".ruolo", ruolo);
					intent.putExtra(package_name + ".player1", player1);
					intent.putExtra(package_name + ".player2", player2);
					
					intent.putExtra(package_name + ".scelta1", scelta1);
					intent.putExtra(package_name + ".scelta2", scelta2);
					intent.putExtra(package_name + ".scelta3", scelta3);
					intent.putExtra(package_name + ".scelta4", scelta4);
					// After a timeout with no click, scelta is still empty and is forwarded that
					// way.
					intent.putExtra(package_name + ".scelta5", scelta);
					
					intent.putExtra(package_name + ".titolo1", titolo1);
					intent.putExtra(package_name + ".titolo2", titolo2);
					intent.putExtra(package_name + ".titolo3", titolo3);
					intent.putExtra(package_name + ".titolo4", titolo4);
					// risposta is read when OK is pressed, so a VerificaTask reply parsed before
					// then may already have replaced it with the same field from the new response.
					intent.putExtra(package_name + ".titolo5", risposta);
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
	
	/**
	 * Sends the same request as RiceviRisposteTask and parses every field again, overwriting
	 * risposta and the options; only stato is acted on in onPostExecute.
	 */
	public class VerificaTask extends AsyncTask<Void, Void, String> {

	 	@Override
		protected String doInBackground(Void... params) {
	 		String res = new String();
    	
	 		//Connessione al server
	 		HttpClient httpClient = new DefaultHttpClient();
        
	 		//Indirizzo dove inviare i dati
	 		HttpPost httpPost = new HttpPost("http://music-quiz.example/SongSmashServer/RiceviOpzioni");
			
	 		//Utilizziamo una lista di parametri
	 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	 		nameValuePairs.add(new BasicNameValuePair("username", user));
	 		nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone5));
		
	 		//Impostiamo il web client
	 		try {
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	           
	            //Inviamo i parametri nella richiesta HTTP Post
	            HttpResponse response = httpClient.execute(httpPost);
	            HttpEntity responseEntity = response.getEntity();
            
	            if (responseEntity != null) {
	            	res = EntityUtils.toString(responseEntity);
	            }
            
	            //Successo
	            if (res.contains("HTTPYES")) {
            	
	            	//Leggiamo i dati ricevuti con le opzioni divise con delle "/";
	            	risposta = res.substring(0, res.indexOf("/"));
	            
	            	int i = res.indexOf("/") + 1;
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
	        return "ERRORE";
		}
    
		@Override
		protected void onPostExecute(final String result) {
			mVerTask = null;
        
			//Se lo stato è stato ricevuto correttamente
			if (result.equals("HTTPYES")) {
				
				// A status other than "0" shows nothing, leaving the end-of-turn dialog as the way
				// forward.
				if (stato.equals("0")) {
					//Scaduto
					myTimer.cancel();
					
					// Either this dialog's OK or the end-of-turn OK below it finishes the
					// activity, whichever the user presses first.
					AlertDialog.Builder builder = new AlertDialog.Builder(Domanda5.this);
					builder.setCancelable(false);
					builder.setMessage("Spiacente... È scaduto il tempo!");
					builder.setTitle("Hai perso!");
					builder.setIcon(R.drawable.alert_sad);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							//Torna al Login
							Intent intent = new Intent(getBaseContext(), Login.class);
							startActivity(intent);
							
							finish();
						}
					});
										
					AlertDialog ad = builder.create();
					ad.show();
				}
			}else{
				//Errore client o server
				AlertDialog.Builder builder = new AlertDialog.Builder(Domanda5.this);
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
			mVerTask = null;
		}
	}
}
