/*
 * Calls the leaderboard client's static entry points as the engine would, and checks three things:
 * the engine callbacks the client prints, the preferences it keeps and, through AppHost.board,
 * what reached the server. Most requests return an int key. That key reappears as the first
 * argument of the matching callback, which is how each test ties a callback to its call. Server
 * data is changed directly on AppHost.board before a request, so the test knows which value must
 * come back. The last test makes the same calls from a second thread.
 */
package com.ValteVik.RMNetwork;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import stubs.AppHost;

/** The leaderboard client's requests, as the engine makes them, against the stand-in. */
public class RequestTest extends AppTest {
	@Test
	public void sendMyScoreReportsTheResultAndCanBeCancelled() {
		register("score");
		int key = StaticLeaderBoardClient.sendMyScore("scores", 42);
		// A key above zero means a request was made; the end of this test shows that a call with
		// no member returns zero.
		assertTrue(key > 0);
		assertTrue(printed("nativeOnSendMyScoreResult(" + key + ", 0, OK)"));

		int dropped = StaticLeaderBoardClient.sendMyScore("scores", 43);
		// Cancelling right after the call means the dropped score's callback must never be
		// printed, while a later request still runs.
		StaticLeaderBoardClient.cancelRequest(dropped);
		int later = StaticLeaderBoardClient.sendMyScore("scores", 44);
		assertTrue(printed("nativeOnSendMyScoreResult(" + later + ", 0, OK)"));
		// The comma after the key stops a key such as 1 from matching the callback of key 12.
		assertFalse(printed.toString().contains("nativeOnSendMyScoreResult(" + dropped + ","));

		StaticLeaderBoardClient.logout();
		assertNull(pref("memberUid"));
		// After logout there is no memberUid, and sendMyScore returns 0 without a request.
		assertEquals(0, StaticLeaderBoardClient.sendMyScore("scores", 45));
	}

	@Test
	public void myProfileIsKeptInPrefs() {
		String email = register("profile");
		// The member's rune is changed on the board so that 777 can only have come from the
		// server's reply.
		AppHost.board.findByEmail(email).rune = 777;
		StaticLeaderBoardClient.requestMyProfile();
		assertTrue(printed("nativeOnMyProfileReceived(true, OK)"));
		assertEquals("777", pref("rune"));
	}

	@Test
	public void imageDownloadsToTheCache() throws Exception {
		byte[] image = "image bytes".getBytes(StandardCharsets.UTF_8);
		AppHost.board.publish("img/flag.png", image);
		String url = AppHost.board.base() + "img/flag.png";
		int key = StaticLeaderBoardClient.requestDownloadImage(url);
		// The download lands in the file that getFilenameFromUrl derives from the URL, and the
		// callback reports that path.
		String path = LeaderBoardClient.getFilenameFromUrl(game, url);
		assertTrue(printed("nativeOnImageDownloadResult(" + key + ", true, " + path + ")"));
		assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));

		int missing = StaticLeaderBoardClient.requestDownloadImage(AppHost.board.base() + "img/none.png");
		// A URL with nothing published reports false; the path after it is not checked.
		assertTrue(printed("nativeOnImageDownloadResult(" + missing + ", false, "));
	}

	@Test
	public void freeChargeChargesOnceAWhile() {
		String email = register("charge");
		int rune = AppHost.board.findByEmail(email).rune;
		int key = StaticLeaderBoardClient.requestFreeCharge();
		// The first charge adds 1000 to the member's rune and reports true twice; a rune of 500,
		// for example, is reported as 1500.
		assertTrue(printed("nativeOnFreeChargeResult(" + key + ", true, true, " + (rune + 1000) + ", 60)"));
		key = StaticLeaderBoardClient.requestFreeCharge();
		// A second charge right away gives false in the third argument and the same total, so
		// nothing was added.
		assertTrue(printed("nativeOnFreeChargeResult(" + key + ", true, false, " + (rune + 1000) + ", 60)"));
	}

	@Test
	public void giftIsTakenOnce() {
		register("gift");
		StaticLeaderBoardClient.requestGiftRune("w", "gift-1", "5");
		assertTrue(printed("nativeOnSyncGiftInfoResult(true)"));
		// A new member's 500 rune plus the gift of 5 gives 505, and the gift type w is kept.
		assertEquals("505", pref("rune"));
		assertEquals("w", pref("giftType"));
		// The same gift id a second time is refused, and the rune stays at 505.
		StaticLeaderBoardClient.requestGiftRune("w", "gift-1", "5");
		assertTrue(printed("nativeOnSyncGiftInfoResult(false)"));
		assertEquals("505", pref("rune"));
	}

	@Test
	public void purchaseSyncsOnlyWhenPaid() {
		register("buyer");
		client.requestSyncPurchaseInfo("order-" + serial, "rm_10000runes", "data", "signature");
		// Until the order is marked paid on the board, the sync fails and no rune is added.
		assertTrue(printed("nativeOnSyncPurchaseInfoResult(false)"));
		AppHost.board.markPaid("order-" + serial);
		client.requestSyncPurchaseInfo("order-" + serial, "rm_10000runes", "data", "signature");
		assertTrue(printed("nativeOnSyncPurchaseInfoResult(true)"));
		// Once the order is paid, the product adds 10000 to the starting 500 rune, giving 10500.
		assertEquals("10500", pref("rune"));
	}

	@Test
	public void gameCenterAccountFindsItsMember() {
		// The serial keeps this game-center player id unused by earlier tests.
		LeaderBoardClient center = StaticLeaderBoardClient.loadClient(game, (RuneMasterPuzzle) game, "gc", "player" + (++serial));
		center.sendRegisterRequest("center", "ignored", "center" + serial + "@test.com", "21067");
		// Registration completes asynchronously, so the main thread is run until memberUid is
		// stored.
		AppHost.idleUntil(() -> pref("memberUid") != null);
		String uid = pref("memberUid");
		center.logout();
		// After logout, the game-center lookup must find the member registered above by its player
		// id and restore the same memberUid.
		center.requestGameCenterAccount();
		assertTrue(printed("nativeOnGameCenterAccountChecked(true)"));
		assertEquals(uid, pref("memberUid"));

		// A player id that no member has gives false.
		StaticLeaderBoardClient.loadClient(game, (RuneMasterPuzzle) game, "gc", "nobody").requestGameCenterAccount();
		assertTrue(printed("nativeOnGameCenterAccountChecked(false)"));
	}

	@Test
	public void noticeShowsTheServersNotice() {
		StaticLeaderBoardClient.showNoticeDialog();
		// The dialog opens only after the notice arrives, so the main thread is run until a dialog
		// exists.
		assertTrue(AppHost.idleUntil(() -> latestDialog() != null));
		assertEquals(AppHost.board.notice, message(latestDialog()));
	}

	@Test
	public void errorLogReachesTheServer() {
		register("log");
		String uid = pref("memberUid");
		StaticLeaderBoardClient.sendErrorLog("engine stopped");
		// The logged line carries the member's uid, then the message and fixed fields. The send is
		// asynchronous, so the test waits for it.
		assertTrue(AppHost.idleUntil(() -> AppHost.board.serviceLog.contains(uid + " m:engine stopped|t:ERROR|s:runemaster_duel|o:A|k:GS")));
	}

	@Test
	public void callsFromAnotherThreadRunOnTheMainThread() throws Exception {
		register("thread");
		AppHost.board.publish("img/thread.png", new byte[] { 1 });
		// The array lets the lambda hand the returned keys back to the test thread.
		int[] keys = new int[2];
		Thread engine = new Thread(() -> {
			keys[0] = StaticLeaderBoardClient.sendMyScore("threads", 9);
			keys[1] = StaticLeaderBoardClient.requestDownloadImage(AppHost.board.base() + "img/thread.png");
			StaticLeaderBoardClient.showLoginDialog();
		});
		engine.start();
		// each call that returns an id waits for the main thread
		assertTrue(AppHost.idleUntil(() -> !engine.isAlive()));
		assertTrue(printed("nativeOnSendMyScoreResult(" + keys[0] + ", 0, OK)"));
		assertTrue(printed("nativeOnImageDownloadResult(" + keys[1] + ", true, "));
		// showLoginDialog from the engine thread still opens the login dialog, which is found by
		// its login button.
		assertNotNull(latestDialog().findViewById(R.id.btn_leader_board_login));
	}
}
