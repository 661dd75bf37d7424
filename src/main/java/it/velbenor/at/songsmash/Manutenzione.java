/*
 * Title-less screen that only shows its layout; the no-title feature must be requested before the
 * content is set.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class Manutenzione extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manutenzione);
	}
}
