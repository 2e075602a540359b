/*
 * Runs TestUnit in two separate Java processes with the test's class path. System properties point
 * both at one MatchServer, and the test plays a whole match by typing lines into their standard
 * input. A daemon thread per process copies the process's merged output into a StringBuffer, which
 * the test thread searches while polling. Each typed line is checked only against output printed
 * after it, so an earlier match of the same text does not count.
 */
package com.ValteVik.network;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.MatchServer;

/** Two TestUnit consoles, typed into as a person would, against the match server stand-in. */
public class TestUnitTest {
	static class Console {
		final Process process;
		final PrintWriter in;
		/**
		 * A StringBuffer, because the reader thread appends to it while the test thread searches
		 * it.
		 */
		final StringBuffer out = new StringBuffer();

		Console(int port, String memberUid) throws Exception {
			// The error stream is merged into the output so that errors also reach out.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-Dnetworkclient2.host=127.0.0.1", "-Dnetworkclient2.port=" + port, TestUnit.class.getName()).redirectErrorStream(true).start();
			in = new PrintWriter(process.getOutputStream(), true);
			Thread reader = new Thread(() -> {
				try (InputStream stream = process.getInputStream()) {
					int c;
					while ((c = stream.read()) != -1)
						out.append((char) c);
				} catch (Exception e) {
				}
			});
			// Daemon, so a read that never ends does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// The console first asks for the member uid, which is typed only once that prompt is
			// seen.
			expect("input memberUid :");
			in.println(memberUid);
		}

		/** Types a line, then waits for the console to print each text. */
		void type(String line, String... texts) throws Exception {
			// Output printed before this point is ignored by the checks below.
			int from = out.length();
			in.println(line);
			// Each command must print true, then each of the given texts.
			expect(from, "true");
			for (String text : texts)
				expect(from, text);
		}

		void expect(String text) throws Exception {
			expect(0, text);
		}

		void expect(int from, String text) throws Exception {
			// Polls every 10 ms, up to 1000 times, about 10 seconds.
			for (int i = 0; i < 1000 && out.indexOf(text, from) < 0; i++)
				Thread.sleep(10);
			assertTrue("console lacks " + text + " in " + out, out.indexOf(text, from) >= 0);
		}
	}

	@Test
	public void twoConsolesPlayAGame() throws Exception {
		MatchServer server = new MatchServer(0);
		Console a = new Console(server.port(), "64");
		Console b = new Console(server.port(), "65");
		try {
			// The first console to connect waits. The second one's connect matches the two, and
			// each sees the other's uid with grade 1 and rating 1000.
			a.type("cl", "R CONNECT 1 0 OK");
			b.type("cl", "MATCH: id=[64]");
			a.expect("MATCH: id=[65], profileImage=[], grade=[1], rating=[1000]");
			a.type("r");
			b.type("r", "START!");
			a.expect("START!");
			a.type("s");
			b.expect("RECV asdf asdf asdf asdf asdf 1234 1234 1234 1234 1234");
			b.type("s");
			a.expect("RECV asdf");
			a.type("9 SEND 1.0 100%");
			b.expect("RECV 100%");
			// The winner's rating rises from 1000 to 1010 with 10 rune; the loser's falls to 990
			// with none.
			a.type("ey", "RESULT: grade=[1], rating=[1010], win=[1], lose=[0], recent=[W], rune=[10]");
			b.type("en", "RESULT: grade=[1], rating=[990], win=[0], lose=[1], recent=[L], rune=[0]");
			a.type("l", "R LIST ", "64,65");
			// A line the server does not know gets 99 UNKNOWN back.
			a.type("bogus line", "99 UNKNOWN");
			a.type("d", "EXIT");
			b.type("d", "EXIT");
			// the server closed the connection after EXIT: the next command connects again
			Thread.sleep(300);
			a.type("cl", "R CONNECT");
		} finally {
			a.process.destroy();
			b.process.destroy();
			server.stop();
		}
	}

	@Test
	public void connectWithNoServerPrintsFalse() throws Exception {
		int port;
		// Closing the ServerSocket frees a port that then refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Console console = new Console(port, "64");
		console.in.println("cl");
		// Closing standard input lets the console end after the failed connect; waitFor allows it
		// 20 seconds.
		console.in.close();
		assertTrue(console.process.waitFor(20, TimeUnit.SECONDS));
		// The console printed the CONNECT line it tried to send, carrying 64 as the member uid,
		// and its last output is false.
		console.expect("sendToServer[1 CONNECT device_id ticket 64 L 1.0]");
		assertTrue(console.out.toString().trim().endsWith("false"));
	}
}
