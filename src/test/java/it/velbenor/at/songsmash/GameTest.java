/*
 * Robolectric tests of a two-player match. Starting from two paired Game screens, they walk
 * Domanda1 to Domanda5 and check the summary and outcome screens, song playback, the match time
 * limit, and how a saved match is shown after logging in again. A player answers by comparing
 * option texts with the song titles read from stubs/songs.txt, so a test can choose a right or
 * wrong answer without knowing the order of the options. Background work is awaited with
 * waitUntil.
 */
package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameTest extends Jobs {

	/**
	 * These arrays are indexed by question number minus one: answer buttons, both players' result
	 * marks, the green and red image for each mark position, and the question screens in order.
	 */
	private static final int[] OPTIONS = {R.id.prima_risposta, R.id.seconda_risposta, R.id.terza_risposta, R.id.quarta_risposta};
	private static final int[] ROW1 = {R.id.unop1, R.id.duep1, R.id.trep1, R.id.quattrop1, R.id.cinquep1};
	private static final int[] ROW2 = {R.id.unop2, R.id.duep2, R.id.trep2, R.id.quattrop2, R.id.cinquep2};
	private static final int[] RIGHT = {R.drawable.pverde, R.drawable.sverde, R.drawable.tverde, R.drawable.qverde, R.drawable.cverde};
	private static final int[] WRONG = {R.drawable.prosso, R.drawable.srosso, R.drawable.trosso, R.drawable.qrosso, R.drawable.crosso};
	private static final Class<?>[] QUESTIONS = {Domanda1.class, Domanda2.class, Domanda3.class, Domanda4.class, Domanda5.class};

	/** The stand-in's song titles by id. */
	private static Map<String, String> titles() throws Exception {
		Map<String, String> titles = new HashMap<>();
		// Each line holds an id and a title separated by a slash; only the first two parts are
		// kept.
		for (String line : Files.readAllLines(Paths.get("stubs/songs.txt"))) titles.put(line.split("/")[0], line.split("/")[1]);
		return titles;
	}

	/** Smash, then Domanda1 to Domanda5, each answered right or wrong: what opens Riepilogo from Domanda5's closing dialog. */
	@SuppressWarnings("unchecked")
	private static Supplier<Riepilogo> play(Game game, boolean... right) throws Exception {
		click(game, R.id.smashButton);
		Activity question = next(game, Domanda1.class);
		Map<String, String> titles = titles();
		for (int n = 0; n < 5; n++) {
			Activity q = question;
			// The question's intent carries the song id under idCanzone plus the 1-based question
			// number, for example idCanzone3 on the third screen.
			String title = titles.get(q.getIntent().getStringExtra(q.getPackageName() + ".idCanzone" + (n + 1)));
			// Text in the fourth option is taken as the sign that the options have arrived.
			waitUntil(() -> text(q, R.id.quarta_risposta).length() > 0);
			for (int option : OPTIONS) {
				// Clicks the first option whose match with the title equals the wanted result: the
				// correct title for a right answer, otherwise any other option.
				if (text(q, option).equals(title) == right[n]) {
					click(q, option);
					break;
				}
			}
			// Each of the first four answers opens a dialog whose OK button leads to the next
			// question; the fifth answer leaves its closing dialog open.
			if (n < 4) {
				dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				question = next(question, (Class<Activity>) QUESTIONS[n + 1]);
			}
		}
		Activity last = question;
		AlertDialog end = dialog();
		assertEquals("Verifica i risultati!", shadowOf(end).getMessage().toString());
		// Returned unclicked, so both players can finish before either summary opens and the test
		// decides the order of the two confirmations.
		return () -> {
			end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return next(last, Riepilogo.class);
		};
	}

	/** Every song URL loads, as a served mp3 would. */
	private static void songsLoad() {
		// Every data source reports a 30000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@Test
	public void aQuestionLoadsItsSongWithoutHoldingTheScreenAndPlaysNothingAfterBack() throws Exception {
		songsLoad();
		// match gives both players' Game screens; index 0 is the first player.
		Game anna = match()[0];
		click(anna, R.id.smashButton);
		waitUntil(() -> startedBy.containsKey(anna));
		Domanda1 first;
		synchronized (server()) { // the stand-in holds the options reply until the screen is up
			first = next(anna, Domanda1.class);
		}
		waitUntil(() -> text(first, R.id.quarta_risposta).length() > 0);
		// Right after the options show, the player is still preparing, so loading the song did not
		// hold up the screen.
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(first.player).getState());
		waitUntil(() -> first.player.isPlaying());
		click(first, R.id.prima_risposta);
		AlertDialog ready = dialog();
		// Answering stops playback before the dialog is confirmed.
		assertFalse(first.player.isPlaying());

		ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Domanda2 second;
		synchronized (server()) { // the stand-in holds the options reply until back is pressed
			second = next(first, Domanda2.class);
			second.onBackPressed();
		}
		// Waits two seconds, giving a late reply time to fill the options or start the player.
		long end = System.currentTimeMillis() + 2000;
		waitUntil(() -> System.currentTimeMillis() > end);
		// The screen left before its reply arrived, so neither options nor playback may follow.
		assertEquals("", text(second, R.id.quarta_risposta));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(second.player).getState());
	}

	private static void assertMarks(Activity screen, int[] row, String marks) {
		for (int k = 0; k < 5; k++) {
			ImageView mark = (ImageView) screen.findViewById(row[k]);
			// Mark k must be the green image of its own position for '1' and the red one
			// otherwise; for example, 10100 expects green at marks 1 and 3 and red at 2, 4 and 5.
			assertEquals("mark " + (k + 1), (marks.charAt(k) == '1' ? RIGHT : WRONG)[k], shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
	}

	/** Waits for the outcome, checks its image and touches it to go Home. */
	private static Home outcome(Activity screen, int image) {
		ImageView result = (ImageView) screen.findViewById(R.id.imageRisultato);
		waitUntil(() -> result.getVisibility() == View.VISIBLE);
		assertEquals(image, shadowOf(result.getDrawable()).getCreatedFromResId());
		// A single ACTION_DOWN at the origin is the touch that sends the screen Home.
		result.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return next(screen, Home.class);
	}

	@Test
	public void bothPlayersAnswerAndSeeTheirResults() throws Exception {
		Game[] games = match();
		// Play starts only once the first player's screen shows the opponent.
		waitUntil(() -> "bruno".equals(text(games[0], R.id.textPlayer2)));
		Supplier<Riepilogo> anna = play(games[0], true, true, true, true, true);
		// The second player answers questions 1 and 3 right and the rest wrong.
		Supplier<Riepilogo> bruno = play(games[1], true, false, true, false, false);
		Riepilogo annaSummary = anna.get();
		Riepilogo brunoSummary = bruno.get();

		assertEquals("anna", text(annaSummary, R.id.tPlayer1));
		assertEquals("bruno", text(annaSummary, R.id.tPlayer2));
		assertMarks(annaSummary, ROW1, "11111");
		assertMarks(brunoSummary, ROW2, "10100");
		// Each opponent row is checked only after that screen's outcome has appeared.
		Home annaHome = outcome(annaSummary, R.drawable.vittoria);
		assertMarks(annaSummary, ROW2, "10100");
		Home brunoHome = outcome(brunoSummary, R.drawable.sconfitta);
		assertMarks(brunoSummary, ROW1, "11111");

		// One win for the first player and one loss for the second; the draw counter is not
		// checked.
		assertEquals("1", text(annaHome, R.id.textV));
		assertEquals("0", text(annaHome, R.id.textP));
		assertEquals("1", text(brunoHome, R.id.textP));
		assertEquals("Ciao, bruno", text(brunoHome, R.id.textCiao));
	}

	private static void assertTimeIsUp(Activity screen) {
		AlertDialog dialog = dialog();
		assertEquals("Spiacente... \u00c8 scaduto il tempo!", shadowOf(dialog).getMessage().toString());
		// Runs pending main-looper work so that playback has stopped before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		if (screen instanceof Domanda1) assertFalse(((Domanda1) screen).player.isPlaying());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the timeout sends the screen to Login.
		next(screen, Login.class);
	}

	@Test
	public void aMatchPastItsTimeSendsBothPlayersToLogin() throws Exception {
		songsLoad();
		// The match lasts 8000 ms, and end is taken after match(), so waiting until end always
		// passes the limit.
		server().matchMillis = 8000;
		Game[] games = match();
		long end = System.currentTimeMillis() + 8000;
		// The second player starts in time and then idles past the limit; the first player only
		// starts afterwards, so the timeout shows on Game itself.
		click(games[1], R.id.smashButton);
		waitUntil(() -> System.currentTimeMillis() > end);

		assertTimeIsUp(next(games[1], Domanda1.class));
		click(games[0], R.id.smashButton);
		assertTimeIsUp(games[0]);
	}

	/** A destroyed screen polls no more: its timer takes no task. */
	private static void assertStopped(Timer timer) {
		// Timer.schedule throws IllegalStateException once the timer is cancelled, which shows
		// that polling stopped.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void attesaPartitaShowsTheOutcomeOfTheSavedMatch() throws Exception {
		// A 10000 ms match: the test plays, destroys the summary and waits out the limit before
		// logging in again.
		server().matchMillis = 10000;
		Game anna = match()[0];
		long end = System.currentTimeMillis() + 10000;
		// Wrong only on the second question, so four of five answers are right.
		Riepilogo left = play(anna, true, false, true, true, true).get();
		assertMarks(left, ROW1, "10111");
		destroy(left);
		assertStopped(left.myTimer);
		waitUntil(() -> System.currentTimeMillis() > end);

		// Logging in after the limit opens AttesaPartita instead of Home and shows the saved
		// answers.
		AttesaPartita back = logIn(launch(), "anna", "secret", AttesaPartita.class);
		assertEquals("anna", text(back, R.id.tPlayer1));
		assertMarks(back, ROW1, "10111");
		// A second instance opened with the same intent, as after a rotation, must also stop its
		// timer when destroyed.
		AttesaPartita rotated = open(AttesaPartita.class, back.getIntent());
		destroy(rotated);
		assertStopped(rotated.myTimer);
		assertEquals("1", text(outcome(back, R.drawable.vittoria), R.id.textV));
		// The second player never played, so all five of that row's marks are red.
		assertMarks(back, ROW2, "00000");
	}
}
