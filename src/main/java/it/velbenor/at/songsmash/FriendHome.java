/*
 * Runs a screen where the user searches other players by name, picks one of up to five results,
 * and asks the server for a match against that player. Three AsyncTasks each POST form fields to a
 * server endpoint in the background, reduce the reply body to a status keyword, and act on it on
 * the UI thread by showing a dialog or starting another activity. The identity and match-count
 * extras read in onCreate are forwarded unchanged to whichever screen comes next. The field amico
 * is shared state: set from the search box or a result button on the UI thread, then read by the
 * search and match-request tasks. A match request follows a status check: VerificaTask must answer
 * LIBERO before NotificationTask is started.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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

public class FriendHome extends Activity {
	/**
	 * Non-null while a search is in flight, so CercaAmico returns early; reset to null in both
	 * onPostExecute and onCancelled so a new search can start.
	 */
	private CercaAmicoTask mFindTask = null;
	private NotificationTask mNotTask = null;
	private VerificaTask mVerTask = null;
	
	/**
	 * Sizes risultato only; the five result buttons and the five parsing steps in CercaAmicoTask
	 * are written out by hand, so changing this alone adds no slots.
	 */
	private static final int numRisultati = 5;
	
	/**
	 * These five values come from the launching Intent and are only passed on to Home, ChoiceHome
	 * or WaitHome, never changed here.
	 */
	private String email;
    private String user;
    private String vinte;
    private String pari;
    private String perse;
    /**
     * Name sent to the server; written on the UI thread, then read inside doInBackground of
     * CercaAmicoTask and NotificationTask.
     */
    private String amico;
	/**
	 * Filled by CercaAmicoTask.doInBackground and read by its onPostExecute, which AsyncTask runs
	 * after the background step finishes.
	 */
	private String[] risultato;
	
	private EditText vAmico;
	private Button bAmico1;
	private Button bAmico2;
	private Button bAmico3;
	private Button bAmico4;
	private Button bAmico5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this has to stay ahead
		// of setContentView or the call throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_home);
		Intent intent = getIntent();
		
		// Extra keys are prefixed with the package name; every screen this one starts gets the
		// same five keys back.
		final String pkg = this.getPackageName();
    	this.user = intent.getStringExtra(pkg+".user");
        this.email = intent.getStringExtra(pkg+".email");	
        this.vinte = intent.getStringExtra(pkg+".partiteV");
        this.pari = intent.getStringExtra(pkg + ".partiteN");
        this.perse = intent.getStringExtra(pkg+".partiteP");
		
        this.vAmico = (EditText) findViewById(R.id.editText);
        this.bAmico1 = (Button) findViewById(R.id.primo_amico);
        this.bAmico2 = (Button) findViewById(R.id.secondo_amico);
        this.bAmico3 = (Button) findViewById(R.id.terzo_amico);
        this.bAmico4 = (Button) findViewById(R.id.quarto_amico);
        this.bAmico5 = (Button) findViewById(R.id.quinto_amico);
        this.risultato = new String[numRisultati];
        this.amico = "";
        
        // Same hand-off as onBackPressed: returns to Home with the unchanged extras and finishes
        // so this screen is not left on the back stack.
        findViewById(R.id.buttonIndietro).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pkg = getPackageName();
				Intent intent = new Intent(getBaseContext(), Home.class);
				intent.putExtra(pkg+".user", user);
				intent.putExtra(pkg+".email", email);
				intent.putExtra(pkg+".partiteV", vinte);
				intent.putExtra(pkg + ".partiteN", pari);
				intent.putExtra(pkg+".partiteP", perse);
				startActivity(intent);
				finish();
			}
        });
        
        findViewById(R.id.buttonCerca).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CercaAmico();
			}
        });
        
        // Each result button copies its own label, which is a name the server returned, into amico
        // before the status check; amico is overwritten even if a check is already running and the
        // call then does nothing.
        findViewById(R.id.primo_amico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amico = bAmico1.getText().toString();
				VerificaSfidaSospesa();
			}
        });
        
        findViewById(R.id.secondo_amico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amico = bAmico2.getText().toString();
				VerificaSfidaSospesa();
			}
        });
        
        findViewById(R.id.terzo_amico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amico = bAmico3.getText().toString();
				VerificaSfidaSospesa();
			}
        });
        
        findViewById(R.id.quarto_amico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amico = bAmico4.getText().toString();
				VerificaSfidaSospesa();
			}
        });
        
        findViewById(R.id.quinto_amico).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amico = bAmico5.getText().toString();
				VerificaSfidaSospesa();
			}
        });
	}
	
	/**
	 * Hides all five result buttons first, so old results disappear even when the input is empty;
	 * empty input only sets an error on the field and sends no request.
	 */
	public void CercaAmico() {
		if (mFindTask != null) { return; }
		vAmico.setError(null);
		amico = vAmico.getText().toString();
		
		bAmico1.setVisibility(View.INVISIBLE);
		bAmico2.setVisibility(View.INVISIBLE);
		bAmico3.setVisibility(View.INVISIBLE);
		bAmico4.setVisibility(View.INVISIBLE);
		bAmico5.setVisibility(View.INVISIBLE);
		
		if (amico.equals("")) {
			vAmico.setError("Inserire il nome da cercare!");
		} else {
			mFindTask = new CercaAmicoTask();
			mFindTask.execute((Void) null);
		}
	}
	
	/**
	 * Ignores the click while a status check is still pending; the resulting match request uses
	 * whatever amico holds when NotificationTask runs.
	 */
	public void VerificaSfidaSospesa() {
		if (mVerTask != null) { return; }
		
		mVerTask = new VerificaTask();
		mVerTask.execute((Void) null);		
	}
	
	/**
	 * Started only from VerificaTask when the server reports LIBERO; a second call while one
	 * request is pending does nothing.
	 */
	public void attemptNotification() {
		if (mNotTask != null) { return; }
		
		mNotTask = new NotificationTask();
		mNotTask.execute((Void) null);
	}
	
	/**
	 * Posts amico as the form field "amico" and turns the reply into HTTPYES, NOAMICI or ERRORE
	 * for onPostExecute.
	 */
	public class CercaAmicoTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String res = new String();
			
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(
		        	"http://songsmash.example/SongSmashServer/CercaAmico");
	        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("amico", amico));
	        	
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity responseEntity = response.getEntity();
			    if (responseEntity != null) {
			        res = EntityUtils.toString(responseEntity);
			    }
			    
			    // HTTPYES is tested before NOAMICI, so a body containing both counts as a hit. The
			    // body must hold at least five slashes; the text before each of the first five
			    // goes into risultato. Example: "ana/bo/VUOTO/VUOTO/VUOTO/HTTPYES" gives ana, bo,
			    // then VUOTO three times. With fewer slashes indexOf returns -1 and substring
			    // throws StringIndexOutOfBoundsException, which none of these catch clauses
			    // handle.
			    if (res.contains("HTTPYES")) {
			    	int tmp;
			    	
			    	risultato[0] = res.substring(0, res.indexOf("/"));
			    	// tmp moves to just past the previous slash; for "ana/bo/..." it becomes 4,
			    	// and the next slash at 6 yields "bo".
			    	tmp = 1 + res.indexOf("/");
			    	risultato[1] = res.substring(tmp, res.indexOf("/", tmp));
			    	tmp = 1 + res.indexOf("/", tmp);
			    	risultato[2] = res.substring(tmp, res.indexOf("/", tmp));
			    	tmp = 1 + res.indexOf("/", tmp);
			    	risultato[3] = res.substring(tmp, res.indexOf("/", tmp));
			    	tmp = 1 + res.indexOf("/", tmp);
			    	risultato[4] = res.substring(tmp, res.indexOf("/", tmp));
			    	
			    	return "HTTPYES";
			    } else if (res.contains("NOAMICI")) {
			    	return "NOAMICI";
			    }			    
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns inside try, so the client's
				// connections are released each time.
				httpClient.getConnectionManager().shutdown();
			}
	        
	        // Reached on a caught exception, a null entity (res stays empty), or a body with
	        // neither keyword.
	        return "ERRORE";
		}	
		
		@Override
		protected void onPostExecute(String result) {
			mFindTask = null;

	        if (result.equals("HTTPYES")) {
	        	// "VUOTO" marks an empty slot; its button keeps the INVISIBLE state set by
	        	// CercaAmico, so only real names become clickable.
	        	if (!risultato[0].equals("VUOTO")) {
	        		bAmico1.setVisibility(View.VISIBLE);
		        	bAmico1.setText(risultato[0]);
	        	}
	        	if (!risultato[1].equals("VUOTO")) {
		        	bAmico2.setVisibility(View.VISIBLE);
		        	bAmico2.setText(risultato[1]);
	        	}
	        	if (!risultato[2].equals("VUOTO")) {
		        	bAmico3.setVisibility(View.VISIBLE);
		        	bAmico3.setText(risultato[2]);
	        	}
	        	if (!risultato[3].equals("VUOTO")) {
		        	bAmico4.setVisibility(View.VISIBLE);
		        	bAmico4.setText(risultato[3]);
	        	}
	        	if (!risultato[4].equals("VUOTO")) {
		        	bAmico5.setVisibility(View.VISIBLE);
		        	bAmico5.setText(risultato[4]);
	        	}
	        } else if (result.equals("NOAMICI")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Non esistono utenti con il nome da te indicato!"); 
				builder.setTitle("Spiacente"); 
				builder.setIcon(R.drawable.fail);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create(); 
				ad.show();
	        } else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!"); 
				builder.setTitle("Errore"); 
				builder.setIcon(R.drawable.fail);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create(); 
				ad.show();
	        }
		}

		@Override
		protected void onCancelled() {
			mFindTask = null;
		}		
	}
	
	/**
	 * Asks the server about the current user, not the chosen friend. It checks SCELTA, LIBERO and
	 * INGIOCO in that order with contains, so the first keyword found in the body wins.
	 */
	public class VerificaTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String res = new String();
			
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(
		        	"http://songsmash.example/SongSmashServer/VerificaStato");
	        
	        try {
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        	nameValuePairs.add(new BasicNameValuePair("username", user));
	        	
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity responseEntity = response.getEntity();
			    if (responseEntity != null) {
			        res = EntityUtils.toString(responseEntity);
			    }

			    if (res.contains("SCELTA")) {
			    	return "SCELTA";
			    } else if (res.contains("LIBERO")) {
			    	return "LIBERO";
			    } else if (res.contains("INGIOCO")) {
			    	return "INGIOCO";
			    }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	        
	        return "ERRORE";
		}
		
		@Override
		protected void onPostExecute(String result) {
			mVerTask = null;

	        // The user already has a pending challenge, so the dialog's only button sends them to
	        // ChoiceHome with the forwarded extras and closes this screen.
	        if (result.equals("SCELTA")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Qualcuno ti ha già sfidato..."); 
				builder.setTitle("Attenzione"); 
				builder.setIcon(R.drawable.nota_sfida);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	String pkg = getPackageName();
		            	Intent intent = new Intent(getBaseContext(), ChoiceHome.class);
		            	intent.putExtra(pkg+".user", user);
						intent.putExtra(pkg+".email", email);
						intent.putExtra(pkg+".partiteV", vinte);
						intent.putExtra(pkg + ".partiteN", pari);
						intent.putExtra(pkg+".partiteP", perse);
						startActivity(intent);
						finish();
		            }
				});
				AlertDialog ad = builder.create(); 
				ad.show();
	        } else if (result.equals("LIBERO")) {
	        	// Only when the user is free does the match request go out, using the amico chosen
	        	// by the button click.
	        	attemptNotification();
	        } else if (result.equals("ERRORE")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!"); 
				builder.setTitle("Attenzione"); 
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create(); 
				ad.show();
	        } else if (result.equals("INGIOCO")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Attendere la terminazione della partita in corso"); 
				builder.setTitle("Attenzione"); 
				builder.setIcon(R.drawable.smile);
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
	
	/**
	 * Sends both the user's name and amico, and reports OKPARTITA, NOPLAYERS or ERRORE.
	 */
	public class NotificationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String res = new String();
			
			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(
		        	"http://songsmash.example/SongSmashServer/PartitaAmico");
	         
	        // The list is built outside try because building it cannot throw; the entity
	        // constructor below can, and its UnsupportedEncodingException is caught by the
	        // IOException clause.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	nameValuePairs.add(new BasicNameValuePair("username", user));
	        nameValuePairs.add(new BasicNameValuePair("username_amico", amico));

	        try {
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity responseEntity = response.getEntity();
			    if (responseEntity != null) {
			        res = EntityUtils.toString(responseEntity);
			    }

			    // OKPARTITA is tested first, so a body holding both keywords is treated as
			    // success.
			    if (res.contains("OKPARTITA")) {
			    	return "OKPARTITA";
			    } else if (res.contains("NOPLAYERS")) {
			    	return "NOPLAYERS";
			    }				    
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	        
	        return "ERRORE";
		}
		
		@Override
		protected void onPostExecute(String result) {
			mNotTask = null;

	        // On success the user goes on to WaitHome with the same extras, and this screen
	        // finishes.
	        if (result.equals("OKPARTITA")) {
	        	String pkg = getPackageName();
        		Intent nextIntent = new Intent(getBaseContext(), WaitHome.class);
        		nextIntent.putExtra(pkg+".user", user);
        		nextIntent.putExtra(pkg+".email", email);
        		nextIntent.putExtra(pkg + ".partiteV", vinte);
        		nextIntent.putExtra(pkg + ".partiteN", pari);
        		nextIntent.putExtra(pkg+".partiteP", perse);
        		startActivity(nextIntent);
            	finish();
	        } else if (result.equals("NOPLAYERS")) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Al momento l'avversario scelto non è disponible, riprova tra poco!"); 
				builder.setTitle("Spiacente"); 
				builder.setIcon(R.drawable.smile);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create(); 
				ad.show();
	        } else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(FriendHome.this);
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!"); 
				builder.setTitle("Errore"); 
				builder.setIcon(R.drawable.fail);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog ad = builder.create(); 
				ad.show();
	        }
		}
		
		@Override
		protected void onCancelled() {
			mNotTask = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs whenever this window loses focus, including when one of the dialogs above opens,
		// and clears every notification this app has posted.
		if (!hasFocus) {
	    	NotificationManager notificationManager =
	    			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	notificationManager.cancelAll();
		}
	}
	
	@Override
	public void onBackPressed() {
		final String pkg = this.getPackageName();
		Intent intent = new Intent(getBaseContext(), Home.class);
		intent.putExtra(pkg+".user", user);
		intent.putExtra(pkg+".email", email);
		intent.putExtra(pkg+".partiteV", vinte);
		intent.putExtra(pkg + ".partiteN", pari);
		intent.putExtra(pkg+".partiteP", perse);
		startActivity(intent);
		finish();
	}
}
