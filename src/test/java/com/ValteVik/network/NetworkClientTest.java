/*
 * Plays one side of a game session through NetworkClient's static calls. The test acts as the
 * other player over its own socket, reading and writing the server's text lines directly.
 * Engine-side results are checked in the printed text, and expect waits for that text while
 * calling staticDoOneRead each turn, because that call is what makes the client read replies.
 * Other tests point Config.GAME_SERVER_PORT at a refused port, or at a bare ServerSocket, to check
 * connection failure and line reading. The last test does the same for NetworkClient2 against
 * MatchServer.
 */
package com.ValteVik.network;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.ValteVik.RMNetwork.AppTest;
import com.ValteVik.RMNetwork.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.MatchServer;

/**
 * The engine's game-server session through NetworkClient, against the game server stand-in, and
 * NetworkClient2's commands reaching the engine, against the match server stand-in.
 */
public class NetworkClientTest extends AppTest {
	/**
	 * The other player's connection, set by each test that plays against the client.
	 */
	BufferedReader rivalIn;
	PrintWriter rivalOut;

	/** Polls NetworkClient as the engine does until the engine stand-in printed text. */
	static void expect(String text) {
		// idleUntil turns the main looper at most 1000 times, about 10 seconds, doing one read
		// each turn. The text doubles as the failure message.
		assertTrue(text, AppHost.idleUntil(() -> {
			NetworkClient.staticDoOneRead();
			return printed.indexOf(text) >= 0;
		}));
	}

	/** The rival's next line that starts with command. */
	String rival(String command) throws Exception {
		String line;
		// Lines for other commands are skipped. If the line never comes, readLine throws once the
		// 10 second socket timeout set by the test runs out.
		while (!(line = rivalIn.readLine()).startsWith(command + " "))
			;
		return line;
	}

	@Test
	public void sessionRunsThroughTheEngine() throws Exception {
		String rivalEmail = register("rival");
		// The rival's saved password is the value the board keeps, which the game server's
		// LoginTry compares against.
		String rivalPassword = pref("password"), rivalUid = pref("memberUid");
		register("player");
		Socket socket = new Socket("127.0.0.1", Config.GAME_SERVER_PORT);
		socket.setSoTimeout(10000);
		rivalIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		rivalOut = new PrintWriter(socket.getOutputStream(), true);

		assertTrue(NetworkClient.loginTry());
		expect("nativeLoginReply(0, c");
		// After the command come trid, email and password; the version sits at index 6. 10000 is
		// not below the server's minVersion, so the login is accepted.
		rivalOut.println("LoginTry 1 " + rivalEmail + " " + rivalPassword + " id 2 10000 push");
		rival("LoginReply");

		// The client's MatchTry comes first, so it waits. The rival's MatchTry then pairs the two,
		// and each receives a MatchReply naming the other.
		assertTrue(NetworkClient.matchTry("0"));
		expect("nativeMatchTryAck(");
		rivalOut.println("MatchTry 2 0");
		expect("nativeMatchReply(0, rival");
		rival("MatchReply");

		// The client is ready first and spends a coupon, so only the rival's ReadyTry starts the
		// game: the engine gets ReadyNoti and then GameStartNoti with the rival's uid.
		assertTrue(NetworkClient.readyTry("3", "coupon"));
		expect("nativeReadyReply(0)");
		rivalOut.println("ReadyTry 3 2 normal");
		expect("nativeReadyNoti(" + rivalUid + ")");
		expect("nativeGameStartNoti(" + rivalUid + ", rival");

		assertTrue(NetworkClient.sendDataText("my move"));
		// Spaces go over the wire as &s; and come back decoded for the engine.
		assertTrue(rival("SendDataText").endsWith(" my&s;move"));
		expect("nativeSendDataTextReply(0)");
		rivalOut.println("SendDataText 4 your&s;move");
		expect("nativeSendDataText(your move)");

		assertTrue(NetworkClient.messageSender("7", "2"));
		assertTrue(rival("MessageSender").endsWith(" 7 2"));
		expect("nativeMessageSenderReply(0)");

		assertTrue(NetworkClient.queryStatusTry());
		// The arguments are the opponent's state (2 when the rival is ready), the coupon count (2
		// after the coupon spent on ReadyTry) and 0.
		expect("nativeQueryStatusReply(2, 2, 0)");
		assertTrue(NetworkClient.buyCoupon());
		// Buying one coupon costs rune and raises the count from 2 to 3.
		expect("nativeBuyItemReply(0, 0, 1, 3)");
		assertTrue(NetworkClient.queryProfileTry(rivalUid));
		expect("nativeQueryProfileReply(0, " + rivalUid + ", rival");

		// Leaving the game loses it: the engine gets L, and the rival's result carries W.
		assertTrue(NetworkClient.exitTry());
		expect("nativeExitReply(0)");
		expect("nativeGameResultNoti(L, ");
		assertTrue(rival("GameResultNoti").contains(" W "));

		// Declining the rematch sends the rival a DisconnectNoti before the client disconnects.
		assertTrue(NetworkClient.readyRematch("N"));
		rival("DisconnectNoti");
		assertTrue(NetworkClient.disconnect("bye"));
		assertFalse(NetworkClient.getInstance().isConnected());
		socket.close();
	}

	@Test
	public void unreachableServerShowsTheNoticeAndTellsTheEngine() throws Exception {
		register("offline");
		// Closing the ServerSocket frees its port, so a connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			Config.GAME_SERVER_PORT = closed.getLocalPort();
		}
		AlertDialog before = latestDialog();
		assertFalse(NetworkClient.loginTry());
		expect("nativeConnectFail()");
		// Besides the engine call, a dialog opened after the earlier latest one shows the board's
		// notice.
		assertEquals(AppHost.board.notice, message(nextDialog(before)));
	}

	@Test
	public void errorReply105ShowsTheNotice() {
		register("outdated");
		AlertDialog before = latestDialog();
		// The client's LoginTry passes at 10000 but gets ErrorReply 105 at 10001. AppHost.game is
		// shared by all tests, so finally puts 10000 back.
		AppHost.game.minVersion = 10001;
		try {
			assertTrue(NetworkClient.loginTry());
			expect("nativeErrorReply(105, update to 10001)");
			assertEquals(AppHost.board.notice, message(nextDialog(before)));
		} finally {
			AppHost.game.minVersion = 10000;
		}
	}

	@Test
	public void aLineInTwoPacketsIsReadWholeAndTheServersCloseIsSeen() throws Exception {
		// A bare server on loopback, with a backlog of 1, replaces the game server so the test
		// controls every byte.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Config.GAME_SERVER_PORT = server.getLocalPort();
			assertTrue(NetworkClient.loginTry());
			Socket socket = server.accept();
			// The reply is split into two writes 100 ms apart, so the client must join the parts
			// into one line. The socket closes after the last sleep.
			new Thread(() -> {
				try (Socket s = socket) {
					OutputStream out = s.getOutputStream();
					out.write("ReadyReply 1 ".getBytes(StandardCharsets.UTF_8));
					Thread.sleep(100);
					out.write("7\r\n".getBytes(StandardCharsets.UTF_8));
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}).start();
			expect("nativeReadyReply(7)");
			// After the close, a read returns a negative value and the client reports that it is
			// disconnected.
			assertTrue(AppHost.idleUntil(() -> NetworkClient.staticDoOneRead() < 0 && !NetworkClient.getInstance().isConnected()));
		}
	}

	@Test
	public void matchServerCommandsReachTheEngine() throws Exception {
		MatchServer server = new MatchServer(0);
		// The port goes into the networkclient2.port property. As in a new process, no
		// NetworkClient2 exists once the static instance is cleared.
		System.setProperty("networkclient2.port", String.valueOf(server.port()));
		ReflectionHelpers.setStaticField(NetworkClient2.class, "instance", null);
		// 70 is the client's own member uid, which the RECV line below carries back.
		NetworkClient2.getInstance().setMemberUid("70");
		try (Socket socket = new Socket("127.0.0.1", server.port())) {
			socket.setSoTimeout(10000);
			rivalIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			rivalOut = new PrintWriter(socket.getOutputStream(), true);
			assertTrue(NetworkClient2.connectServer("L"));
			// The test connects as member 71, and the engine gets nativeMatchGame naming 71 with
			// grade 1 and rating 1000.
			rivalOut.println("1 CONNECT device_id ticket 71 L 1.0");
			assertTrue(printed("nativeMatchGame(71, , 1, 1000, 0, 0, , 0)"));
			assertTrue(NetworkClient2.sendDataStr("my move"));
			String line;
			while (!(line = rivalIn.readLine()).contains(" RECV "))
				;
			// The sent data arrives with the sender's uid 70 and spaces written as &s;.
			assertTrue(line.endsWith(" RECV 70 my&s;move"));
			rivalOut.println("2 SEND 1.0 your&s;move");
			assertTrue(printed("_native_receiveData(your move)"));
		} finally {
			// Stopping in finally frees the match server even when an assertion fails.
			server.stop();
		}
	}
}
