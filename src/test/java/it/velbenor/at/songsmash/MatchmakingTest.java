/*
 * Plays the matchmaking flows through the app's screens against GameServer: random and friend
 * challenges, accepting, refusing and withdrawing them, login while a challenge or match is
 * pending, and the dialogs for a busy, unreachable or empty server. Each test makes its own
 * accounts, since Jobs resets the server before each one.
 */
package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MatchmakingTest extends Jobs {

	/**
	 * bruno's Game gets the role PLAYER2 in its intent while anna's carries none; anna's player
	 * names come later, so the looper runs until both show.
	 */
	@Test
	public void anAcceptedChallengeOpensGameForBothPlayers() {
		WaitHome anna = challenge();
		ChoiceHome bruno = challenged("bruno");
		assertEquals("Ciao, bruno", text(bruno, R.id.textCiao));
		click(bruno, R.id.accettaButton);
		Game brunoGame = next(bruno, Game.class);
		assertEquals("PLAYER2", brunoGame.getIntent().getStringExtra(brunoGame.getPackageName() + ".ruolo"));

		Game annaGame = next(anna, Game.class);
		assertNull(annaGame.getIntent().getStringExtra(annaGame.getPackageName() + ".ruolo"));
		waitUntil(() -> "anna".equals(text(annaGame, R.id.textPlayer1)) && "bruno".equals(text(annaGame, R.id.textPlayer2)));
	}

	/**
	 * serverDown also clears the shared server, so the next test's setup starts a new one;
	 * accettaSfida is called directly, not through a click.
	 */
	@Test
	public void anAcceptThatCannotReachTheServerStaysOnChoiceHome() {
		challenge();
		ChoiceHome bruno = challenged("bruno");
		serverDown();
		bruno.accettaSfida();
		assertEquals("Ops... Qualcosa \u00e8 andato storto!", shadowOf(dialog()).getMessage().toString());
		assertFalse(bruno.isFinishing());
	}

	@Test
	public void aRefusedChallengeSendsBothHome() {
		WaitHome anna = challenge();
		ChoiceHome bruno = challenged("bruno");
		click(bruno, R.id.rifiutaButton);
		assertEquals("Ciao, bruno", text(next(bruno, Home.class), R.id.textCiao));
		assertEquals("Ciao, anna", text(next(anna, Home.class), R.id.textCiao));
	}

	/**
	 * anna withdraws before bruno answers, so his accept must end in the withdrawal dialog, and
	 * its positive button in Home.
	 */
	@Test
	public void aWithdrawnChallengeShowsTheChallengedSideItsDialog() {
		WaitHome anna = challenge();
		ChoiceHome bruno = challenged("bruno");
		click(anna, R.id.annullaButton);
		next(anna, Home.class);

		click(bruno, R.id.accettaButton);
		AlertDialog dialog = dialog();
		assertEquals("Il tuo avversario ha annullato la sfida!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(bruno, Home.class);
	}

	@Test
	public void loginReopensTheScreenOfAPendingChallengeOrMatch() {
		WaitHome first = challenge();
		WaitHome second = logIn(launch(), "anna", "secret", WaitHome.class);
		ChoiceHome bruno = challenged("bruno");
		click(bruno, R.id.accettaButton);
		next(bruno, Game.class);
		// Both of anna's waiting screens must have started their next screen first, so drain has
		// paired those starts with them before another login opens screens.
		waitUntil(() -> startedBy.containsKey(first) && startedBy.containsKey(second));
		Game anna = logIn(launch(), "anna", "secret", Game.class);
		waitUntil(() -> "bruno".equals(text(anna, R.id.textPlayer2)));
		Riepilogo left = logIn(launch(), "anna", "secret", Riepilogo.class);
		assertEquals("anna", text(left, R.id.tPlayer1));
	}

	@Test
	public void friendSearchListsNamesAndChallengesThePickedOne() {
		player("bruno");
		player("brunella");
		Home anna = player("anna");
		click(anna, R.id.amicoButton);
		FriendHome friends = next(anna, FriendHome.class);

		click(friends, R.id.buttonCerca);
		assertEquals("Inserire il nome da cercare!", String.valueOf(((TextView) friends.findViewById(R.id.editText)).getError()));

		type(friends, R.id.editText, "zoe");
		click(friends, R.id.buttonCerca);
		assertEquals("Non esistono utenti con il nome da te indicato!", shadowOf(dialog()).getMessage().toString());

		type(friends, R.id.editText, "brun");
		click(friends, R.id.buttonCerca);
		waitUntil(() -> friends.findViewById(R.id.secondo_amico).getVisibility() == View.VISIBLE);
		assertEquals("bruno", text(friends, R.id.primo_amico));
		assertEquals("brunella", text(friends, R.id.secondo_amico));
		assertEquals(View.INVISIBLE, friends.findViewById(R.id.terzo_amico).getVisibility());

		// Picking the second name challenges brunella, which her login confirms by landing on
		// ChoiceHome.
		click(friends, R.id.secondo_amico);
		next(friends, WaitHome.class);
		challenged("brunella");
	}

	/**
	 * Opens Home with the extras Login would give, without logging in.
	 */
	private static Home home(String user) {
		return open(Home.class, userExtras(user));
	}

	@Test
	public void startFromHomeShowsThePendingChallengeTheMatchInProgressOrTheError() throws Exception {
		challenge();
		Home bruno = home("bruno");
		click(bruno, R.id.startButton);
		AlertDialog dialog = dialog();
		assertEquals("Qualcuno ti ha già sfidato...", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// bruno accepting puts anna in a running match, which her own start then reports.
		click(next(bruno, ChoiceHome.class), R.id.accettaButton);

		Home anna = home("anna");
		click(anna, R.id.startButton);
		assertEquals("Attendere la terminazione della partita in corso... (Max 5 minuti)", shadowOf(dialog()).getMessage().toString());

		// reset forgets every account, so anna's still-open Home asks for an unknown user and gets
		// the generic error.
		server().reset();
		click(anna, R.id.startButton);
		assertEquals("Qualcosa è andato storto! Riprova tra qualche minuto, se il problema persiste contattaci.",
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void nobodyFreeShowsTheNoPlayersDialog() {
		// After the per-test reset anna is the only account, so there is no opponent.
		Home anna = player("anna");
		click(anna, R.id.startButton);
		assertEquals("Al momento non ci sono avversari disponibili, riprova tra poco!", shadowOf(dialog()).getMessage().toString());
	}
}
