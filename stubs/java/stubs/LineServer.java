/*
 * The loopback line server under the game and match server stand-ins: a thread for each
 * connection, and each line handled under one lock.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

abstract class LineServer<P extends LineServer.Peer> {
	final ServerSocket serverSocket;
	final Object lock;
	final List<P> players = new ArrayList<P>();

	/** One connection. */
	static class Peer {
		final PrintWriter out;

		Peer(Socket socket) throws IOException {
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		/** One line of fields. */
		void send(String... fields) {
			out.print(String.join(" ", fields) + "\r\n");
			out.flush();
		}
	}

	LineServer(int port, Object lock) throws IOException {
		this.lock = lock;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Starts accepting connections, once the server is made. */
	void start() {
		daemon(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					daemon(() -> serve(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	abstract P connected(Socket socket) throws IOException;

	/** Handles one line's fields; false closes the connection. */
	abstract boolean request(P player, String[] fields);

	abstract void disconnected(P player);

	void serve(Socket socket) {
		P player = null;
		try (Socket s = socket) {
			synchronized (lock) {
				player = connected(s);
				players.add(player);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (lock) {
					if (!request(player, line.trim().split(" ")))
						break;
				}
			}
		} catch (IOException e) {
		} finally {
			if (player != null) {
				synchronized (lock) {
					players.remove(player);
					disconnected(player);
				}
			}
		}
	}
}
