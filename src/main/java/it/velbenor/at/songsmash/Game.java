/*
 * Runs the waiting screen before a two-player song match. On start it posts the user and role to
 * the server's Partecipa endpoint in the background, parses the two player names and five song ids
 * from the reply, and shows the names. Tapping the smash button posts the username to
 * VerificaStato. If the user is in game and the song ids are loaded, they move on to Domanda1; if
 * the user is free, they are told time ran out and sent to Login; otherwise an error dialog
 * appears. The join task passes its results to the status task through the activity's fields.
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
import android.view.View;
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

public class Game extends Activity {
	
	private String user;
	private String player1;
	private String player2;
	private String ruolo;
	
	/**
	 * Filled only by a successful join reply, so a null idCanzone1 means the match data has not
	 * arrived yet.
	 */
	private String idCanzone1;
	private String idCanzone2;
	private String idCanzone3;
	private String idCanzone4;
	private String idCanzone5;
	
	private TextView vPlayer1;
	private TextView vPlayer2;
	/**
	 * A non-null task means a request is in flight; it is cleared in onPostExecute or onCancelled
	 * so the next request can start.
	 */
	private IniziaPartitaTask mInizioTask = null;
	private VerificaTask mVerTask = null;
	
	/**
	 * Starts as "0" and is replaced by the eighth field of a successful join reply.
	 */
	private String stato = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		vPlayer1 = (TextView) findViewById(R.id.textPlayer1);
		vPlayer2 = (TextView) findViewById(R.id.textPlayer2);
		
		Intent intent = getIntent();
		String pkg = getPackageName();
		user = intent.getStringExtra(pkg+".user");
		ruolo = intent.getStringExtra(pkg+".ruolo");
		
		// With no role extra the user joins as PLAYER1.
		if(ruolo==null)
			ruolo="PLAYER1";
		
		//faccio partire il thread che partecipano alla partita
		IniziaPartita();
		
		View play = findViewById(R.id.smashButton);
	
		play.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						//avvio la play
						VerificaPartita();
					}
		});
	}
	
public void IniziaPartita(){
		
		// Ignores repeat calls while a join request is still running.
		if (mInizioTask != null){
			return;
		}
				
		mInizioTask = new IniziaPartitaTask();
		mInizioTask.execute((Void) null);
		
	}
	
	public void VerificaPartita(){
		
		// Repeated taps while a status check is in flight start no second request.
		if (mVerTask != null){
			return;
		}
				
		mVerTask = new VerificaTask();
		mVerTask.execute((Void) null);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	    // Clears every notification this app has posted whenever the screen loses focus.
	    if(!hasFocus)
	    {
	        // Cancello tutte le notifiche
	        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        nm.cancelAll();
	       
	    }
	}
	
	@Override
    public void onBackPressed()
    {
	 finish();
    }
	
    // registra la partecipazione alla partita e legge giocatori e canzoni
	public class IniziaPartitaTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String res=new String();
			// Each run builds its own client, and the finally block shuts it down after the
			// request.
			HttpClient httpClient = new DefaultHttpClient();
	    	            
	        HttpPost httpPost = new HttpPost("http://game-server.example/SongSmashServer/Partecipa");
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("username", user));
	        nameValuePairs.add(new BasicNameValuePair("ruolo", ruolo));
	           
	        try {
	        	
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	            HttpResponse response = httpClient.execute(httpPost);
	            HttpEntity responseEntity = response.getEntity();
	            if (responseEntity != null)
	            	res = EntityUtils.toString(responseEntity);
	            
	            
	            // The reply is taken as "/"-separated fields: player1, player2, five song ids,
	            // then a state, each followed by a slash. For "anna/bob/11/12/13/14/15/1/YES",
	            // player1 is "anna" (indexOf gives 4), player2 runs from 5 to 8 giving "bob", the
	            // ids are "11" to "15" and stato is "1".
	            if (res.contains("YES")) {
	 
	            	// campi della risposta separati da "/"
	            	int offset;
	            	// The assignment inside the call stores each slash position in offset, so the
	            	// next field starts one character after it.
	            	player1 = res.substring(0, offset = res.indexOf("/"));
	            	player2 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	idCanzone1 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	idCanzone2 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	idCanzone3 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	idCanzone4 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	idCanzone5 = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	            	stato = res.substring(1+offset, offset = res.indexOf("/", 1+offset));
	              
	            	
	            	return "YES";
	  
	            } else if (res.contains("ERRORE")) {
	 
	               return "ERRORE";
	 
	            }
	        } 
	        catch (ClientProtocolException e) {
	        	e.printStackTrace();
	        } 
	        catch (IOException e) {
	        	e.printStackTrace();
	        }
	        finally {
	        	httpClient.getConnectionManager().shutdown();
	        }
	        
			// Network failures and replies with neither marker end up here, and the empty string
			// takes the error branch in onPostExecute.
			return "";
			
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// Runs on the UI thread, where clearing the field lets IniziaPartita start again.
			mInizioTask = null;
			
			
			// Both "ERRORE" and the empty failure result show the same generic error dialog.
			if (result.equals("YES")) {
				
				vPlayer1.setText(player1);
				vPlayer2.setText(player2);
				
			}else{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Game.this);
																
	            // The dialog can be closed only with its OK button, not with back or an outside
	            // touch.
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
			mInizioTask = null;
			
		}
	}

    // verifica lo stato dell'utente: se in gioco fa partire la prima domanda
	public class VerificaTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String res=new String();
			HttpClient httpClient = new DefaultHttpClient();
	    	            
	        HttpPost httpPost = new HttpPost("http://game-server.example/SongSmashServer/VerificaStato");
	        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("username", user));
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
	            HttpResponse response = httpClient.execute(httpPost);
	            HttpEntity responseEntity = response.getEntity();
	            if (responseEntity != null)
	            	res = EntityUtils.toString(responseEntity);
	            
	            
	            // the join task runs first: without its song ids there is no match to play
	            if (res.contains("INGIOCO") && idCanzone1 != null) {
	            	
	            	return "INGIOCO";
	 
	            } else if (res.contains("LIBERO")) {
	 
	            	return "LIBERO";
	            }
	        	
	        }
	        catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        catch (ParseException e) {
	        	e.printStackTrace();
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        } 
	        finally {
	        	httpClient.getConnectionManager().shutdown();
	        }
	        
			// Any exception or unrecognised reply is reported as ERRORE, so onPostExecute always
			// receives one of its three handled values.
			return "ERRORE";
			
		}
		
		@Override
		protected void onPostExecute(final String result) {
			mVerTask = null;
			
			
			// A status reply of INGIOCO sent before the join data arrived was turned into ERRORE
			// in doInBackground, so only complete match data reaches this branch.
			if (result.equals("INGIOCO")) {
				
				String pkg = getPackageName();
			    // Passes the players, the user, the role and all five song ids on to Domanda1. The
			    // extra keys use the package prefix, as in onCreate.
			    Intent intent = new Intent(getBaseContext(), Domanda1.class);
				
				intent.putExtra(pkg+".player1", player1);
				intent.putExtra(pkg+".player2", player2);
				intent.putExtra(pkg+".user", user);
				intent.putExtra(pkg+".ruolo", ruolo);
				intent.putExtra(pkg+".idCanzone1", idCanzone1);
				intent.putExtra(pkg+".idCanzone2", idCanzone2);
				intent.putExtra(pkg+".idCanzone3", idCanzone3);
				intent.putExtra(pkg+".idCanzone4", idCanzone4);
				intent.putExtra(pkg+".idCanzone5", idCanzone5);
				
				startActivity(intent); 
				// Finishing removes this screen from the back stack, so back from Domanda1 does
				// not return here.
				finish();
				
				
			}else if(result.equals("LIBERO")){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Game.this);
				
				builder.setCancelable(false);
				builder.setMessage("Spiacente... È scaduto il tempo!");
				builder.setTitle("Hai perso!");
				builder.setIcon(R.drawable.alert_sad);
				// Only the OK button leads on. It opens Login and closes this screen, because the
				// user has lost the match.
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface d, int id) {

							// torno alla schermata di login
							Intent intent = new Intent(getBaseContext(), Login.class);
							startActivity(intent); 
							finish();
								
						}

				});
				
				AlertDialog ad = builder.create();
				
				ad.show();
				
			}
			else if (result.equals("ERRORE")) {
			
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Game.this);
				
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
			// Cleared here as well, so a cancelled check does not block later taps on the smash
			// button.
			mVerTask = null;
			
		}
	}
}
