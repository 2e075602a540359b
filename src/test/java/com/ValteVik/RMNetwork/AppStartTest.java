/*
 * Covers starting the app through the splash screen and quitting through the board list's exit
 * dialog, using the game activity and client that AppTest prepares.
 */
package com.ValteVik.RMNetwork;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.ValteVik.network.NetworkClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;

public class AppStartTest extends AppTest {
	@Test
	public void splashKeepsItsRatioThenOpensTheGame() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		int width = splash.getResources().getDisplayMetrics().widthPixels;
		// The height keeps a 480:720 ratio to the screen width, so a screen 480 pixels wide gives
		// an image 720 pixels high.
		assertEquals(width * 720 / 480, splash.loadImage.getLayoutParams().height);
		assertTrue(AppHost.launchStarted() instanceof RuneMasterPuzzle);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashOpensTheGameWithItsClients() {
		assertTrue(game instanceof RuneMasterPuzzle);
		assertSame(game, client.activity);
		assertSame(game, client.listener);
		// NetworkClient reads the connection state through the activity that made it
		assertTrue(NetworkClient.staticIsInternetConnected());
		client.listener.onLeaderBoardLogin();
		assertTrue(printed("nativeOnLeaderBoardLogin()"));
	}

	@Test
	public void exitDialogQuitsTheGame() throws Exception {
		// A member is registered first so that showBoardList opens the list directly instead of
		// asking to log in.
		register("quit");
		StaticLeaderBoardClient.showBoardList();
		LeaderBoardListActivity list = (LeaderBoardListActivity) AppHost.launchStarted();
		list.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.btn_cancel).performClick();
		assertFalse(exit.isShowing());
		// Cancel closes the dialog and leaves the game activity running.
		assertFalse(game.isFinishing());

		list.onBackPressed();
		// Back shows the same dialog again, and OK then prints the engine's quit call and finishes
		// the game activity.
		exit.findViewById(R.id.btn_ok).performClick();
		assertTrue(printed("nativeQuitGame()"));
		assertTrue(game.isFinishing());
	}
}
