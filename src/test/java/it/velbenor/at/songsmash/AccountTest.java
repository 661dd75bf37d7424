/*
 * Robolectric tests of the account flow, built on the helpers of Jobs: sign-up and login, the form
 * checks of Login and Registrazione, the dialogs for taken names and wrong credentials, remembered
 * credentials, and the maintenance screen. Each test drives the real screens by typing and
 * clicking, then inspects the next started activity or the latest dialog.
 */
package it.velbenor.at.songsmash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;

public class AccountTest extends Jobs {

	@Test
	public void registerThenLogInReachesHome() {
		// A brand-new account reaches Home with all three counters at zero.
		Home home = player("anna");
		assertEquals("Ciao, anna", text(home, R.id.textCiao));
		assertEquals("0", text(home, R.id.textV));
		assertEquals("0", text(home, R.id.textN));
		assertEquals("0", text(home, R.id.textP));
	}

	/**
	 * Clicks the button and expects the field's error to equal the given string, with no new
	 * screen started.
	 */
	private static void assertRefused(Activity screen, int button, int field, int error) {
		click(screen, button);
		// String.valueOf turns a missing error into "null", so the comparison fails instead of
		// throwing.
		assertEquals(screen.getString(error), String.valueOf(((TextView) screen.findViewById(field)).getError()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAndShortPasswordsAreRefusedBeforeAnyRequest() {
		Login login = launch();
		type(login, R.id.username, "");
		type(login, R.id.password, "secret");
		assertRefused(login, R.id.sign_in_button, R.id.username, R.string.error_field_user);
		type(login, R.id.username, "anna");
		type(login, R.id.password, "abc");
		assertRefused(login, R.id.sign_in_button, R.id.password, R.string.error_invalid_password);

		// The two passwords differ only in letter case, which equals treats as different.
		Registrazione reg = registration(login, "anna", "anna@mail.example", "secret", "secreT");
		assertRefused(reg, R.id.buttonRegister, R.id.password2, R.string.error_reprompt_password);
		type(reg, R.id.password2, "secret");
		// An address without @ gets the invalid message; an empty one then gets the empty-field
		// message.
		type(reg, R.id.email, "anna");
		assertRefused(reg, R.id.buttonRegister, R.id.email, R.string.error_invalid_email);
		type(reg, R.id.email, "");
		assertRefused(reg, R.id.buttonRegister, R.id.email, R.string.error_field_email);
		type(reg, R.id.email, "anna@mail.example");
		// A slash in the username is refused even when the other fields are valid.
		type(reg, R.id.username, "an/na");
		assertRefused(reg, R.id.buttonRegister, R.id.username, R.string.error_invalid_user);
	}

	@Test
	public void takenNamesAndWrongCredentialsShowTheirDialogs() {
		Login login = signUp(launch(), "anna", "secret");

		// Reusing the existing username with a new email must report the username; a new username
		// with the existing account's email must then report the email.
		Registrazione reg = registration(login, "anna", "other@mail.example", "secret", "secret");
		click(reg, R.id.buttonRegister);
		assertEquals(reg.getString(R.string.user_exist), shadowOf(dialog()).getMessage().toString());
		type(reg, R.id.username, "bruno");
		type(reg, R.id.email, "anna@mail.example");
		click(reg, R.id.buttonRegister);
		assertEquals(reg.getString(R.string.email_exist), shadowOf(dialog()).getMessage().toString());
		click(reg, R.id.backLogin);
		login = next(reg, Login.class);

		// A known user with a wrong password and an unknown user must get different messages.
		type(login, R.id.username, "anna");
		type(login, R.id.password, "wrong");
		click(login, R.id.sign_in_button);
		assertEquals(login.getString(R.string.pass_not_found), shadowOf(dialog()).getMessage().toString());
		type(login, R.id.username, "nobody");
		click(login, R.id.sign_in_button);
		assertEquals(login.getString(R.string.user_not_found), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void rememberedCredentialsAreFilledInOnTheNextStart() throws Exception {
		Login login = signUp(launch(), "anna", "secret");
		// The remember checkbox is expected to be already ticked after signing up.
		assertEquals(true, ((CheckBox) login.findViewById(R.id.checkBox)).isChecked());
		logIn(login, "anna", "secret", Home.class);

		// The login file saved in app storage must not contain the plain password.
		assertFalse(new String(Files.readAllBytes(login.getFileStreamPath("datiLogin.txt").toPath())).contains("secret"));

		// A fresh Login launch refills the username, and sign-in succeeds without typing the
		// password again.
		login = launch();
		assertEquals("anna", text(login, R.id.username));
		click(login, R.id.sign_in_button);
		next(login, Home.class);
	}

	@Test
	public void aServerInMaintenanceOpensManutenzione() throws Exception {
		Login login = signUp(launch(), "anna", "secret");
		// With the server flag on, a valid login ends on Manutenzione instead of Home.
		server().maintenance = true;
		logIn(login, "anna", "secret", Manutenzione.class);
	}
}
