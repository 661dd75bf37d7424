package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountTest extends Jobs {

	@Test
	public void registerThenLogInReachesHome() {
		Home home = player("anna");
		assertEquals("Ciao, anna", text(home, R.id.textCiao));
		assertEquals("0", text(home, R.id.textV));
		assertEquals("0", text(home, R.id.textN));
		assertEquals("0", text(home, R.id.textP));
	}
}
