/*
 * Shows a finished match screen while waiting for the opponent's outcome. onCreate reads the saved
 * match record from the private file datiPartita.txt and colours the local player's five slots by
 * comparing each choice with its title. It then starts a Timer that polls the server, first after
 * 1.5 s and then every 20 s. Each tick hops to the UI thread and starts one VerificaTask, and the
 * mVerifyTask field keeps requests from overlapping. When the server answers with HTTPYES, the
 * task colours the opponent's slots, shows the result image and stops polling; touching that image
 * opens Home with the returned stats.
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AttesaPartita extends Activity {

	/**
	 * Non-null only while a request is in flight. It is read and written only on the UI thread
	 * (tick runnable, onPostExecute, onCancelled, onDestroy), so no locking is needed.
	 */
	private VerificaTask mVerifyTask = null;
	private ProgressBar vPalla;
	private TextView vTextPlayer1;
	private TextView vTextPlayer2;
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
	private ImageView vImageRisultato;
	/**
	 * Five characters, one per slot, from the server reply. A '1' at position n paints the
	 * opponent's nth slot with the verde drawable; any other character paints the rosso one.
	 */
	private String statAvversario = "0";
	private String user;
	private String vinte;
	private String pari;
	private String perse;
	private String pkg;
	private String email;
	private String ruolo;
	private String player1;
	private String player2;
	private String scelta1;
	private String scelta2;
	private String scelta3;
	private String scelta4;
	private String scelta5;
	private String titolo1;
	private String titolo2;
	private String titolo3;
	private String titolo4;
	private String titolo5;
	/**
	 * Outcome token from the server (VINTO, PAREGGIATO, PERSO, ELIMINATO). Only these four values
	 * make the result image visible.
	 */
	private String risultato = "0";
	/**
	 * The timer thread runs mPCheck. A cancelled Timer cannot schedule again, so once
	 * myTimer.cancel() runs, polling is over for this activity.
	 */
	PeriodicCheck mPCheck = new PeriodicCheck();
	Timer myTimer =  new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attesa_partita);

		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			// Each line is appended with a trailing newline. Parsing below looks only at '/', so
			// the newline after the last separator is ignored.
			br = new BufferedReader(new InputStreamReader(this.openFileInput("datiPartita.txt")));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
			br.close();
		} catch (OutOfMemoryError om){
			om.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		String result = sb.toString();
		// The record must hold 13 fields, each ending in '/'. For example,
		// "u1/PLAYER1/p1/p2/A/B/C/D/E/A/X/C/D/F/" gives user "u1" and ruolo "PLAYER1" (indexOf
		// finds 2, then j=3 and the next '/' is at 10). Slots 1, 3 and 4 match (A=A, C=C, D=D);
		// slots 2 and 5 do not (B≠X, E≠F).
		if (result != null) {

			// Fields are separated by '/': user, role, players, five choices, five titles
			int j;
			user = result.substring(0, result.indexOf("/"));
			j = result.indexOf("/") + 1;
			ruolo = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			player1 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			player2 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			scelta1 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			scelta2 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			scelta3 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			scelta4 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			scelta5 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			titolo1 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			titolo2 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			titolo3 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			titolo4 = result.substring(j, result.indexOf("/", j));
			j = result.indexOf("/", j) + 1;
			titolo5 = result.substring(j, result.indexOf("/", j));
		}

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
		pkg = getPackageName();

		// Only the local player's row is known at this point. The opponent's row is filled in
		// later by onPostExecute, using the opposite row for the role.
		if(ruolo.equals("PLAYER1")){
			if(scelta1.equals(titolo1)){
				// Drawables are looked up by name at runtime. Each slot has its own letter prefix
				// (p, s, t, q, c), and the verde or rosso suffix marks whether the choice equalled
				// the title.
				v1player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/pverde" , null, null));
			}else{
				v1player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/prosso" , null, null));
			}
			if(scelta2.equals(titolo2)){
				v2player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/sverde" , null, null));
			}else{
				v2player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/srosso" , null, null));
			}
			if(scelta3.equals(titolo3)){
				v3player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/tverde" , null, null));
			}else{
				v3player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/trosso" , null, null));
			}
			if(scelta4.equals(titolo4)){
				v4player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/qverde" , null, null));
			}else{
				v4player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/qrosso" , null, null));
			}
			if(scelta5.equals(titolo5)){
				v5player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/cverde" , null, null));
			}else{
				v5player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/crosso" , null, null));
			}
		} else if (ruolo.equals("PLAYER2")){
			if(scelta1.equals(titolo1)){
				v1player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/pverde" , null, null));
			}else{
				v1player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/prosso" , null, null));
			}
			if(scelta2.equals(titolo2)){
				v2player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/sverde" , null, null));
			}else{
				v2player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/srosso" , null, null));
			}
			if(scelta3.equals(titolo3)){
				v3player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/tverde" , null, null));
			}else{
				v3player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/trosso" , null, null));
			}
			if(scelta4.equals(titolo4)){
				v4player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/qverde" , null, null));
			}else{
				v4player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/qrosso" , null, null));
			}
			if(scelta5.equals(titolo5)){
				v5player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/cverde" , null, null));
			}else{
				v5player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/crosso" , null, null));
			}
		} else if (ruolo.equals("ELIMINATO")){
			vTextPlayer1.setText(user); 
			v1player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/prosso" , null, null));
			v2player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/srosso" , null, null));
			v3player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/trosso" , null, null));
			v4player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/qrosso" , null, null));
			v5player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/crosso" , null, null));
		}

		// The first check comes after 1500 ms and repeats every 20000 ms until the timer is
		// cancelled.
		myTimer.schedule(mPCheck, 1500, 20000);
	}

	/**
	 * Timer callbacks run on a background thread. The work is posted to the UI thread because the
	 * task must be started there and mVerifyTask is touched only there.
	 */
	class PeriodicCheck extends TimerTask{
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
	 * Skips the tick while a previous request is still running, so a reply slower than the 20 s
	 * period does not start a second request.
	 */
	void VerificaRisultati() {
		if (mVerifyTask != null) {
			return;
		}
		mVerifyTask = new VerificaTask();
		mVerifyTask.execute((Void) null);
	}

	/**
	 * Network check in three steps. doInBackground posts username and ruolo and turns the reply
	 * into HTTPYES, ASPETTA or ERRORE. onPostExecute updates the screen, and onCancelled only
	 * releases the guard.
	 */
	public class VerificaTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// If the response has no entity, res stays "ATTESA". That contains neither token, so
			// the call ends as ERRORE.
			String res = "ATTESA";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"http://match-host.example/SongSmashServer/VerificaEsito");
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", user));
				nameValuePairs.add(new BasicNameValuePair("ruolo", ruolo));
				httpPost.setEntity( new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					res = EntityUtils.toString(responseEntity);
				}


				// The reply is split on '/' into opponent status, outcome, wins, draws, losses and
				// email. For example, "10110/VINTO/3/1/2/mail/HTTPYES" gives statAvversario
				// "10110", risultato "VINTO", vinte "3", pari "1", perse "2" and email "mail".
				// These fields are written here and read later by onPostExecute on the UI thread.
				if(res.contains("HTTPYES")){
					int i = 0;
					statAvversario = res.substring(i, res.indexOf("/"));
					i = res.indexOf("/") + 1;
					risultato = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					vinte = res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					pari	= res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					perse	= res.substring(i, res.indexOf("/", i));
					i = res.indexOf("/", i) + 1;
					email = res.substring(i, res.indexOf("/", i));

					return "HTTPYES";
				} else if (res.contains("ASPETTA")){
					return "ASPETTA";
				}
				return "ERRORE";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "ERRORE";
			} catch (ParseException e) {
				e.printStackTrace();
				return "ERRORE";
			} catch (IOException e) {
				e.printStackTrace();
				return "ERRORE";
			}
		}


		@Override
		protected void onPostExecute(final String success) {
			// Cleared first so the next timer tick can start a new request, whatever the outcome.
			mVerifyTask = null;
			pkg = getPackageName();

			if (success.equals("HTTPYES")) {
				// A final answer has arrived, so no more ticks are needed.
				myTimer.cancel();

				// The role picks which row belongs to the opponent: PLAYER1 fills the player-two
				// row and PLAYER2 fills the player-one row.
				if(ruolo.equals("PLAYER1")){ 
					if(statAvversario.substring(0, 1).equals("1")){
						v1player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/pverde" , null, null));
					}else{
						v1player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/prosso" , null, null));
					}
					if(statAvversario.substring(1, 2).equals("1")){
						v2player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/sverde" , null, null));
					}else{
						v2player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/srosso" , null, null));
					}
					if(statAvversario.substring(2, 3).equals("1")){
						v3player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/tverde" , null, null));
					}else{
						v3player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/trosso" , null, null));
					}
					if(statAvversario.substring(3, 4).equals("1")){
						v4player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/qverde" , null, null));
					}else{
						v4player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/qrosso" , null, null));
					}
					// substring(4) takes everything from index 4 onward, so slot five is green
					// only when the status is exactly five characters long.
					if(statAvversario.substring(4).equals("1")){
						v5player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/cverde" , null, null));
					}else{
						v5player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/crosso" , null, null));
					}
				} else if(ruolo.equals("PLAYER2")){
					if(statAvversario.substring(0, 1).equals("1")){
						v1player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/pverde" , null, null));
					}else{
						v1player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/prosso" , null, null));
					}
					if(statAvversario.substring(1, 2).equals("1")){
						v2player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/sverde" , null, null));
					}else{
						v2player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/srosso" , null, null));
					}
					if(statAvversario.substring(2, 3).equals("1")){
						v3player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/tverde" , null, null));
					}else{
						v3player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/trosso" , null, null));
					}
					if(statAvversario.substring(3, 4).equals("1")){
						v4player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/qverde" , null, null));
					}else{
						v4player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/qrosso" , null, null));
					}
					if(statAvversario.substring(4).equals("1")){
						v5player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/cverde" , null, null));
					}else{
						v5player1.setImageResource(getResources().getIdentifier(pkg + ":drawable/crosso" , null, null));
					}
				} else if(ruolo.equals("ELIMINATO")){ 
					v1player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/pverde" , null, null));
					v2player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/sverde" , null, null));
					v3player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/tverde" , null, null));
					v4player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/qverde" , null, null));
					v5player2.setImageResource(getResources().getIdentifier(pkg + ":drawable/cverde" , null, null)); 
				}

				// Hides the waiting spinner and text now that the outcome is known.
				vPalla.setVisibility(View.INVISIBLE);
				vTextAttesa.setVisibility(View.INVISIBLE);


				if(risultato.equals("VINTO")){
					vImageRisultato.setImageResource(getResources().getIdentifier(pkg + ":drawable/vittoria" , null, null));
					vImageRisultato.setVisibility(View.VISIBLE);
				} else if(risultato.equals("PAREGGIATO")){
					vImageRisultato.setImageResource(getResources().getIdentifier(pkg + ":drawable/pareggio" , null, null));
					vImageRisultato.setVisibility(View.VISIBLE);
				} else if(risultato.equals("PERSO")){
					vImageRisultato.setImageResource(getResources().getIdentifier(pkg + ":drawable/sconfitta" , null, null));
					vImageRisultato.setVisibility(View.VISIBLE);
				} else if(risultato.equals("ELIMINATO")){
					vImageRisultato.setImageResource(getResources().getIdentifier(pkg + ":drawable/eliminato" , null, null));
					vImageRisultato.setVisibility(View.VISIBLE);
				}

				vTextRitorna.setVisibility(View.VISIBLE);

				// Looks up the same view as vImageRisultato. The listener is attached only once a
				// result exists, so touching it before then does nothing.
				findViewById(R.id.imageRisultato).setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Extras keys are prefixed with the package name. Wins, draws, losses and
						// email come from the latest server reply; user comes from the saved file.
						Intent intent = new Intent(AttesaPartita.this, Home.class);
						intent.putExtra(pkg+".user", user);
						intent.putExtra(pkg+".email", email);
						intent.putExtra(pkg+".partiteV", vinte);
						intent.putExtra(pkg+".partiteN", pari);
						intent.putExtra(pkg+".partiteP", perse);
						startActivity(intent);
						finish();			
						// Returning false leaves the touch unconsumed; navigation has already
						// started by this point.
						return false;
					}
				});
			} else if(!success.equals("ASPETTA")){
				AlertDialog.Builder builder = new AlertDialog.Builder(AttesaPartita.this);
				// The dialog cannot be dismissed with back, only with the OK button, whose null
				// listener just closes it.
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!");
				builder.setTitle("Errore");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create();
				ad.show();
			}
			return;
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel(true), so the guard is still released.
			mVerifyTask = null; 
			return;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Losing window focus removes all notifications this app has posted.
		if (!hasFocus){
			NotificationManager notificationManager = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();   
		}
	}

	@Override
	public void onBackPressed(){
		// Stops polling before leaving, so no tick starts a task for a finishing activity.
		myTimer.cancel();
		finish();
	}

	@Override
	protected void onDestroy(){
		myTimer.cancel();
		// Interrupts a request still in flight; cancellation routes it to onCancelled rather than
		// updating the destroyed views.
		if (mVerifyTask != null) mVerifyTask.cancel(true);
		super.onDestroy();
	}

}
