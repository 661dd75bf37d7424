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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.GameServer;

/** Drives the app's own screens, from its launcher, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Jobs {

	private static GameServer server;

	static GameServer server() throws Exception {
		if (server == null) server = new GameServer(80);
		return server;
	}

	/** Stops the stand-in server, as a lost connection would; the next test starts a new one. */
	static void serverDown() {
		server.stop();
		server = null;
	}

	/** The open screens; the screen that each one started as it finished. */
	private static final List<Activity> screens = new ArrayList<>();
	private static final Set<Activity> finished = new HashSet<>();
	static final Map<Activity, Intent> startedBy = new HashMap<>();

	@Before
	public void resetServer() throws Exception {
		server().reset();
		ShadowDialog.reset();
		screens.clear();
		controllers.clear();
		finished.clear();
		startedBy.clear();
	}

	/** Leaves every screen that is still open, so that none of their timers runs into the next test. */
	@After
	public void leaveScreens() {
		for (Activity a : screens) if (!a.isFinishing()) a.onBackPressed();
	}

	/**
	 * Robolectric keeps one list of started activities for the whole app: a start belongs to the
	 * screen that finished in the same main-looper task, as every screen of the app does.
	 */
	private static void drain() {
		List<Intent> fresh = new ArrayList<>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) fresh.add(i);
		for (Activity a : screens) if (a.isFinishing() && finished.add(a) && !fresh.isEmpty()) startedBy.put(a, fresh.remove(0));
	}

	/** Runs the main looper one task at a time until the condition holds, for server replies and timers. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 45000;
		for (drain(); !condition.getAsBoolean(); drain()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			if (!main.isIdle()) {
				main.runOneTask();
			} else try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller.get());
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The system destroys the screen without a back press, as on a rotation or to free memory. */
	static void destroy(Activity screen) {
		screens.remove(screen);
		controllers.get(screen).pause().stop().destroy();
	}

	/** Waits for the screen that this one starts, checks its class and opens it. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		waitUntil(() -> startedBy.containsKey(from));
		assertEquals(screen.getName(), startedBy.get(from).getComponent().getClassName());
		return open(screen, startedBy.get(from));
	}

	/** Launches the app from its launcher activity and lets the splash pass. */
	static Login launch() {
		Splash splash = open(Splash.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		drain();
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

	static final String PKG = "it.velbenor.at.songsmash";

	/** The extras that Login gives a logged-in user's screen. */
	static Intent userExtras(String user) {
		return new Intent().putExtra(PKG + ".user", user).putExtra(PKG + ".email", user + "@mail.example")
				.putExtra(PKG + ".partiteV", "0").putExtra(PKG + ".partiteN", "0").putExtra(PKG + ".partiteP", "0");
	}

	/** Opens Registrazione from Login and fills in its fields. */
	static Registrazione registration(Login login, String user, String email, String password, String again) {
		click(login, R.id.register_button);
		Registrazione reg = next(login, Registrazione.class);
		type(reg, R.id.username, user);
		type(reg, R.id.email, email);
		type(reg, R.id.password, password);
		type(reg, R.id.password2, again);
		return reg;
	}

	/** Registers an account through Registrazione and comes back to Login. */
	static Login signUp(Login login, String user, String password) {
		Registrazione reg = registration(login, user, user + "@mail.example", password, password);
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

	/** bruno and anna have accounts; anna starts a random match from her Home and waits. */
	static WaitHome challenge() {
		player("bruno");
		Home anna = player("anna");
		click(anna, R.id.startButton);
		return next(anna, WaitHome.class);
	}

	/** The challenged user logs in and lands on ChoiceHome. */
	static ChoiceHome challenged(String user) {
		return logIn(launch(), user, "secret", ChoiceHome.class);
	}

	/** anna's and bruno's Game screens, in one match: bruno accepted anna's challenge. */
	static Game[] match() {
		WaitHome anna = challenge();
		ChoiceHome bruno = challenged("bruno");
		click(bruno, R.id.accettaButton);
		Game brunoGame = next(bruno, Game.class);
		return new Game[] {next(anna, Game.class), brunoGame};
	}
}
