/*
 * Builds and shows a one-button alert with the given title and message; a true or false status
 * adds the success or fail icon, and null adds no icon.
 */
package it.velbenor.at.songsmash;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogManager {

	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null)
			builder.setIcon(status ? R.drawable.success : R.drawable.fail);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.create().show();
	}
}
