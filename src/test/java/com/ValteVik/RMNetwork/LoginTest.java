/*
 * Drives the leaderboard client's account dialogs the way a user would. Each test opens a dialog
 * through StaticLeaderBoardClient, types into its fields, presses a button and then follows the
 * next dialog, so the order in which dialogs appear is part of what is tested. Results are checked
 * in three places: the preferences the client keeps, the engine calls it prints and the members
 * held by AppHost.board. New emails carry a fresh serial because the board is created once and
 * keeps its members for the whole run.
 */
package com.ValteVik.RMNetwork;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;

import stubs.AppHost;

/** The login, register, guest and register-email dialogs against the leaderboard stand-in. */
public class LoginTest extends AppTest {
	/**
	 * Fills the login dialog and clicks its login button. The dialog is returned so a caller can
	 * pass it to nextDialog and get the alert the login raises after it.
	 */
	AlertDialog login(String email, String password) {
		StaticLeaderBoardClient.showLoginDialog();
		AlertDialog dialog = latestDialog();
		type(dialog, R.id.leader_board_email, email);
		type(dialog, R.id.leader_board_password, password);
		dialog.findViewById(R.id.btn_leader_board_login).performClick();
		return dialog;
	}

	@Test
	public void loginKeepsTheProfileAndTellsTheEngine() {
		// register returns the new member's email. The password is "pw" plus the current serial,
		// which is why the login below types that value.
		String email = register("login");
		String uid = pref("memberUid");
		// Logging out must clear memberUid, so the later assertEquals proves the login restored
		// the same member rather than leaving the old value in place.
		StaticLeaderBoardClient.logout();
		assertNull(pref("memberUid"));

		login(email, "pw" + serial);
		assertTrue(printed("nativeOnLeaderBoardLogin()"));
		assertEquals(uid, pref("memberUid"));
		assertEquals("login" + serial, pref("userId"));
		// The kept password must equal the one the board stores for the member; NetworkClientTest
		// sends that kept value in its LoginTry.
		assertEquals(AppHost.board.findByEmail(email).password, pref("password"));
	}

	@Test
	public void refusedLoginAlertsThenAsksForTheLoginDialog() {
		String email = register("refused");
		StaticLeaderBoardClient.logout();
		// A wrong password shows an alert after the login dialog, and nothing may be stored for
		// the member.
		AlertDialog alert = nextDialog(login(email, "wrong"));
		assertEquals("The email or the password is wrong.", message(alert));
		assertNull(pref("memberUid"));
		press(alert, BUTTON_POSITIVE);
		// OK on the refusal hands control back to the engine, which is asked for the login dialog
		// with the argument false.
		assertTrue(printed("nativeOnNeedLoginDialog(false)"));
	}

	/**
	 * Fills the four register fields and presses the positive button. The returned dialog is the
	 * point after which mistake looks for the alert.
	 */
	AlertDialog submitRegister(String id, String password, String confirm, String email) {
		AlertDialog dialog = latestDialog();
		type(dialog, R.id.leader_board_id, id);
		type(dialog, R.id.leader_board_password, password);
		type(dialog, R.id.leader_board_confirm, confirm);
		type(dialog, R.id.leader_board_email, email);
		press(dialog, BUTTON_POSITIVE);
		return dialog;
	}

	/** Each checked mistake alerts, and OK shows the register dialog again with what was typed. */
	AlertDialog mistake(AlertDialog submitted, String text) {
		AlertDialog alert = nextDialog(submitted);
		assertEquals(text, message(alert));
		press(alert, BUTTON_POSITIVE);
		AlertDialog again = latestDialog();
		// Only the register dialog has a confirm field, so this tells it apart from the login
		// dialog or the alert.
		assertNotNull(again.findViewById(R.id.leader_board_confirm));
		return again;
	}

	@Test
	public void registerDialogChecksEachFieldThenRegisters() {
		StaticLeaderBoardClient.showRegisterDialog();
		// The checks come in a fixed order: empty fields, then a password mismatch, then the email
		// form. Each call is built so that only the next check fails.
		mistake(submitRegister("reg", "", "", "reg@test.com"), "Fill in every field.");
		mistake(submitRegister("reg", "pw", "px", "reg@test.com"), "The passwords do not match.");
		AlertDialog again = mistake(submitRegister("reg", "pw", "pw", "reg@test"), "The email address is not valid.");
		// The reopened dialog keeps what was typed, here the id "reg".
		assertEquals("reg", ((android.widget.EditText) again.findViewById(R.id.leader_board_id)).getText().toString());

		// The serial is bumped so the email is new on the board. The same email is reused below to
		// get the duplicate refusal.
		String email = "reg" + (++serial) + "@test.com";
		submitRegister("reg", "pw", "pw", email);
		assertTrue(printed("nativeOnLeaderBoardLogin()"));
		assertEquals(email, pref("email"));
		// memberType "1" marks a registered member; the guest test expects "2".
		assertEquals("1", pref("memberType"));

		// the same email again: the server's refusal, then the register dialog again
		StaticLeaderBoardClient.showRegisterDialog();
		// Every field is valid and the passwords match, so only the board can refuse. mistake
		// checks that this refusal follows the same path as the local checks.
		mistake(submitRegister("reg2", "pw", "pw", email), "This email is registered already.");
	}

	@Test
	public void guestRegistersAGuestMember() {
		StaticLeaderBoardClient.showLoginDialog();
		// The neutral button of the login dialog chooses guest play. It first shows a confirmation
		// alert whose text comes from the app's string resources.
		press(latestDialog(), BUTTON_NEUTRAL);
		AlertDialog guest = latestDialog();
		assertEquals(game.getString(R.string.leader_board_login_guest_alert), message(guest));
		press(guest, BUTTON_POSITIVE);
		assertTrue(printed("nativeOnLeaderBoardLogin()"));
		assertEquals("2", pref("memberType"));
		// client.isGuest must agree with the stored memberType.
		assertTrue(client.isGuest());
	}

	@Test
	public void registerEmailChecksTheAddressThenKeepsIt() {
		register("mail");
		// The password is read before the email changes so the end of the test can prove it was
		// kept.
		String password = pref("password");
		StaticLeaderBoardClient.showRegisterEmailDialog();
		type(latestDialog(), R.id.leader_board_email, "not-an-email");
		press(latestDialog(), BUTTON_POSITIVE);
		AlertDialog alert = latestDialog();
		assertEquals("The email address is not valid.", message(alert));
		// OK on the alert returns to the email dialog, which the next typing reaches as
		// latestDialog.
		press(alert, BUTTON_POSITIVE);

		String email = "newmail" + (++serial) + "@test.com";
		type(latestDialog(), R.id.leader_board_email, email);
		press(latestDialog(), BUTTON_POSITIVE);
		assertTrue(printed("nativeOnRegisterEmailResult(true)"));
		assertEquals(email, pref("email"));
		assertEquals(password, pref("password"));

		StaticLeaderBoardClient.showRegisterEmailDialog();
		// Cancelling reports false, so the engine hears of both outcomes.
		press(latestDialog(), BUTTON_NEGATIVE);
		assertTrue(printed("nativeOnRegisterEmailResult(false)"));
	}
}
