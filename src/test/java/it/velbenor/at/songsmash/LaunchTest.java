/*
 * Checks that the app starts: Splash leads to Login, and each listed screen gets through setup
 * without throwing when given one shared set of extras.
 */
package it.velbenor.at.songsmash;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends Jobs {

	@Test
	public void splashOpensLogin() {
		// Passes only if Splash goes on to start Login; next asserts the started class and fails
		// after 45 seconds of waiting.
		launch();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenOpensWithTheExtrasItsCallersGive() {
		Class<?>[] screens = {Login.class, Registrazione.class, Manutenzione.class, Home.class, WaitHome.class, ChoiceHome.class,
				FriendHome.class, Credits.class, Game.class, Domanda1.class, Domanda2.class, Domanda3.class, Domanda4.class,
				Domanda5.class, Riepilogo.class, AttesaPartita.class};
		for (Class<?> screen : screens) {
			Intent intent = userExtras("anna").putExtra(PKG + ".ruolo", "PLAYER1")
					.putExtra(PKG + ".player1", "anna").putExtra(PKG + ".player2", "bruno");
			for (int n = 1; n <= 5; n++) {
				intent.putExtra(PKG + ".idCanzone" + n, String.valueOf(n)).putExtra(PKG + ".scelta" + n, "Azzurro")
						.putExtra(PKG + ".titolo" + n, "Azzurro");
			}
			open((Class<Activity>) screen, intent);
		}
	}
}
