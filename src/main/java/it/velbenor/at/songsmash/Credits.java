/*
 * Shows a static credits layout and carries the user, email and three counter extras through so it
 * can return to Home intact. Both the Home button and the back key launch a new Home with the same
 * five extras and then finish this screen. Losing window focus cancels the app's notifications.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class Credits extends Activity {
	
	/**
	 * Static like its counterpart in ChoiceHome, so the last created Credits supplies the values
	 * used by the button and back handlers.
	 */
	public static String user;
	private String vinte;
	private String pari;
	private String perse;
	public static String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
		
		Intent intent = getIntent();
        String pkgName = getPackageName();
        // Keys use the package-name prefix; a missing extra is stored as null and forwarded as
        // null.
        user = intent.getStringExtra(pkgName + ".user");
        email = intent.getStringExtra(pkgName + ".email");
        vinte = intent.getStringExtra(pkgName + ".partiteV");
        pari = intent.getStringExtra(pkgName + ".partiteN");
        perse = intent.getStringExtra(pkgName + ".partiteP");
        
        View voceButton = findViewById(R.id.buttonHome);
        // Duplicates onBackPressed so the button and the back key lead to the same Home state.
        voceButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String pkgName = getPackageName();
				Intent nextIntent = new Intent(getBaseContext(),Home.class);
		    	nextIntent.putExtra(pkgName + ".user", user);
				nextIntent.putExtra(pkgName + ".email", email);
		    	nextIntent.putExtra(pkgName + ".partiteV", vinte);
		    	nextIntent.putExtra(pkgName + ".partiteN", pari);
		    	nextIntent.putExtra(pkgName + ".partiteP", perse);
		 		startActivity(nextIntent);
		 		finish();
			}
		});
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on any focus loss, including when another activity comes to the front.
        if (!hasFocus){
	        //ferma l'allerta
	        NotificationManager nm = (NotificationManager)
	                getSystemService(Context.NOTIFICATION_SERVICE);
	        nm.cancelAll();
        }
    }

    /**
     * Replaces the default back behaviour: instead of simply finishing, it starts Home with the
     * carried extras.
     */
    public void onBackPressed() {
    	String pkgName = getPackageName();
		Intent nextIntent = new Intent(getBaseContext(),Home.class);
    	nextIntent.putExtra(pkgName + ".user", user);
		nextIntent.putExtra(pkgName + ".email", email);
    	nextIntent.putExtra(pkgName + ".partiteV", vinte);
    	nextIntent.putExtra(pkgName + ".partiteN", pari);
    	nextIntent.putExtra(pkgName + ".partiteP", perse);
 		startActivity(nextIntent);
 		finish();
    }
}
