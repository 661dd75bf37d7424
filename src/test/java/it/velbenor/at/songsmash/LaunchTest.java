package it.velbenor.at.songsmash;

import org.junit.Test;

public class LaunchTest extends Jobs {

	@Test
	public void splashOpensLogin() {
		launch();
	}
}
