package it.velbenor.at.songsmash;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends Jobs {

	@Test
	public void splashOpensLogin() {
		launch();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenOpensWithTheExtrasItsCallersGive() {
		Class<?>[] screens = {Login.class, Registrazione.class, Manutenzione.class, Home.class, WaitHome.class, ChoiceHome.class,
				FriendHome.class, Credits.class, Game.class, Domanda1.class, Domanda2.class, Domanda3.class, Domanda4.class,
				Domanda5.class, Riepilogo.class, AttesaPartita.class};
		for (Class<?> screen : screens) {
			String pkg = "it.velbenor.at.songsmash";
			Intent intent = new Intent().putExtra(pkg + ".user", "anna").putExtra(pkg + ".email", "anna@mail.example")
					.putExtra(pkg + ".partiteV", "1").putExtra(pkg + ".partiteN", "0").putExtra(pkg + ".partiteP", "2")
					.putExtra(pkg + ".ruolo", "PLAYER1").putExtra(pkg + ".player1", "anna").putExtra(pkg + ".player2", "bruno");
			for (int n = 1; n <= 5; n++) {
				intent.putExtra(pkg + ".idCanzone" + n, String.valueOf(n)).putExtra(pkg + ".scelta" + n, "Azzurro")
						.putExtra(pkg + ".titolo" + n, "Azzurro");
			}
			open((Class<Activity>) screen, intent);
		}
	}
}
