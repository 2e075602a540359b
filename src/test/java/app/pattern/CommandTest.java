/*
 * Runs DelayedCommand, HttpCommand, JSONCommand and SimpleHttpClient against the leaderboard
 * server started by AppHost. One-shot raw socket servers supply replies that server can't produce.
 * Each command reports through a result callback that bumps the completed counter. Tests wait on
 * that counter with AppHost.idleUntil or by moving the main looper's clock forward. Downloads go
 * into a TemporaryFolder, so file contents can be compared byte for byte.
 */
package app.pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.SimpleHttpClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

/** The commands and the HTTP, against the leaderboard stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so this counter starts at 0 every time.
	 */
	int completed;

	@Before
	public void startServers() throws Exception {
		AppHost.startServers();
	}

	@Test
	public void delayedCommandFiresOnceAfterItsDelayUnlessCancelled() {
		DelayedCommand command = new DelayedCommand(100);
		command.setOnCommandResult(c -> completed++);
		command.execute();
		// Moving the paused main looper forward 50 ms at a time shows the 100 ms delay: no result
		// at 50 ms and exactly one at 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(0, completed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(1, completed);

		DelayedCommand cancelled = new DelayedCommand(100);
		cancelled.setOnCommandResult(c -> completed++);
		cancelled.execute();
		// Cancelling before the delay runs out suppresses the callback, so the count is still 1
		// after 200 ms.
		cancelled.cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, completed);
	}

	/** A server on loopback that answers one request with reply; its port. */
	static int answerOnce(ServerSocket server, String reply) {
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				// Reads one chunk of the request without parsing it, then writes the raw reply.
				// Closing the socket ends the response, which an HTTP/1.0 reply without
				// Content-Length depends on.
				socket.getInputStream().read(new byte[4096]);
				socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
			}
		}).start();
		// The port is fixed once the socket is bound, before the thread accepts, so callers can
		// build the URL right away.
		return server.getLocalPort();
	}

	HttpCommand run(String url, String filename) {
		HttpCommand command = new HttpCommand();
		command.setUrl(url);
		command.setFilename(filename);
		command.setOnCommandResult(c -> completed++);
		// The count is taken before execute, so the wait is for this command's callback and not an
		// earlier one.
		int before = completed;
		command.execute();
		assertTrue(AppHost.idleUntil(() -> completed > before));
		return command;
	}

	@Test
	public void httpCommandPostsAFormAndDownloadsToAFile() throws Exception {
		HttpCommand post = new HttpCommand();
		// Two form fields are posted, and the server records them in serviceLog joined by a space,
		// as the last assertion checks.
		post.addPostVariable("memberUid", "post-1");
		post.addPostVariable("logList", "m:a b");
		post.setUrl(AppHost.board.base() + "api/ServiceLog");
		post.setOnCommandResult(c -> completed++);
		post.execute();
		assertTrue(AppHost.idleUntil(() -> completed == 1));
		assertEquals(0, post.getErrorCode());
		assertTrue(post.getResponseText().contains("\"errorCode\":\"0\""));
		assertTrue(AppHost.board.serviceLog.contains("post-1 m:a b"));

		// With 50000 bytes and only the last one non-zero, a match proves that the whole body
		// arrived and not just a prefix.
		byte[] bytes = new byte[50000];
		bytes[49999] = 7;
		AppHost.board.publish("files/big.bin", bytes);
		// The sub directory doesn't exist yet, so the download has to create the parent path.
		String file = new File(folder.getRoot(), "sub/big.bin").getPath();
		assertEquals(0, run(AppHost.board.base() + "files/big.bin", file).getErrorCode());
		assertArrayEquals(bytes, Files.readAllBytes(new File(file).toPath()));

		// a body whose length the server does not give fails the size check
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The body "unsized" comes with no Content-Length, so its size can't be checked
			// against a declared length.
			int port = answerOnce(server, "HTTP/1.0 200 OK\r\n\r\nunsized");
			HttpCommand unsized = run("http://127.0.0.1:" + port + "/unsized", new File(folder.getRoot(), "unsized.bin").getPath());
			assertEquals(unsized.ERR_HTTP_INVALID_SIZE, unsized.getErrorCode());
		}

		// An unpublished path gives 404, which is reported as ERR_HTTP_INTERNAL_ERROR while the
		// raw status stays readable.
		HttpCommand missing = run(AppHost.board.base() + "files/none.bin", new File(folder.getRoot(), "none.bin").getPath());
		assertEquals(missing.ERR_HTTP_INTERNAL_ERROR, missing.getErrorCode());
		assertEquals(404, missing.getStatusCode());
	}

	@Test
	public void jsonCommandTakesABadErrorCodeAsInvalidAndStaysQuietOnceCancelled() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Content-Length 35 is exactly the length of the JSON body, so the reply is well
			// formed, yet an errorCode of "E1" still counts as an invalid format.
			int port = answerOnce(server, "HTTP/1.0 200 OK\r\nContent-Length: 35\r\n\r\n{\"errorCode\":\"E1\",\"errorMsg\":\"bad\"}");
			JSONCommand bad = new JSONCommand(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/api/Notice", null);
			bad.setOnCommandResult(c -> completed++);
			bad.execute();
			assertTrue(AppHost.idleUntil(() -> completed == 1));
			assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, bad.getErrorCode());
		}

		// cancelled after the reply came but before the main thread took it
		JSONCommand cancelled = new JSONCommand(RuntimeEnvironment.getApplication(), AppHost.board.base() + "api/Notice", null);
		cancelled.setOnCommandResult(c -> completed++);
		cancelled.execute();
		// Once the HTTP worker thread is joined, the response is in, but its hand-off to the main
		// thread is still queued, so cancel falls in that gap.
		cancelled.httpCommand.thread.join();
		cancelled.cancel();
		// The queued hand-off runs after cancel and must not call the listener, so the count stays
		// at 1 from the first part.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, completed);
	}

	@Test
	public void httpCommandReusesACachedFile() throws Exception {
		File cached = folder.newFile("cached.png");
		Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
		HttpCommand command = new HttpCommand();
		// With reuse on and the target file already present, the command succeeds without
		// fetching; the URL was never published and the file keeps its old text.
		command.setReuseCachedFile(true);
		command.setUrl(AppHost.board.base() + "files/never-published.png");
		command.setFilename(cached.getPath());
		command.setOnCommandResult(c -> completed++);
		command.execute();
		assertTrue(AppHost.idleUntil(() -> completed == 1));
		assertEquals(0, command.getErrorCode());
		assertEquals("cached", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void simpleHttpClientReadsTextAndDownloadsAFile() throws Exception {
		AppHost.board.publish("files/note.txt", "a note".getBytes(StandardCharsets.UTF_8));
		String note = AppHost.board.base() + "files/note.txt";
		// Indexed by the data value given to each request, with 1 for success and -1 for failure,
		// so each outcome is checked on its own.
		int[] results = new int[4];
		SimpleHttpClient.OnSimpleHttpEventListener listener = new SimpleHttpClient.OnSimpleHttpEventListener() {
			public void onDownloadProgress(SimpleHttpClient client, long downloaded, long total) {
			}

			public void onDownloadSucceeded(SimpleHttpClient client) {
				results[(Integer) client.getData()] = 1;
			}

			public void onDownloadFailed(SimpleHttpClient client) {
				results[(Integer) client.getData()] = -1;
			}
		};
		SimpleHttpClient text = new SimpleHttpClient(null);
		assertTrue(text.executeGet(note, listener, 0, null));
		// Each client takes only one executeGet; the second call is refused here while the first
		// runs, and also at the end after the first has finished.
		assertFalse(text.executeGet(note, listener, 0, null));
		File file = new File(folder.getRoot(), "note.txt");
		// the caller's client gets its connection back after a failed download
		HttpClient shared = new DefaultHttpClient();
		assertTrue(new SimpleHttpClient(shared).executeGet(AppHost.board.base() + "files/none.txt", new File(folder.getRoot(), "none.txt").getPath(), listener, 2, null));
		// The failure shows as results[2] becoming -1, and only then does a second client take the
		// shared connection for a download that must succeed.
		assertTrue(AppHost.idleUntil(() -> results[2] == -1));
		SimpleHttpClient download = new SimpleHttpClient(shared);
		assertTrue(download.executeGet(note, file.getPath(), listener, 1, null));
		assertTrue(AppHost.idleUntil(() -> results[0] == 1 && results[1] == 1));
		assertFalse(download.executeGet(note, file.getPath(), listener, 3, null));
		assertEquals("a note", text.getResponseText());
		assertEquals("a note", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
