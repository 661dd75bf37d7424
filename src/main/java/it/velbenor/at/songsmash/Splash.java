/*
 * Shows a title-less splash layout, then after DURATA milliseconds (2000, two seconds) opens Login
 * and finishes itself so back cannot return here.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class Splash extends Activity {

	private static final int DURATA = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(getBaseContext(), Login.class));
				finish();
			}
		}, DURATA);
	}
}
