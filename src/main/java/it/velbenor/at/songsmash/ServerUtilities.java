/*
 * Registers a push registration id with the app server. It posts the id, name and email to
 * SERVER_URL and, only on HTTP 200, marks the device as registered on the server in GCMRegistrar.
 * Each outcome is reported through displayMessage: first a start message, then either success or
 * an error.
 */
package it.velbenor.at.songsmash;

import static it.velbenor.at.songsmash.CommonUtilities.SERVER_URL;
import static it.velbenor.at.songsmash.CommonUtilities.displayMessage;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class ServerUtilities {

	/**
	 * Register this account/device pair within the server.
	 */
	static void register(final Context context, String name, String email, final String regId) {
		displayMessage(context, context.getString(R.string.server_registering));

		HttpClient httpClient = new DefaultHttpClient();
		// The request blocks the calling thread; GCMIntentService calls this from its onRegistered
		// callback.
		HttpPost httpPost = new HttpPost(SERVER_URL);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("regId", regId));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			// A non-200 status falls through to the error message, as an IOException does, and
			// leaves the registered flag unchanged.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				displayMessage(context, context.getString(R.string.server_registered));
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		displayMessage(context, context.getString(R.string.server_register_error));
	}
}
