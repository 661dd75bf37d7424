/*
 * Robolectric tests of Home: push registration through GCMIntentService up to the server, the
 * no-connection alert, a push message becoming a notification and a toast, and the round trip to
 * Credits. The deliver helper runs the real push service with an intent built the way the GCM
 * library hands it over.
 */
package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends Jobs {

	/** Runs the app's push service with an intent, as the GCM library hands it over. */
	private static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void homeRegistersTheDeviceForPushMessages() throws Exception {
		Home home = player("anna");
		// Opening Home starts the library's registration service; its intent is then fed to the
		// push service.
		Intent registration = shadowOf(home).getNextStartedService();
		assertEquals(GCMBaseIntentService.ACTION_REGISTRATION, registration.getAction());

		deliver(registration);
		// Registration finishes off the test thread, so the test waits for the flag instead of
		// asserting at once.
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(home));
		// The id the server stored for the user must equal the one the library keeps.
		assertEquals(GCMRegistrar.getRegistrationId(home), server().registrationOf("anna"));
	}

	@Test
	public void homeWithoutConnectionShowsTheConnectionAlert() {
		Login login = signUp(launch(), "anna", "secret");
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ConnectionDetector reports offline, and Home is expected to show
		// the alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		logIn(login, "anna", "secret", Home.class);
		assertEquals("Please connect to working Internet connection", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aPushMessageRaisesANotificationAndReachesHome() {
		Home home = player("anna");
		deliver(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", "bruno ti ha sfidato!"));

		ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
		// The message must yield exactly one notification and a toast with the same text.
		waitUntil(() -> notifications.size() == 1 && "bruno ti ha sfidato!".equals(ShadowToast.getTextOfLatestToast()));
		// Losing focus on Home is expected to clear that notification.
		home.onWindowFocusChanged(false);
		assertEquals(0, notifications.size());
	}

	@Test
	public void creditsReturnsHomeWithTheSameCounts() {
		Home home = player("anna");
		click(home, R.id.buttonCredits);
		Credits credits = next(home, Credits.class);
		click(credits, R.id.buttonHome);
		home = next(credits, Home.class);
		assertEquals("Ciao, anna", text(home, R.id.textCiao));
		assertEquals("0", text(home, R.id.textP));

		click(home, R.id.buttonCredits);
		credits = next(home, Credits.class);
		// Back on Credits finishes it and still opens Home for the same user.
		credits.onBackPressed();
		assertTrue(credits.isFinishing());
		assertEquals("Ciao, anna", text(next(credits, Home.class), R.id.textCiao));
	}
}
