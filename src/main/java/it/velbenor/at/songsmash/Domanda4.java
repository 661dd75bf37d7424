/*
 * Runs one quiz question: it posts the username and idCanzone4 to the quiz server, splits the
 * slash-separated reply into the correct title, four button labels and a status, then either shows
 * a loss dialog or streams the song while a 30-step bar counts down. The first answer click, or
 * the countdown reaching zero, starts ValutaRispostaTask, which turns the correct button green,
 * stops the music and offers to open Domanda5 with the accumulated choices and titles. The field
 * scelta is shared by the click listeners, the timer and the media callback; once it holds a
 * button's text, later clicks no longer start evaluation.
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

public class Domanda4 extends Activity {
	
	private String user;
	private String ruolo;
	private String player1;
	private String player2;
	/**
	 * idCanzone4 selects this question's options and song; idCanzone5 is only forwarded to
	 * Domanda5.
	 */
	private String idCanzone4;
	private String idCanzone5;
	/**
	 * Choices from earlier questions, passed on unchanged to the next activity.
	 */
	private String scelta1;
	private String scelta2;
	private String scelta3;
	/**
	 * Empty until an answer is taken; it is sent on as scelta4, so after a timeout Domanda5
	 * receives an empty value.
	 */
	private String scelta;
	
	private String titolo1;
	private String titolo2;
	private String titolo3;
	
	private String opzione1;
	private String opzione2;
	private String opzione3;
	private String opzione4;
	private String risposta;
	
	/**
	 * Status parsed from the server reply, where "0" leads to the loss dialog; it keeps the "3"
	 * set in onCreate if the reply lacks the marker.
	 */
	private String stato;
	
	private Button risposta1;
	private Button risposta2;
	private Button risposta3;
	private Button risposta4;
	
	private ProgressBar barraTempo;
	
	/**
	 * Non-null only while a task is running; RiceviRisposte and ValutaRisposta use these to refuse
	 * a second start, and each task clears its own field in onPostExecute or onCancelled.
	 */
	private RiceviRisposteTask mRecTask = null;
	private ValutaRispostaTask mValRispTask = null;
	
	/**
	 * Countdown steps left, decremented once per timer tick.
	 */
	private int j = 30;
	
	MediaPlayer player = new MediaPlayer(); 
	AddProgress progress = new AddProgress();
	/**
	 * A cancelled Timer cannot be scheduled again, so after a click, timeout or back press the
	 * countdown is over for this activity.
	 */
	Timer myTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domanda4);
		
		scelta="";
		stato="3";
		
		risposta1 = (Button) findViewById(R.id.prima_risposta);
		risposta2 = (Button) findViewById(R.id.seconda_risposta);
		risposta3 = (Button) findViewById(R.id.terza_risposta);
		risposta4 = (Button) findViewById(R.id.quarta_risposta);
		
		barraTempo = (ProgressBar) findViewById(R.id.progressBar);
		
		String pkg = getPackageName();
		Intent intent=getIntent();
		user=intent.getStringExtra(pkg+".user");
		ruolo=intent.getStringExtra(pkg+".ruolo");
		player1=intent.getStringExtra(pkg+".player1");
		player2=intent.getStringExtra(pkg+".player2");
		idCanzone4=intent.getStringExtra(pkg+".idCanzone4");
		idCanzone5=intent.getStringExtra(pkg+".idCanzone5");
		scelta1=intent.getStringExtra(pkg+".scelta1");
		scelta2=intent.getStringExtra(pkg+".scelta2");
		scelta3=intent.getStringExtra(pkg+".scelta3");
		titolo1=intent.getStringExtra(pkg+".titolo1");
		titolo2=intent.getStringExtra(pkg+".titolo2");
		titolo3=intent.getStringExtra(pkg+".titolo3");
		
		// The fetch starts before the countdown is scheduled, so the 3-second delay below gives
		// the options time to arrive before the bar moves.
		RiceviRisposte();
		
		//Imposto il max a 30 nella progress bar
		barraTempo.setMax(30);
		
		//Faccio partire il timer per la progress bar con 3 secondi di ritardo
		myTimer.schedule(progress, 3000, 1000);
		
		//Listner per la prima risposta
		findViewById(R.id.prima_risposta).setOnClickListener(
		new View.OnClickListener() {
		  public void onClick(View v) {
			  
			  	// The countdown stops on every click, even one ignored below because an answer is
			  	// already recorded.
			  	myTimer.cancel();
				// A button is correct when its text equals risposta; while risposta is still null
				// this is false, so a click before the reply lands takes the red branch.
				if(risposta1.getText().equals(risposta) && scelta=="")
				{
					risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					scelta=(String) risposta1.getText();

					// The green or red tint set here stays visible while ValutaRispostaTask also
					// marks the correct button green.
					ValutaRisposta();
				}
				else if(scelta=="")
				{
					risposta1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta1.getText();	
					
					ValutaRisposta();
				}
		  }
		});
		
		//Listner per la seconda risposta
		findViewById(R.id.seconda_risposta).setOnClickListener(
		new View.OnClickListener() {
		  public void onClick(View v) {
			  
			  	myTimer.cancel();
				if(risposta2.getText().equals(risposta) && scelta=="")
				{
					risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta2.getText();
					
					
					ValutaRisposta();
				}
				else if(scelta=="")
				{
					risposta2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta2.getText();
					
					ValutaRisposta();
				}
		  }
		});
		
		//Listner per la terza risposta
		findViewById(R.id.terza_risposta).setOnClickListener(
		new View.OnClickListener() {
		  public void onClick(View v) {
			  
			  	myTimer.cancel();
				if(risposta3.getText().equals(risposta) && scelta=="")
				{
					risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta3.getText();
					
					
					ValutaRisposta();
				}
				else if(scelta=="")
				{
					risposta3.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta3.getText();
					
					ValutaRisposta();
				}
		  }
		});
		
		//Listner per la quarta risposta
		findViewById(R.id.quarta_risposta).setOnClickListener(
		new View.OnClickListener() {
		  public void onClick(View v) {
			  
			  	myTimer.cancel();
				if(risposta4.getText().equals(risposta) && scelta=="")
				{
					risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta4.getText();
					
					
					ValutaRisposta();
				}
				else if(scelta=="")
				{
					risposta4.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					
					scelta=(String) risposta4.getText();
					
					ValutaRisposta();
				}
		  }
		});
	}
	

	//METODO PER RICEVE LE OPZIONI DEL MINIGIOCO
	public void RiceviRisposte() {
		// A fetch already in flight is left alone, so at most one RiceviRisposteTask runs at a
		// time.
		if (mRecTask != null) {
			return;
		}
		else
		{
			mRecTask = new RiceviRisposteTask();
			mRecTask.execute((Void) null);
		}
	}
	
	//METODO PER VALUTARE LA SCELTA
	public void ValutaRisposta() {
		if (mValRispTask != null) {
			return;
		}
		else
		{
			mValRispTask = new ValutaRispostaTask();
			mValRispTask.execute((Void) null);
		}
	}

	//CANCELLA LE NOTIFICHE QUANDO LA FINESTRA PERDE IL FOCUS
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(!hasFocus) {
			
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app has posted each time the window loses focus.
			notificationManager.cancelAll();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Ferma timer e musica e chiude l'attivita'
		myTimer.cancel();
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no dialog or song
		// starts after finish.
		if (mRecTask != null) mRecTask.cancel(true);
		if(player.isPlaying()) 
			player.stop();
		finish();
	    
	}

	@Override
	protected void onDestroy() {
		myTimer.cancel();
		// The player must not be used after release.
		player.release();
		super.onDestroy();
	}
	
	//Classe che implementa il timer
	class AddProgress extends TimerTask{

		@Override
		public void run() {
			
			// The bar shows j before it drops: ticks display 30, 29, … 1, and j reaches 0 on the
			// thirtieth tick, 3000 + 29 × 1000 = 32000 ms after scheduling.
			barraTempo.setProgress(j--);
			if(j==0)
			{
				// Cancelling from inside run makes this the last tick.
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
	
	//Task asincrono per ricevere le opzioni
	public class RiceviRisposteTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String res = new String();
			
			HttpClient httpClient = new DefaultHttpClient();
			// The request sends username and idCanzone4 as URL-encoded form fields.
			HttpPost httpPost = new HttpPost("http://quiz-server.example/QuizServer/RiceviOpzioni");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("username", user));
			nameValuePairs.add(new BasicNameValuePair("idCanzone", idCanzone4));
				
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
		            res = EntityUtils.toString(responseEntity);
		        }
				
				// The reply must read answer/option1/option2/option3/option4/status/ and contain
				// the marker, with a slash after every field; for example "T/A/T/B/C/1/HTTPYES"
				// gives risposta "T", buttons A, T, B, C and stato "1".
				if(res.contains("HTTPYES"))
				{
					int inizio,fine;

					// Each field starts just past the previous slash and ends before the next one.
					inizio=0;
					fine=res.indexOf("/");
					risposta=res.substring(inizio, fine);
					
					inizio=fine+1;
					fine=res.indexOf("/",inizio);
					opzione1=res.substring(inizio, fine);
					
					inizio=fine+1;
					fine=res.indexOf("/",inizio);
					opzione2=res.substring(inizio, fine);
					
					inizio=fine+1;
					fine=res.indexOf("/",inizio);
					opzione3=res.substring(inizio, fine);
					
					inizio=fine+1;
					fine=res.indexOf("/",inizio);
					opzione4=res.substring(inizio, fine);
					
					inizio=fine+1;
					fine=res.indexOf("/",inizio);
					stato=res.substring(inizio, fine);
					
					
					// Parsed values stay in the fields; only the marker reaches onPostExecute,
					// which reads them on the UI thread.
					return "HTTPYES";
				}
				else
					return "ERRORE";
				
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			// Reached when sending the request or reading the reply throws; like a reply without
			// the marker, it leads to the error dialog.
			return "ERRORE";
		}

		@Override
		protected void onPostExecute(final String success) {
			
			// Cleared first so RiceviRisposte can start a new fetch later.
			mRecTask = null;
			
			if (success.equals("HTTPYES")) {
				
				risposta1.setText(opzione1);
				risposta2.setText(opzione2);
				risposta3.setText(opzione3);
				risposta4.setText(opzione4);
				
				// Status "0" stops the countdown and shows the time-expired dialog, whose OK opens
				// Login and finishes this activity, so no song is loaded.
				if(stato.equals("0"))
				{
					myTimer.cancel();
					// Mostro il popup con l'errore
					AlertDialog.Builder builder = new AlertDialog.Builder(Domanda4.this);
					builder.setCancelable(false);
					builder.setMessage("Spiacente... \u00c8 scaduto il tempo!");
					builder.setTitle("Hai perso!");
					builder.setIcon(R.drawable.alert_sad);
					builder.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) 
								{	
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
					// Returns the player to the idle state, which setDataSource requires.
					player.reset();
				    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				    // The song file is named after idCanzone4.
				    player.setDataSource("http://quiz-server.example/QuizServer/CANZONI/"+idCanzone4+".mp3");
				    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				    	public void onPrepared(MediaPlayer mp) {
				    		// an answer taken, or time run out, while the song loaded leaves it unplayed
				    		if (scelta == "" && j > 0) mp.start();
				    	}
				    });
				    // Preparation runs asynchronously and playback begins in onPrepared; any
				    // exception in this setup is swallowed, so the question goes on without music.
				    player.prepareAsync();
				    
				}
				catch ( Exception e)
				{
				}
			
			}
			else{
			
				// Mostro il popup di errore
				AlertDialog.Builder builder = new AlertDialog.Builder(Domanda4.this);
				// Not cancelable, so only the OK button closes the dialog.
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa \u00e8 andato storto!");
				builder .setTitle("Errore");
		
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() 
						{
							// OK only dismisses; the countdown keeps running, and its timeout
							// still starts evaluation.
							public void onClick(DialogInterface dialog,int id) { }
						});
				AlertDialog ad = builder.create();
				ad.show();
			}

		}

		@Override
		protected void onCancelled() {
			mRecTask = null;
		}
	}
	
	//Task asincrono per valutare la risposta
	public class ValutaRispostaTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
		
			// No background work is done; the task only moves the result display to onPostExecute
			// on the UI thread.
			return "FATTO";
			
		}
			
			

		@Override
		protected void onPostExecute(final String success) {
			
			mValRispTask = null;
			
			//Coloro di verde il pulsante con la risposta corretta
			
			if(risposta1.getText().equals(risposta))
				risposta1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			
			// Each button is tested on its own, so every button whose text equals risposta turns
			// green.
			if(risposta2.getText().equals(risposta))
				risposta2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			
			if(risposta3.getText().equals(risposta))
				risposta3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
			
			if(risposta4.getText().equals(risposta))
				risposta4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);			
			
		    // Stops the song after an answer or a timeout; a song still loading is not started
		    // later, because onPrepared finds scelta set or j at 0.
		    if(player.isPlaying()) 
				player.stop();
				
			
			// Mostro il popup per la domanda successiva
			AlertDialog.Builder builder = new AlertDialog.Builder(Domanda4.this);
			builder.setCancelable(false);
			builder.setMessage("Pronto per la prossima canzone?");
			builder.setTitle("Domanda Successiva");
			builder.setIcon(R.drawable.nota_sfida);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							
							// Lancio la prossima attivita'
							String pkg = getPackageName();
							Intent intent = new Intent(getBaseContext(), Domanda5.class);
							intent.putExtra(pkg+".user", user);
							intent.putExtra(pkg+".ruolo", ruolo);
							intent.putExtra(pkg+".player1", player1);
							intent.putExtra(pkg+".player2", player2);
							// Only the next song's id is forwarded.
							intent.putExtra(pkg+".idCanzone5", idCanzone5);
							intent.putExtra(pkg+".scelta1", scelta1);
							intent.putExtra(pkg+".scelta2", scelta2);
							intent.putExtra(pkg+".scelta3", scelta3);
							// On timeout this is the empty string.
							intent.putExtra(pkg+".scelta4", scelta);
							intent.putExtra(pkg+".titolo1", titolo1);
							intent.putExtra(pkg+".titolo2", titolo2);
							intent.putExtra(pkg+".titolo3", titolo3);
							// titolo4 is this question's correct title, not the label the player
							// picked.
							intent.putExtra(pkg+".titolo4", risposta);
							
							startActivity(intent);
							finish();

						}
					});
			AlertDialog ad = builder.create();
			ad.show();
			
			
		}

		@Override
		protected void onCancelled() {
			// Cleared so a later ValutaRisposta call can start a new task.
			mValRispTask = null;
		}
	}
	
	
	
}
