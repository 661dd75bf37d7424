package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.GameServer;

/** Drives the app's own screens, from its launcher, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {

	private static GameServer server;

	static GameServer server() throws Exception {
		if (server == null) server = new GameServer(80);
		return server;
	}

	@Before
	public void resetServer() throws Exception {
		server().reset();
		ShadowDialog.reset();
	}

	/** Idles the main looper until the condition holds, for real-time server replies and timers. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the screen that this one starts, checks its class and opens it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return open(screen, started[0]);
	}

	/** Launches the app from its launcher activity and lets the splash pass. */
	static Login launch() {
		Splash splash = open(Splash.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return next(splash, Login.class);
	}

	/** The dialog that the screen shows next; it waits for it. */
	static AlertDialog dialog() {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowDialog.reset();
		return dialog;
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertTrue(view.performClick());
	}

	/** Registers an account through Registrazione and comes back to Login. */
	static Login signUp(Login login, String user, String password) {
		click(login, R.id.register_button);
		Registrazione reg = next(login, Registrazione.class);
		type(reg, R.id.username, user);
		type(reg, R.id.email, user + "@mail.example");
		type(reg, R.id.password, password);
		type(reg, R.id.password2, password);
		click(reg, R.id.buttonRegister);
		return next(reg, Login.class);
	}

	static <T extends Activity> T logIn(Login login, String user, String password, Class<T> screen) {
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.sign_in_button);
		return next(login, screen);
	}

	/** A new account, logged in from the app's start: its Home. */
	static Home player(String user) {
		return logIn(signUp(launch(), user, "secret"), user, "secret", Home.class);
	}
}
