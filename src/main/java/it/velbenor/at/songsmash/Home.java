/*
 * Home screen of the game: it shows the user's name and won, drawn and lost counts taken from the
 * launching intent, registers the device for GCM push, and wires three buttons. Both play buttons
 * record which one was pressed in casuale and start VerificaTask, which posts the username to
 * VerificaStato and, from the reply, opens ChoiceHome or FriendHome, shows a dialog, or chains
 * NotificationTask. NotificationTask posts to AvviaPartita and either opens WaitHome or shows a
 * dialog. Every screen change forwards the same five package-prefixed extras and finishes this
 * activity. Each task field is non-null only while its task runs, which stops duplicate launches.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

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

public class Home extends Activity 
{
	private static final String SERVER_URL = "http://push.example/gcm_server_php/register.php";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Action the receiver below is registered for; EXTRA_MESSAGE is the extra key it reads the
	 * text from.
	 */
	private static final String DISPLAY_MESSAGE_ACTION = "it.velbenor.at.songsmash";
	private static final String EXTRA_MESSAGE = "SongSmash";

	/**
	 * Set when a task starts and cleared in onPostExecute or onCancelled, so a second tap while a
	 * request is in flight starts nothing.
	 */
	private NotificationTask mNotTask = null;
	private VerificaTask mVerTask = null;
	private TextView vUser;
	private TextView vVinte;
	private TextView vPari;
	private TextView vPerse;
	private String vinte;
	private String pari;
	private String perse;
	/**
	 * Static and overwritten on each onCreate; read by both tasks and by the background server
	 * registration.
	 */
	public static String user;
	public static String email;
	/**
	 * True when startButton was pressed and false for amicoButton; read only when VerificaTask
	 * gets LIBERO.
	 */
	private boolean casuale;
	ConnectionDetector cd;
	AsyncTask<Void, Void, Void> mRegisterTask;
	AlertDialogManager alert = new AlertDialogManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		// Must run before setContentView, since window features can't be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		vUser = (TextView)findViewById(R.id.textCiao);
		vVinte = (TextView)findViewById(R.id.textV);
		vPari = (TextView)findViewById(R.id.textN);
		vPerse = (TextView)findViewById(R.id.textP);	

		Intent intent = getIntent();
		String pkg = getPackageName();
		// Extras use the package name as prefix, the same keys every outgoing intent in this class
		// writes.
		user = intent.getStringExtra(pkg + ".user");
		email = intent.getStringExtra(pkg + ".email");
		vinte = intent.getStringExtra(pkg + ".partiteV");
		pari = intent.getStringExtra(pkg + ".partiteN");
		perse = intent.getStringExtra(pkg + ".partiteP");
		vUser.setText("Ciao, "+user);
		vVinte.setText(vinte);
		vPari.setText(pari);
		vPerse.setText(perse);
		cd = new ConnectionDetector(getApplicationContext());

		// Only the last branch registers the receiver and attaches button listeners, so after a
		// connection or configuration error the buttons do nothing.
		if (!cd.isConnectingToInternet())
		{
			alert.showAlertDialog(Home.this, "Internet Connection Error",
					"Please connect to working Internet connection", false);
		}
		else if(CommonUtilities.SERVER_URL == null || SENDER_ID == null || CommonUtilities.SERVER_URL.length() == 0 || SENDER_ID.length() == 0)
		{
			alert.showAlertDialog(Home.this, "Configuration Error!",
					"Please set your Server URL and GCM Sender ID", false);
		}
		else
		{

			// Captured here because inside the anonymous AsyncTask below, this refers to the task,
			// not the activity.
			final Context home = Home.this;
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);

			// Make sure the manifest permissions was properly set 
			GCMRegistrar.checkManifest(this);
			registerReceiver(mHandleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION));

			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);

			// Check if regid already presents
			if (regId.equals("")) 
			{
				// Register with GCM
				GCMRegistrar.register(this, SENDER_ID);

			} 
			else {

				// Device is already registered on GCM
				if (GCMRegistrar.isRegisteredOnServer(this)) 
				{
					// Skips registration.				
				} 
				else 
				{
					// Try to register again, but not in the UI thread.
					// It's also necessary to cancel the thread onDestroy(),
					// hence the use of AsyncTask instead of a raw thread.
					mRegisterTask = new AsyncTask<Void, Void, Void>() 
					{
						// Runs off the UI thread because it makes a network call to the app
						// server.
						@Override
						protected Void doInBackground(Void... params) 
						{													
							// Register on our server
							ServerUtilities.register(home, user, email, regId);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) 
						{
							// Cleared on completion so onDestroy does not cancel a finished task.
							mRegisterTask = null;
						}

					};
					mRegisterTask.execute(null, null, null);
				}
			}                     
			findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() 
			{  
				public void onClick(View v) 
				{
					casuale=true;
					VerificaSfidaSospesa();
				}
			});

			findViewById(R.id.amicoButton).setOnClickListener(new View.OnClickListener() 
			{  
				public void onClick(View v) 
				{
					casuale=false;
					VerificaSfidaSospesa();
				}
			});

			// Passes the same extras on so Credits can rebuild this screen, then finishes this
			// one.
			findViewById(R.id.buttonCredits).setOnClickListener(new View.OnClickListener() 
			{  
				public void onClick(View v) 
				{
					String pkg = getPackageName();
					Intent intent = new Intent(getBaseContext(), Credits.class);
					intent.putExtra(pkg+".user", user);
					intent.putExtra(pkg+".email", email);
					intent.putExtra(pkg +".partiteV", vinte);
					intent.putExtra(pkg +".partiteN", pari);
					intent.putExtra(pkg+ ".partiteP", perse);
					startActivity(intent);
					finish();
				}
			});
		}
	}
	/**
	 * Called only from VerificaTask on LIBERO when casuale is true; does nothing if a notification
	 * request is already running.
	 */
	public void attemptNotification() 
	{
		if (mNotTask == null)
		{
			mNotTask = new NotificationTask();
			mNotTask.execute((Void) null);
		}
	}

	/**
	 * Shared by both play buttons; casuale must be set before this call because the result handler
	 * reads it.
	 */
	public void VerificaSfidaSospesa()
	{
		if (mVerTask == null) 
		{
			mVerTask = new VerificaTask();
			mVerTask.execute((Void) null);
		}
	}

	/**
	 * Maps the AvviaPartita reply to OKPARTITA, NOPLAYERS or ERRORE by substring search; OKPARTITA
	 * is tested first, so a body containing both tokens counts as OKPARTITA.
	 */
	public class NotificationTask extends AsyncTask<Void, Void, String> 
	{
		protected String doInBackground(Void... args) 
		{
				// Starts empty so a reply without an entity matches neither token and falls
				// through to ERRORE, as do protocol and I/O exceptions.
				String res = new String();
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("http://api.example/SongSmashServer/AvviaPartita");
				List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (1);
				nameValuePairs.add(new BasicNameValuePair("username", user));
				try{
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity!=null)
					{
						res = EntityUtils.toString(responseEntity);
					}
					if(res.contains("OKPARTITA"))
					{
						return "OKPARTITA";
					}
					else if(res.contains("NOPLAYERS"))
					{
						return "NOPLAYERS";
					}
				}catch (ClientProtocolException e) {
					
					e.printStackTrace();
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
		
			return "ERRORE";
		}

		protected void onPostExecute(String str)
		 {
			// Cleared first so the user can retry right after any of the dialogs below.
			mNotTask = null;
			if(str.equals("OKPARTITA"))
			{
				String pkg = getPackageName();
				Intent nextIntent = new Intent(getBaseContext(), WaitHome.class);
				nextIntent.putExtra(pkg + ".user", user);
				nextIntent.putExtra(pkg + ".email", email);	
				nextIntent.putExtra(pkg + ".partiteV", vinte);
				nextIntent.putExtra(pkg + ".partiteN", pari);
				nextIntent.putExtra(pkg + ".partiteP", perse);
				startActivity(nextIntent);
				finish();	
			}
			else if(str.equals("NOPLAYERS"))
			{
				// No listener on OK, so the user stays on Home and can try again.
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);	
				builder.setCancelable(false);
				builder.setMessage("Al momento non ci sono avversari disponibili, riprova tra poco!");
				builder.setTitle("Spiacente");
				builder.setIcon(R.drawable.smile);
				builder.setPositiveButton(R.string.ok_button, null );
				AlertDialog ad = builder.create();
				ad.show();			
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);	
				builder.setCancelable(false);
				builder.setMessage("Ops... Qualcosa è andato storto!");
				builder.setTitle("Errore");
				builder.setIcon(R.drawable.fail);
				builder.setPositiveButton(R.string.ok_button, null );
				AlertDialog ad = builder.create();
				ad.show();		
			}
		}
			
		@Override
		protected void onCancelled() 
		{
			mNotTask = null;
		}
	};

	/**
	 * Asks VerificaStato for the user's state; tokens are tested in the order SCELTA, LIBERO,
	 * INGIOCO, WAITING and the first match wins, while no match or an exception yields ERRORE.
	 */
	public class VerificaTask extends AsyncTask<Void, Void, String> 
	{
		protected String doInBackground(Void... args) 
		{
				String res = new String();
				final HttpClient httpClient = new DefaultHttpClient();
				final HttpPost httpPost = new HttpPost("http://api.example/SongSmashServer/VerificaStato");
				try {
					List<NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (1);
					nameValuePairs.add(new BasicNameValuePair("username", user));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null)
					{
						res = EntityUtils.toString(responseEntity);
					}
					if(res.contains("SCELTA"))
					{
						return "SCELTA";
					}
					else if(res.contains("LIBERO"))
					{
						return "LIBERO";
					}
					else if(res.contains("INGIOCO"))
					{
						return "INGIOCO";
					}
					else if(res.contains("WAITING"))
					{
						return "WAITING";
					}

				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (ParseException e) 
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			
			return "ERRORE";
			
		}

		protected void onPostExecute(String str)
		 {
			// Cleared before branching so the chained NotificationTask or a later tap can run.
			mVerTask = null;
			// The non-cancellable dialog moves to ChoiceHome only once OK is pressed.
			if(str.equals("SCELTA"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);						
				builder.setCancelable(false);
				builder.setMessage("Qualcuno ti ha già sfidato...");	
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.nota_sfida);
				builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

						String pkg = getPackageName();
						Intent intent = new Intent(getBaseContext(), ChoiceHome.class);
						intent.putExtra(pkg+".user", user);
						intent.putExtra(pkg+".email", email);
						intent.putExtra(pkg +".partiteV", vinte);
						intent.putExtra(pkg +".partiteN", pari);
						intent.putExtra(pkg+ ".partiteP", perse);
						startActivity(intent);
						finish();
					}
				});		
				AlertDialog ad = builder.create();
				ad.show();			
			}
			else if(str.equals("LIBERO"))
			{
				// Built before the branch but only used in the else; with casuale true, Home stays
				// open until NotificationTask finishes.
				Intent intent = new Intent(getBaseContext(), FriendHome.class);
				if(casuale)
				{
					attemptNotification();
				}
				else
				{
					intent.putExtra(getPackageName()+".user", user);
					intent.putExtra(getPackageName()+".email", email);
					intent.putExtra(getPackageName()+".partiteV", vinte);
					intent.putExtra(getPackageName()+".partiteN", pari);
					intent.putExtra(getPackageName()+".partiteP", perse);
					startActivity(intent);
					finish();
				}
			}
			else if(str.equals("ERRORE"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);	
				builder.setCancelable(false);
				builder.setMessage("Qualcosa è andato storto! Riprova tra qualche minuto, se il problema persiste contattaci.");
				builder.setTitle("Ops...");
				builder.setIcon(R.drawable.alert_sad);
				builder.setPositiveButton(R.string.ok_button, null );
				AlertDialog ad = builder.create();
				ad.show();
			}
			else if(str.equals("INGIOCO") || str.equals("WAITING"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);	
				builder.setCancelable(false);
				builder.setMessage("Attendere la terminazione della partita in corso... (Max 5 minuti)");
				builder.setTitle("Attenzione");
				builder.setIcon(R.drawable.smile);
				builder.setPositiveButton(R.string.ok_button, null );
				AlertDialog ad = builder.create();
				ad.show();
			}
		}
			
		@Override
		protected void onCancelled() 
		{
			mVerTask = null;
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// cancel(true) may interrupt the server registration if it is still running.
		if (mRegisterTask != null) 
		{
			mRegisterTask.cancel(true);
		}
		// Covers the case where onCreate took an error branch and never registered the receiver,
		// since unregistering an unknown receiver throws.
		try 
		{
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} 
		catch (Exception e) 
		{
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}
	
	/**
	 * Shows each broadcast message as a long toast; the wake lock is acquired and released within
	 * the same call, around showing it.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
			WakeLocker.acquire(getApplicationContext());	
			Toast toast = Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG);
			toast.show();
			WakeLocker.release();
		}
	};
	
	 public void onWindowFocusChanged(boolean hasFocus) 
	 {
		 // On losing focus, cancelAll clears every notification this app has posted.
		 if(!hasFocus)
		 {
			 NotificationManager notificationManager = (NotificationManager)
					 getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
		 }   
	 }
	 
	 public void onBackPressed() 
	 {
		    // Closes this screen without opening another.
		    finish();
	 }
}
