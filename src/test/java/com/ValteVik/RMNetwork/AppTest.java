/*
 * Base for the app-level tests. Before each test it copies System.out into a buffer, clears that
 * buffer, starts the app through AppHost, and keeps the game activity and leaderboard client.
 * Subclasses then drive the client and wait on printed text or preferences with the helpers below.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import app.util.PrefUtil;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;

/**
 * Starts the app in its host before each test, and keeps what the engine stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static so it outlives each test instance; startApp empties it before every test.
	 */
	protected static final StringBuffer printed = new StringBuffer();
	static PrintStream console;
	protected static int serial;

	protected Activity game;
	protected LeaderBoardClient client;

	@Before
	public void startApp() throws Exception {
		// The copy of System.out is installed only once per JVM, because wrapping it again would
		// chain a second copy onto the first.
		if (console == null) {
			console = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) {
					console.write(b, off, len);
					printed.append(new String(b, off, len, StandardCharsets.UTF_8));
				}
			}, true));
		}
		printed.setLength(0);
		game = AppHost.startApp();
		client = StaticLeaderBoardClient.client;
	}

	/** Waits until the output holds text. */
	protected static boolean printed(String text) {
		return AppHost.idleUntil(() -> printed.indexOf(text) >= 0);
	}

	protected String pref(String key) {
		return PrefUtil.getStrValue(game, key, null);
	}

	/** Registers a new member through the client, which then holds its login; returns the email. */
	protected String register(String name) {
		String email = name + (++serial) + "@test.com";
		client.sendRegisterRequest(name + serial, "pw" + serial, email, "21067");
		// Registration counts as finished once the client has stored this email in preferences.
		AppHost.idleUntil(() -> email.equals(pref("email")));
		return email;
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a dialog, other than a progress dialog, newer than previous. */
	protected static AlertDialog nextDialog(AlertDialog previous) {
		// Progress dialogs shown while a request runs are skipped, so callers get the result
		// dialog.
		AppHost.idleUntil(() -> latestDialog() != previous && !(latestDialog() instanceof ProgressDialog));
		return latestDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}
}
